/*
 * Base activity for the app's screens. On each start it locks the screen to sensor portrait. On
 * each resume it sets the action bar title, sends users with no logged customer back to the splash
 * screen, starts an async web-service refresh when the logged customer is not up to date, and
 * activates app-event logging. The refresh's success updates the logged customer held by
 * AppManager; its error shows an alert whose button clears that customer and finishes the
 * activity.
 */
package com.pelsavan.wideovox.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.facebook.AppEventsLogger;
import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.model.Subscription;
import com.pelsavan.wideovox.ui.activity.LoginActivity;
import com.pelsavan.wideovox.ui.activity.MessageDetailReceivedActivity;
import com.pelsavan.wideovox.ui.activity.RegisterActivity;
import com.pelsavan.wideovox.ui.activity.SplashScreenActivity;
import com.pelsavan.wideovox.webservice.SubscriptionService;

/*
  basic Activity implementation
 */
public class BaseActivity extends Activity {
    /**
     * Pushed to the action bar on every resume; null is passed through as is.
     */
    protected String activityTitle = null;

    /**
     * Built during field initialisation, so createInstance receives this before onCreate has run.
     */
    protected ActivityHelper activityHelper = ActivityHelper.createInstance(this);
    /**
     * Keeps the last subscription refresh so a later resume can cancel it before starting another;
     * null until the first refresh.
     */
    private CallbackAsyncTask<Void, Void, Subscription> getCustomerSubscriptionTask = null;

    /**
     * Runs on every start, not only on creation, so the portrait lock is applied again after
     * returning from another activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // orientation handling
        forceOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityHelper.setActionBarTitle(activityTitle);

        // These four screens are reachable without a logged customer, so the session check is
        // skipped for them; any other subclass triggers it.
        if( ! (this instanceof SplashScreenActivity) && ! (this instanceof LoginActivity)
                && ! (this instanceof RegisterActivity) && ! (this instanceof MessageDetailReceivedActivity)) {
            if(!AppManager.getInstance().hasLoggedCustomer()) {
                activityHelper.returnToSplashScreen();
            }
            else if(!AppManager.getInstance().loggedCustomerIsUpToDate()) {
                // check if an async task is already running and cancel it
                if(getCustomerSubscriptionTask != null) {
                    // Only one refresh reference is kept: the previous task is cancelled here and
                    // the field is replaced just below.
                    getCustomerSubscriptionTask.cancel(true);
                }

                // run() performs the web-service call, and success() and error() route its outcome
                // to the two private handlers below.
                getCustomerSubscriptionTask = new CallbackAsyncTask<Void, Void, Subscription>(
                        activityHelper.getParentActivity(), new IWebServiceCallback<Void, Subscription>() {
                    @Override
                    public Subscription run(Void... params) throws JSONRPCException {
                        return SubscriptionService.getInstance().getCustomerSubscription();
                    }

                    @Override
                    public void success(Subscription _resultingSubscription) {
                        getCustomerSubscriptionTaskSuccess(_resultingSubscription);
                    }

                    @Override
                    public void error(JSONRPCException _err) {
                        getCustomerSubscriptionTaskError(_err);
                    }
                }, false, false);
                getCustomerSubscriptionTask.execute();
            }
        }
        // Runs on every resume, including the screens exempt from the session check and right
        // after returnToSplashScreen.
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
    }

    /**
     * Specific callback for updating logged customer subscription
     *
     * @param _resultingSubscription
     */
    private void getCustomerSubscriptionTaskSuccess(Subscription _resultingSubscription) {
        // Copies both the subscription and the rights it carries onto the logged customer, then
        // passes that same object back to setLoggedCustomer so AppManager's setter runs with the
        // updated data.
        AppManager.getInstance().getLoggedCustomer().setSubscription(_resultingSubscription);
        AppManager.getInstance().getLoggedCustomer().setCustomerRights(_resultingSubscription.getCustomerRights());

        AppManager.getInstance().setLoggedCustomer(AppManager.getInstance().getLoggedCustomer());
    }

    private void getCustomerSubscriptionTaskError(JSONRPCException _err) {
        // The alert has no title and shows the exception's localized message; its single button
        // clears the logged customer and finishes only this activity.
        Log.e(toString() + ": getCustomerSubscriptionTaskError: ", _err.getLocalizedMessage());

        ICallback callbackQuit = new ICallback() {
            public void call(final Object... params) {
                AppManager.getInstance().setLoggedCustomer(null);
                BaseActivity.this.finish();
            }
        };
        AlertHelper.displayOneButtonAlert(activityHelper.getParentActivity(), null, _err.getLocalizedMessage(), getString(R.string.alert_quit), callbackQuit);
    }

    /**
     * override device orientation
     *
     * @param _screenOrientation
     */
    protected void forceOrientation(int _screenOrientation) {
        // onStart calls this with sensor portrait; a subclass can override it to request another
        // orientation.
        setRequestedOrientation(_screenOrientation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
        menu management
    */
    @Override
    public boolean onPrepareOptionsMenu(Menu _menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem _item) {
        // Returning false tells the framework the item was not handled here.
        return false;
    }

    public Boolean myOnBackPressed(){
        return false;
    }



    /**
     * Empty and without super, so nothing, not even the view hierarchy state, is written into
     * outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
