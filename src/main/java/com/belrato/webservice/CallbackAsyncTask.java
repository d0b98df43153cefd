/*
 * Adapts ServiceAsyncTask to an IWebServiceCallback supplied by the caller: the callback's run
 * does the background work, and its success or error method receives the outcome. The constructors
 * differ only in their defaults, which are no progress dialog and an alert on error.
 */
package com.belrato.webservice;

import android.content.Context;

import com.belrato.jsonrpc.JSONRPCException;

public class CallbackAsyncTask < Params, Progress, Result > extends ServiceAsyncTask < Params, Progress, Result > {

    private IWebServiceCallback < Params, Result > callback;

    public CallbackAsyncTask(Context context, IWebServiceCallback < Params, Result > callback) {
        super(context);
        init(context, callback, false, true);
    }

    public CallbackAsyncTask(Context context, IWebServiceCallback < Params, Result > callback, Boolean showProgress) {
        super(context);
        init(context, callback, showProgress, true);
    }

    public CallbackAsyncTask(Context context, IWebServiceCallback < Params, Result > callback, Boolean showProgress, Boolean showAlert) {
        super(context);
        init(context, callback, showProgress, showAlert);
    }

    /**
     * The super constructor has already stored the context; this sets it again and replaces the
     * base class defaults for the progress and alert flags.
     */
    private void init(Context context, IWebServiceCallback < Params, Result > callback, Boolean showProgress, Boolean showAlert) {
        this.context = context;
        this.showAlert = showAlert;
        this.showProgress = showProgress;
        this.callback = callback;
    }

    /**
     * Called from doInBackground on the worker thread, so the callback's run must not touch views.
     */
    @Override
    protected Result process(Params... p) throws JSONRPCException {
        return callback.run(p);
    }

    @Override
    protected void success(Result result) {
        callback.success(result);
    }

    @Override
    protected void error(JSONRPCException exc) {
        callback.error(exc);
    }
}
