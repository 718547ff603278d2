/*
 * Sends the app's HTTP requests by two routes. The methods that take RequestParams or an
 * HttpEntity, and the header methods, act on one shared AsyncHttpClient, so initService must run
 * first. The other methods build a fresh DefaultHttpClient and request for each call. They add the
 * user header through setHeader, set the timeouts and start a UMOHttpTask or UMOImageTask, which
 * reports back to the caller's Handler with the given what code. generateUrl prefixes each
 * relative path with a base chosen by the demo flag, except in the image get and the HttpEntity
 * post, which use the url as given.
 */
package cn.com.dorrario.UMO.common.http;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import cn.com.dorrario.UMO.UMOApplication;
import cn.com.dorrario.UMO.common.LoginInformation;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UMOHttpService {

    /**
     * Used by every loopj-based method and by addHeader and removeHeader; it stays null until
     * initService runs, so those calls fail before then.
     */
    private static AsyncHttpClient client;
    /**
     * When non-empty, requests carry it as a userName header instead of the login token; it must
     * not be null, because both header methods call equals on it.
     */
    public static String userName = "";
    /**
     * 1000 * 60 * 5 = 300000 ms, or five minutes, applied to each fresh Apache client.
     */
    public static final int CONNECTION_TIME_OUT = 1000 * 60 * 5;
    public static final int SO_TIME_OUT = 1000 * 60 * 5;


    /**
     * Replaces any earlier shared client and so drops headers that addHeader put on it; call it
     * once, before the other shared-client methods.
     */
    public static void initService() {
        client = new AsyncHttpClient();
        // 4 * 10 * 60 * 1000 = 2400000 ms, a forty-minute timeout for the shared client.
        client.setTimeout(4 * 10 * 60 * 1000);
        client.addHeader("Connection", "keep-alive");
        client.addHeader("Proxy-Connection", "keep-alive");
        client.setUserAgent(Build.MODEL + "," + Build.VERSION.SDK_INT + "," + Build.VERSION.RELEASE);
    }

    /**
     * Builds the query by hand, each name and value percent-encoded as UTF-8 (a space becomes %20).
     * A non-null but empty list makes the size - 1 index equal -1 and throws.
     */
    public static UMOHttpTask get(String url, List<NameValuePair> datas, Handler handler, int what) {
        StringBuilder sb = new StringBuilder(generateUrl(url));
        HttpClient client = new DefaultHttpClient();
        if (datas != null) {
            sb.append("?");
            int size = datas.size();
            // All pairs but the last get a trailing "&", and the last pair is appended after the
            // loop, so [a=1, b=x y] yields "?a=1&b=x%20y".
            for (int i = 0; i < size - 1; i++) {
                NameValuePair pair = datas.get(i);
                sb.append(Uri.encode(pair.getName())).append("=").append(Uri.encode(pair.getValue())).append("&");
            }
            NameValuePair pair = datas.get(size - 1);
            sb.append(Uri.encode(pair.getName())).append("=").append(Uri.encode(pair.getValue()));
        }
        // The parameters are already encoded, so this replacement only changes spaces left in the
        // base or the path.
        HttpGet request = new HttpGet(sb.toString().replace(" ", "%20"));
        setHeader(request);
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIME_OUT);
        HttpConnectionParams.setSoTimeout(params, CONNECTION_TIME_OUT);
        // The returned task lets callers cancel the request; its result or failure reaches handler
        // as a message whose what is the given value.
        UMOHttpTask task = new UMOHttpTask(handler, what);
        task.execute(new TaskRequest(client, request, "GET"));
        return task;
    }

    /**
     * Image fetch: the url is used without the base prefix, and UMOImageTask sends the decoded
     * Bitmap, or null, to handler.
     */
    public static AsyncTask<TaskRequest, Void, Void> get(String url, List<NameValuePair> datas, Handler handler, int what, String type) {
        StringBuilder sb = new StringBuilder(url);
        HttpClient client = new DefaultHttpClient();
        if (datas != null) {
            sb.append("?");
            int size = datas.size();
            for (int i = 0; i < size - 1; i++) {
                NameValuePair pair = datas.get(i);
                sb.append(Uri.encode(pair.getName())).append("=").append(Uri.encode(pair.getValue())).append("&");
            }
            sb.append(Uri.encode(datas.get(size - 1).getName())).append("=").append(Uri.encode(datas.get(size - 1).getValue()));
        }
        HttpGet request = new HttpGet(sb.toString());
        setHeader(request);
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIME_OUT);
        HttpConnectionParams.setSoTimeout(params, CONNECTION_TIME_OUT);
        UMOImageTask task = new UMOImageTask(handler, what);
        task.execute(new TaskRequest(client, request, "GET"));
        return task;
    }

    public static void get(String url, RequestParams datas, AsyncHttpResponseHandler httpResponseHandler) {
        client.get(generateUrl(url), datas, httpResponseHandler);
    }

    public static void post(String url, RequestParams datas, AsyncHttpResponseHandler httpResponseHandler) {
        client.post(generateUrl(url), datas, httpResponseHandler);
    }

    /**
     * Cancels only the requests the shared client made for this context; tasks started by the
     * Apache-based methods run on their own clients and are not affected.
     */
    public static void stop(Context context, boolean mayInterruptIfRunning) {
        client.cancelRequests(context, mayInterruptIfRunning);
    }

    /**
     * URL-encoded form post; with null datas the request has no body. Any exception while building
     * it is printed and null is returned, so callers must handle a null task.
     */
    public static UMOHttpTask post(String url, List<NameValuePair> datas, Handler handler, int what) {
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(generateUrl(url));
        setHeader(request);
        try {
            if (datas != null) {
                request.setEntity(new UrlEncodedFormEntity(datas, "UTF-8"));
            }
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIME_OUT);
            HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT);
            UMOHttpTask task = new UMOHttpTask(handler, what);
            task.execute(new TaskRequest(client, request, "POST"));
            return task;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each pair becomes a UTF-8 text part, and each file becomes a file part named by its entity;
     * a null or empty list adds no parts. Build failures return null, as in the form post.
     */
    public static UMOHttpTask post(Context context, String url, List<NameValuePair> datas, List<UMOFileEntity> files, Handler handler, int what) {
        HttpClient client = new DefaultHttpClient();
        HttpPost request = new HttpPost(generateUrl(url));
        setHeader(request);
        try {
            MultipartEntity multiEntity = new MultipartEntity();
            if (datas != null) {
                for (int i = 0; i < datas.size(); i++) {
                    multiEntity.addPart(datas.get(i).getName(),
                            new StringBody(datas.get(i).getValue(), Charset.forName("UTF-8")));
                }
            }
            if (files != null && files.size() != 0) {
                for (int i = 0; i < files.size(); i++) {
                    UMOFileEntity file = files.get(i);
                    ContentBody cb = new FileBody(file.getFile());
                    multiEntity.addPart(file.getName(), cb);
                }
            }
            request.setEntity(multiEntity);
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIME_OUT);
            HttpConnectionParams.setSoTimeout(params, SO_TIME_OUT);
            UMOHttpTask task = new UMOHttpTask(handler, what);
            task.execute(new TaskRequest(client, request, "POST"));
            return task;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static UMOHttpTask post(String url, List<NameValuePair> datas, List<UMOFileEntity> files, Handler handler, int what) {
        return post(UMOApplication.getInstance(), url, datas, files, handler, what);
    }

    /**
     * Adds the header to the shared client, so it stays on every later loopj request; userName
     * takes precedence over the token, as in setHeader.
     */
    public static void addHeader() {
        if (!userName.equals("")) {
            client.addHeader("userName", userName);
        } else {
            String token = LoginInformation.getInstance().getmToken();
            if (token != null) {
                client.addHeader("Authorization", token);
            } else {
                Log.e("cn.com.dorrario.UMO", "token is null");
            }
        }
    }

    /**
     * Removes only Authorization; a userName header added by addHeader stays on the shared client.
     */
    public static void removeHeader() {
        client.removeHeader("Authorization");
    }

    /**
     * Per-request form of addHeader; with no userName and no token, the request goes out with
     * neither header and an error is logged.
     */
    private static void setHeader(HttpRequestBase request) {
        if (!userName.equals("")) {
            request.setHeader("userName", userName);
        } else {
            String token = LoginInformation.getInstance().getmToken();
            if (token != null) {
                request.setHeader("Authorization", token);
            } else {
                Log.e("cn.com.dorrario.UMO", "token is null");
            }
        }
    }


    /**
     * Example: with isDemo false, segment "/login" becomes UMOURL.kBaseURL directly followed by
     * "/login"; no separator is inserted.
     */
    private static String generateUrl(String segment) {
        if (UMOApplication.isDemo) {
            return new StringBuilder(UMOURL.kDemoBaseURL).append(segment).toString();
        } else {
            return new StringBuilder(UMOURL.kBaseURL).append(segment).toString();
        }
    }


    /**
     * The url is passed as given, without generateUrl, and the request runs on the shared client
     * tied to context, so stop can cancel it.
     */
    public static void post(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler) {
        client.post(context, url, entity, null, responseHandler);
    }

}
