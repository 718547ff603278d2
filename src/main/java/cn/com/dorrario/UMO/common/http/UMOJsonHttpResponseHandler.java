/*
 * Extends loopj's JSON handler to show a toast for failed requests and to keep the server's
 * errorCode and errorMsg in fields that subclasses can read. The caller object is held weakly, so
 * a pending request does not keep it alive, and isExist reports whether it has been collected.
 */
package cn.com.dorrario.UMO.common.http;

import cn.com.dorrario.UMO.R;
import cn.com.dorrario.UMO.common.UMOUtil;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UMOJsonHttpResponseHandler extends JsonHttpResponseHandler {


    protected WeakReference<Object> mActivity;

    protected String errorCode;
    protected String errorMsg;

    public UMOJsonHttpResponseHandler(Object activity) {
        mActivity = new WeakReference<Object>(activity);
    }


    public boolean isExist() {
        Object theActivity = mActivity.get();
        if (theActivity == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onSuccess(int statusCode, JSONObject response) {

        super.onSuccess(statusCode, response);

    }


    @Override
    public void onFailure(int statusCode, Throwable e, JSONObject errorResponse) {
        // The toast and the fields are set before the superclass callback runs.
        handleError(statusCode, errorResponse);
        super.onFailure(statusCode, e, errorResponse);
    }

    private void handleError(int statusCode, JSONObject errorResponse) {
        // Status 0 is taken as no network, and handling stops here.
        if (statusCode == 0) {
            UMOUtil.showToast(R.string.connect_no_webnet);
            return;
        }
        if (statusCode == 400 || statusCode == 401 || statusCode == 500) {
            try {
                errorCode = errorResponse.getString("errorCode");
                errorMsg = errorResponse.getString("errorMsg");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 400, 401 and 500 only fill the fields and show no toast. By contrast, 404 shows the
        // client toast, 503 the host toast, and 302 the generic state toast.
        if (statusCode < 500 && statusCode > 401) {
            UMOUtil.showToast(R.string.unknow_client_error);
        } else if (statusCode > 500 && statusCode < 600) {
            UMOUtil.showToast(R.string.unknow_host_error);
        } else if (statusCode != 400 && statusCode != 401 && statusCode != 500) {
            UMOUtil.showToast(R.string.unknow_state_error);
        }

    }


}
