/*
 * Runs one prepared Apache request in the background, reads the body as UTF-8 text and reports to
 * a Handler. doInBackground sets the error fields and sends a message whose what is the
 * constructor's code. That message is a UMOResponse carrying the body when a response arrives, or
 * one with no data on failure or cancel. onPostExecute then reads the same fields on the UI thread
 * to choose a toast. Responses to URLs containing "logout" send no message and raise no status
 * toast.
 */
package cn.com.dorrario.UMO.common.http;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class UMOHttpTask extends AsyncTask<TaskRequest, Integer, TaskResponse> {
    private Handler handler;
    /**
     * Set only by sendCancelMessage(Exception), together with exception.
     */
    private boolean isEx = false;
    /**
     * True only after a 400 or 500 whose body parsed as JSON holding both errorCode and errorMsg.
     */
    private boolean isError = false;
    /**
     * True for any status other than 200, 400 and 500, so it is never true together with isError.
     */
    private boolean isStateError = false;
    private int code;
    private Exception exception = null;
    private String errorCode = null;
    private String errorMsg = null;
    private int stateCode = 0;
    private TaskRequest taskRequest;


    public UMOHttpTask(Handler handler, int what) {
        super();
        this.handler = handler;
        this.code = what;
    }

    @Override
    protected TaskResponse doInBackground(TaskRequest... params) {
        TaskRequest taskRequest = params[0];
        // Kept in the field so onPostExecute can check whether an IOException came from an aborted
        // request.
        setTaskRequest(taskRequest);
        TaskResponse taskResponse = null;
        try {
            if (!isCancelled()) {
                HttpResponse httpResponse = taskRequest.getClient().execute(
                        taskRequest.getRequest());
                taskResponse = new TaskResponse(httpResponse);
            }
        } catch (ConnectTimeoutException e) {
            sendCancelMessage(e);
            e.printStackTrace();
            return null;
        } catch (SocketTimeoutException e) {
            sendCancelMessage(e);
            e.printStackTrace();
            return null;
        } catch (UnknownHostException e) {
            sendCancelMessage(e);
            e.printStackTrace();
            return null;
        } catch (ClientProtocolException e) {
            sendCancelMessage(e);
            e.printStackTrace();
            return null;
        } catch (HttpHostConnectException e) {
            sendCancelMessage(e);
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            sendCancelMessage(e);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (taskResponse != null) {
            HttpResponse httpResponse = taskResponse.getResponse();
            StringBuffer sb = new StringBuffer();
            stateCode = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            if (entity != null) {
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(entity.getContent(), "UTF-8"),
                            8 * 1024);
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Each line gets a "\n" appended, so the text ends with a newline even
                        // when the server's body did not.
                        sb.append(line + "\n");
                    }
                    reader.close();
                } catch (UnsupportedEncodingException e) {
                    sendCancelMessage(e);
                    e.printStackTrace();
                    return null;
                } catch (IllegalStateException e) {
                    sendCancelMessage(e);
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    sendCancelMessage(e);
                    e.printStackTrace();
                    return null;
                }
            }
            if (!taskRequest.getRequest().getURI().toString().contains("logout")) {
                Log.e("cn.com.dorrario.UMO", "stateCode:" + stateCode + "\n" + sb.toString());
                // Both statuses need a JSON body with errorCode and errorMsg strings; otherwise
                // the JSONException path reports a failure instead, so a 500 HTML page shows the
                // JSON toast.
                if (stateCode == 400 || stateCode == 500) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(sb.toString());
                        errorCode = jsonObject.getString("errorCode");
                        errorMsg = jsonObject.getString("errorMsg");
                    } catch (JSONException e) {
                        sendCancelMessage(e);
                        e.printStackTrace();
                        return null;
                    }
                    isError = true;
                } else if (stateCode != 200) {
                    isStateError = true;
                }
                // A cancel during the transfer replaces the result with the empty failure message.
                if (!isCancelled()) {
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = code;
                        msg.obj = new UMOResponse(true, sb.toString(), errorCode,
                                errorMsg, isStateError);
                        msg.sendToTarget();
                    }
                } else {
                    sendCancelMessage();
                }
            }
        } else {
            sendCancelMessage();
        }

        return taskResponse;

    }

    private void sendCancelMessage() {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = code;
            // Builds the same empty response as the exception version but leaves exception unset,
            // so onPostExecute shows no exception toast.
            msg.obj = new UMOResponse(false, null, null, null, false);
            msg.sendToTarget();
        }
    }

    private void sendCancelMessage(Exception e) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = code;
            msg.obj = new UMOResponse(false, null, null, null, false);
            msg.sendToTarget();
        }
        isEx = true;
        exception = e;
    }

    @Override
    protected void onPostExecute(TaskResponse result) {
        // The checks run from subclasses to IOException, so each timeout or host error gets its
        // own toast. The plain IOException toast is skipped when the request was aborted, as
        // abort() makes the transfer fail with an IOException.
        if (exception != null && isEx) {
            if (exception instanceof ConnectTimeoutException) {
                UMOUtil.showToast(R.string.connect_timeout_exception);
            } else if (exception instanceof SocketTimeoutException) {
                UMOUtil.showToast(R.string.socket_timeout_exception);
            } else if (exception instanceof ClientProtocolException) {
                UMOUtil.showToast(R.string.client_protocol_exception);
            } else if (exception instanceof UnknownHostException) {
                UMOUtil.showToast(R.string.unknown_host_exception);
            } else if (exception instanceof JSONException) {
                UMOUtil.showToast(R.string.json_exception);
            } else if (exception instanceof UnsupportedEncodingException) {
                UMOUtil.showToast(R.string.unsupported_encoding_exception);
            } else if (exception instanceof IllegalStateException) {
                UMOUtil.showToast(R.string.illegal_state_exception);
            } else if (exception instanceof HttpHostConnectException) {
                UMOUtil.showToast(R.string.http_host_connect_exception);
            } else if (exception instanceof IOException) {
                if (!taskRequest.getRequest().isAborted()) {
                    UMOUtil.showToast(R.string.other_io_exception);
                }
            }
        }
        // errorCode is parsed as an int; only the five listed codes show a toast, and any other
        // number shows nothing.
        if (isError && !isStateError) {
            int error = Integer.parseInt(errorCode);
            switch (error) {
                case 10001:
                    UMOUtil.showToast(R.string.unknow_runtime_error);
                    break;
                case 10002:
                    UMOUtil.showToast(R.string.not_found_url);
                    break;
                case 10003:
                    UMOUtil.showToast(R.string.ldap_access_error);
                    break;
                case 10004:
                    UMOUtil.showToast(R.string.header_username_is_null);
                    break;
                case 10099:
                    UMOUtil.showToast(R.string.undefined_error);
                    break;
                default:
                    break;
            }
        }
        if (isStateError) {
            // Example: 404 lies between 400 and 500, so it shows the client toast; 503 shows the
            // host toast; 201 or 302 falls to the generic state toast.
            if (stateCode < 500 && stateCode > 400) {
                UMOUtil.showToast(R.string.unknow_client_error);
            } else if (stateCode > 500 && stateCode < 600) {
                UMOUtil.showToast(R.string.unknow_host_error);
            } else {
                UMOUtil.showToast(R.string.unknow_state_error);
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        sendCancelMessage();
        super.onCancelled();
    }


    public TaskRequest getTaskRequest() {
        return taskRequest;
    }

    public void setTaskRequest(TaskRequest taskRequest) {
        this.taskRequest = taskRequest;
    }
}
