/*
 * Base for activities that run one background task at a time in the shared task field. The task is
 * cancelled when the activity pauses, its state can be queried as loading or finished, and its
 * network or web-server errors become a retry-or-quit alert.
 */
package com.pelsavan.wideovox.core;

import android.os.AsyncTask;

import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.pelsavan.wideovox.R;

public class BaseAsyncActivity extends BaseActivity {

    protected AsyncTask<?, ?, ?> task = null;


    /**
     * Only a task still running is cancelled; a null, finished or already cancelled task is left
     * alone.
     */
    protected void onPause() {
        super.onPause();

        if(isLoading()) {
            task.cancel(true);
        }
    }

    public final Boolean isLoading() {
        return (task != null && !task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED) ? true : false;
    }

    public boolean isFinished() {
        return (task != null && task.getStatus() == AsyncTask.Status.FINISHED) ? true : false;
    }

    /**
     * True means the retry/quit alert was shown and the callbacks handle the choice; false means
     * neither failure kind matched and the caller must report it.
     */
    public Boolean parseTaskError(JSONRPCException _err, ICallback _retryCallback, ICallback _cancelCallback) {
        if(activityHelper.isNetworkFailure(_err)) {
            activityHelper.displayTwoButtonAlert(R.string.alert_network_failure_message, R.string.alert_retry, _retryCallback, R.string.alert_quit, _cancelCallback);
            return true;
        } else if(activityHelper.isWebserverFailure(_err)) {
            activityHelper.displayTwoButtonAlert(R.string.error_webservice, R.string.alert_retry, _retryCallback, R.string.alert_quit, _cancelCallback);
            return true;
        }
        return false;
    }
}
