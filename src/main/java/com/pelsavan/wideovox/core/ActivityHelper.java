/*
 * Wraps one activity with helpers for navigation to the splash or home screen, fragment switching
 * in a container, action bar titles, the soft keyboard, toasts, alerts and JSON-RPC error codes.
 * Parent lookups climb the getParent chain, so toasts, dialogs and titles use the hosting group or
 * tab activity and not a nested child. returnToSplashScreen ends the session before it restarts
 * the task, while softReturnToSplashScreen only restarts it.
 */
package com.pelsavan.wideovox.core;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.model.AddressBook;
import com.pelsavan.wideovox.ui.activity.SplashScreenActivity;
import com.pelsavan.wideovox.ui.activityGroup.BaseActivityGroup;
import com.pelsavan.wideovox.ui.tabActivity.BaseTabActivity;
import com.pelsavan.wideovox.ui.tabActivity.MainActivity;

/**
 * ActivityHelper: Helper functions bound to a single activity
 */
public class ActivityHelper {

    /**
     * The only state; it is set by createInstance, and every method assumes it is non-null.
     */
    private Activity activity = null;

    private ActivityHelper() {
    }

    private ActivityHelper(Activity _activity) {
        activity = _activity;
    }

    /**
     * Each call builds a new helper; nothing is cached.
     */
    public static ActivityHelper createInstance(Activity _activity) {
        return new ActivityHelper(_activity);
    }

    public final Activity getActivity() {
        return activity;
    }

    /**
     * Climbs getParent() until it reaches a BaseActivityGroup or BaseTabActivity, or the top of
     * the chain. For a child inside a group inside a tab activity it stops at the group; an
     * activity with no parent returns itself.
     */
    public final Activity getParentActivity() {
        Activity parent = activity;
        while (!(parent instanceof BaseActivityGroup) && !(parent instanceof BaseTabActivity) && parent.getParent() != null) {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * Unlike getParentActivity, this passes over activity groups and stops only at a tab activity,
     * which owns the action bar.
     */
    private Activity getParentTabActivity() {
        Activity parent = activity;
        while (! (parent instanceof BaseTabActivity) && parent.getParent() != null) {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * This function ends the current session and return to the splash screen
     */
    public void returnToSplashScreen() {
        // Does nothing on the splash screen itself. Order: the address book is invalidated, then
        // AppManager logs out, which starts the remote logout while the customer is still set,
        // then the splash screen starts.
        if (!(activity instanceof SplashScreenActivity)) {
            if (AddressBook.getInstance() != null) {
                AddressBook.getInstance().invalidate();
            }
            AppManager.getInstance().logout();


            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, SplashScreenActivity.class);
            // NEW_TASK is needed because the start comes from the application context, and
            // CLEAR_TASK drops the back stack so the splash screen is the only activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Same restart as returnToSplashScreen, but the address book and the logged-in session stay as
     * they are.
     */
    public void softReturnToSplashScreen() {
        if (!(activity instanceof SplashScreenActivity)) {
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Does nothing when already on MainActivity; otherwise it starts home on a cleared task,
     * applies the slide animation, and finishes this activity.
     */
    public void startHome() {
        if (!(activity instanceof MainActivity)) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);

            activity.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
            activity.finish();
        }
    }

    /**
     * A null title is ignored and the current title kept.
     */
    public void setActionBarTitle(String _title) {
        ActionBar ab = this.getParentTabActivity().getActionBar();
        if (_title != null)
            ab.setTitle(_title);
    }

    public void setActionBarTitle(Integer _titleResId) {
        setActionBarTitle(activity.getString(_titleResId));
    }

    /**
     * <b>Method to force pending transactions (Fragments)</b>
     *
     * @return Success flag.
     */
    public final boolean forcePendingTransactions() {
        // Runs committed transactions at once; per FragmentManager it returns true only when any
        // were pending.
        return activity.getFragmentManager().executePendingTransactions();
    }

    /**
     * <b>Method to switch the current fragment</b>
     *
     * @param _fragment A fragment to set.
     */
    public final int switchToFragment(Fragment _fragment) {
        int placeHolderId = R.id.container;
        return switchToFragment(placeHolderId, _fragment);
    }

    /**
     * <b>Method to switch the current fragment</b>
     *
     * @param _fragment A fragment to set.
     */
    public final int switchToFragment(int _placeHolderId, Fragment _fragment) {
        // Replaces the fragment when the container holds one and adds it when the container is
        // empty; the transaction is not put on the back stack, so Back does not undo it.
        Fragment activeFragment = activity.getFragmentManager().findFragmentById(_placeHolderId);

        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();

        Log.d("switchToFragment", "Switching: " +
                (activeFragment != null ? activeFragment.getClass().getName() : "[No activeFragment]") +
                " to " +
                _fragment.getClass().getName());

        int transactionId;
        if (activeFragment != null)
            transactionId = transaction.replace(_placeHolderId, _fragment).commit();
        else
            transactionId = transaction.add(_placeHolderId, _fragment).commit();

        // Forces the commit to run now, so the new fragment is attached when this method returns.
        this.forcePendingTransactions();

        return transactionId;
    }

    /**
     * <b>Method to clean the current fragment</b>
     *
     * @return The transaction ID
     */
    public final int cleanFragment() {
        int placeHolderId = R.id.container;
        return cleanFragment(placeHolderId);
    }

    /**
     * <b>Method to clean the current fragment</b>
     *
     * @return The transaction ID
     */
    public final int cleanFragment(int _placeHolderId) {
        // -42 is returned when the container is empty; because these transactions skip the back
        // stack, commit also gives a negative number.
        int transactionId = -42;

        Fragment activeFragment = activity.getFragmentManager().findFragmentById(_placeHolderId);

        Log.d("cleanFragment", "Cleaning: " +
                (activeFragment != null ? activeFragment.getClass().getName() : "[No activeFragment]"));


        // Unlike switchToFragment, pending transactions are not forced here, so the removal runs
        // later on the main thread.
        if (activeFragment != null) {
            transactionId = activity.getFragmentManager().beginTransaction()
                    .remove(activeFragment)
                    .commit();
        }

        return transactionId;
    }

    /**
     * <b>Method to open a web page activity</b>
     *
     * @param _uri The URI to show.
     */
    public void openBrowser(Uri _uri) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, _uri);
        activity.startActivity(browserIntent);
    }

    /**
     * <b>Method to open a web page activity</b>
     *
     * @param _url The URL to show.
     */
    public void openBrowser(String _url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));
        activity.startActivity(browserIntent);
    }

    /**
     * <b>Method to finish the current activity</b>
     */
    public void finish() {
        this.activity.finish();
    }

    /**
     * Returns a listener that runs the callback on an Enter key-down or the IME Done action and
     * then hides the keyboard. Enter key-up events are ignored, so one press fires once. Other
     * actions return false, which leaves the default handling in place.
     */
    public TextView.OnEditorActionListener OnEditorActionListener(final ICallback _callback) {
        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView _textView, int _actionId, KeyEvent _event) {
                boolean handled = false;
                if ((_event != null && _event.getKeyCode() == KeyEvent.KEYCODE_ENTER && _event.getAction() == KeyEvent.ACTION_DOWN) || _actionId == EditorInfo.IME_ACTION_DONE) {
                    if (_callback != null)
                        _callback.call();
                    handled = hideKeyboard(_textView);
                }
                return handled;
            }
        };

        return listener;
    }

    /**
     * Returns true when the input method service was obtained and asked to hide; HIDE_NOT_ALWAYS
     * leaves a keyboard open that the user forced open.
     */
    public boolean hideKeyboard(View _view) {
        boolean handled = false;
        final InputMethodManager inputManager = (InputMethodManager) _view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(_view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            handled = true;
        }
        return handled;
    }

    /**
     * Only error code 2 counts as a network failure.
     */
    public boolean isNetworkFailure(JSONRPCException _err) {
        return (_err.getErrorCode() == 2);
    }

    /**
     * Error codes -10, 10 and 15 count as web-server failures.
     */
    public boolean isWebserverFailure(JSONRPCException _err) {
        return (_err.getErrorCode() == -10 || _err.getErrorCode() == 10 || _err.getErrorCode() == 15);
    }

    /**
     * Flips each child: VISIBLE becomes GONE and anything else becomes VISIBLE, so a visible child
     * and a gone child swap.
     */
    public void toggleChildVisibility(FrameLayout _wrapper) {
        for (int index = _wrapper.getChildCount() - 1; index >= 0; index--) {
            View child = _wrapper.getChildAt(index);
            child.setVisibility((child.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
        }
    }

    public void displayToast(String _message, int _length) {
        // Shown on the activity from getParentActivity, not on the wrapped child.
        Toast.makeText(this.getParentActivity(), _message, _length).show();
    }

    public void displayToast(int _messageResId, int _length) {
        this.displayToast(this.activity.getString(_messageResId), _length);
    }

    /**
     * Delegates to AlertHelper's overload without a cancelable flag, so the dialog cannot be
     * cancelled.
     */
    public void displayTwoButtonAlert(String _message, String _positiveButton, ICallback _positiveCallback,
                                      String _negativeButton, ICallback _negativeCallback) {
        AlertHelper.displayTwoButtonAlert(this.getParentActivity(), _message, _positiveButton, _positiveCallback,
                _negativeButton, _negativeCallback);
    }

    public void displayTwoButtonAlert(int _messageRessourceId, int _positiveButtonRessourceId,
                                      ICallback _positiveCallback, int _negativeButtonRessourceId,
                                      ICallback _negativeCallback) {
        AlertHelper.displayTwoButtonAlert(this.getParentActivity(), _messageRessourceId, _positiveButtonRessourceId,
                _positiveCallback, _negativeButtonRessourceId, _negativeCallback);
    }
}
