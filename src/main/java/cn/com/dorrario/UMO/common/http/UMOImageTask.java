/*
 * Downloads an image in the background and sends it to a Handler, scaled down according to its
 * width. doInBackground first runs the request to read only the bounds and derives a sample size
 * from the width. It then runs the same request again to decode, and sends a message with the
 * constructor's code and the bitmap. Failures and cancels send the same code with a null object,
 * so the receiver must check for null.
 */
package cn.com.dorrario.UMO.common.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class UMOImageTask extends AsyncTask<TaskRequest, Void, Void> {

    /**
     * Sent as the message object; it stays null when the fetch or the decode fails.
     */
    Bitmap aBitmap = null;
    private Handler handler;
    private int code;

    public UMOImageTask(Handler handler, int what) {
        super();
        this.handler = handler;
        this.code = what;
    }


    protected Void doInBackground(TaskRequest... params) {
        TaskRequest taskRequest = params[0];
        TaskResponse taskResponse = null;
        try {
            if (!isCancelled()) {
                HttpResponse httpResponse = taskRequest.getClient().execute(
                        taskRequest.getRequest());
                taskResponse = new TaskResponse(httpResponse);
            }
        } catch (ConnectTimeoutException e) {
            // Like other I/O errors, a connect timeout leaves taskResponse null, and the null
            // branch below sends the message.
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (taskResponse != null) {
            HttpResponse httpResponse = taskResponse.getResponse();
            httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                try {

                    if (aBitmap != null) {
                        aBitmap.recycle();
                    }
                    BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight
                    // and returns no bitmap.
                    bitmapFactoryOptions.inJustDecodeBounds = true;
                    Rect rect = new Rect(0, 0, 0, 0);
                    BitmapFactory.decodeStream(entity.getContent(), rect,
                            bitmapFactoryOptions);
                    // The rest of the body is read and the connection given back before the second
                    // request.
                    entity.consumeContent();
                    // Example: a 1000-pixel-wide image gives 1000 / 200 = 5, so it is decoded
                    // smaller; an image narrower than 200 gives 0, which BitmapFactory treats as
                    // 1, full size.
                    bitmapFactoryOptions.inSampleSize = bitmapFactoryOptions.outWidth / 200;
                    bitmapFactoryOptions.inJustDecodeBounds = false;
                    // the first stream was consumed by the bounds pass, so the image is fetched again
                    httpResponse = taskRequest.getClient().execute(
                            taskRequest.getRequest());
                    aBitmap = BitmapFactory.decodeStream(
                            httpResponse.getEntity().getContent(), null, bitmapFactoryOptions);
                    httpResponse.getEntity().consumeContent();

                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!isCancelled()) {
                if (handler != null) {
                    // Handler delivers the message on its own thread, so the receiver gets the
                    // bitmap or null there, not on this background thread.
                    Message msg = new Message();
                    msg.what = code;
                    msg.obj = aBitmap;
                    handler.sendMessage(msg);
                }
            } else {
                sendCancelMessage();
            }

        } else {
            sendCancelMessage();
        }
        return null;

    }

    private void sendCancelMessage() {
        if (handler != null) {
            Message msg = new Message();
            msg.what = code;
            msg.obj = null;
            handler.sendMessage(msg);
        }
    }

    /**
     * After a cancel, the handler receives a message with the task's code and a null object.
     */
    protected void onCancelled() {
        cancelAction();

        super.onCancelled();
    }

    private void cancelAction() {
        sendCancelMessage();
    }
}
