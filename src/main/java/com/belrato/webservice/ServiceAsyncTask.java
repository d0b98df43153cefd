/*
 * Runs a JSON-RPC job on an AsyncTask and reports the outcome on the UI thread. A JSONRPCException
 * thrown in the background is kept in fields, and onPostExecute then calls either success or the
 * error path. onPreExecute can show a progress dialog and turns on keep-screen-on when the window
 * lacks it. onPostExecute and onCancelled dismiss the dialog and clear the flag, but only what
 * this task set. Subclasses provide process, success and error.
 */
package com.belrato.webservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.belrato.jsonrpc.JSONRPCException;
import com.pelsavan.wideovox.R;

public abstract class ServiceAsyncTask<P, PR, R> extends AsyncTask<P, PR, R> {
    /**
     * Written on the worker thread in doInBackground and read after completion on the UI thread,
     * together with _error.
     */
    protected JSONRPCException exc;
    ProgressDialog progressDialog;
    private Boolean _error = false;
    protected Boolean showProgress = false;
    protected Boolean showAlert = true;
    /**
     * True only when this task added FLAG_KEEP_SCREEN_ON, so a flag the activity already had
     * survives the task's end.
     */
    protected Boolean keepWindowActiveSetted = false;
    protected Context context = null;

    public ServiceAsyncTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // progressDialog exists only when showProgress is true; the later dismiss calls test the
        // same flag, so the flag must not change while the task runs.
        if (this.showProgress)
            progressDialog = ProgressDialog.show(context, this.context.getString(com.pelsavan.wideovox.R.string.title_loading), this.context.getString(com.pelsavan.wideovox.R.string.text_loading));

        //Activate keep screen on...
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            if ((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                keepWindowActiveSetted = true;
            }
        }
    }

    protected abstract R process(P... p) throws JSONRPCException;

    protected abstract void success(R result);

    /**
     * Final so no subclass can skip the exception capture; returns null when the task was
     * cancelled before starting or when process threw.
     */
    @Override
    protected final R doInBackground(P... p) {
        R result = null;
        try {
            if (!isCancelled()) {
                result = process(p);
            }
        } catch (JSONRPCException e) {
            exc = e;
            _error = true;
        }
        return result;
    }

    /**
     * When cancelled, AsyncTask calls this instead of onPostExecute, so neither success nor error
     * is reached.
     */
    @Override
    protected void onCancelled() {
        if (this.showProgress)
            progressDialog.dismiss();
        if (keepWindowActiveSetted && context instanceof Activity)
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected final void onPostExecute(R result) {
        if (this.showProgress)
            progressDialog.dismiss();
        if (keepWindowActiveSetted && context instanceof Activity) {
            Activity a = (Activity) context;
            a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The decision rests on _error and not on a null result, because Void tasks also succeed
        // with null.
        if (_error) {
            onJSONException();
        } else {
            success(result);
        }
    }

    /**
     * Logs the message, shows the alert when showAlert is set, then always passes the exception to
     * error.
     */
    protected void onJSONException() {
        Log.d("ServiceAsyncTask: onJSONException: ", exc.getMessage());
        exc.getErrorCode();
        if (this.showAlert) showAlertDialog();
        error(exc);
    }

    /**
     * One-button dialog that shows the exception message; OK only closes it.
     */
    protected void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(exc.getMessage())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected abstract void error(JSONRPCException exc);
}
