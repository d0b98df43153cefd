/*
 * Shows the logged customer's current subscription and rights, fetching the subscription from the
 * web service after creation and on each refresh. onCreate binds the views in initUI, and
 * onPostCreate and the refresh menu item both start getCustomerSubscriptionTask. Its success
 * callback writes the subscription and its rights onto the customer held by AppManager, and only
 * then calls updateUI, which reads everything back from that customer. A failed fetch offers retry
 * or quit, where quit clears the customer's subscription and closes the screen. The upgrade button
 * opens the subscribe URL from the app config in a browser.
 */
package com.pelsavan.wideovox.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.model.Customer;
import com.pelsavan.wideovox.model.CustomerRigths;
import com.pelsavan.wideovox.model.Subscription;
import com.pelsavan.wideovox.webservice.SubscriptionService;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

public class AccountSubscriptionActivity extends BaseAsyncActivity {

	/**
	 * Views bound once in initUI; they stay null until onCreate has run, so updateUI must not be
	 * reached before that.
	 */
	private TextView currentSubscription = null;
	private TextView currentExpireSubscription = null;
	private TextView currentPriceSubscription = null;
	private TextView recipientLimitValue = null;
	private TextView messageLimitValue = null;
	private TextView durationLimitValue = null;
	private ImageView attachmentValue = null;
	private ImageView scheduleValue = null;
	private ImageView statisticsValue = null;
	private Button upgradeButton = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_account_subscription);
		activityTitle = getString(R.string.title_account_subscription);
		// Init Interface
		initUI(_savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		// Clearing first keeps repeated menu preparations from stacking duplicate refresh icons.
		_menu.clear();
		getMenuInflater().inflate(R.menu.icon_refresh, _menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		boolean returnValue = true;

		switch (_item.getItemId()) {
		case R.id.menu_icon_refresh:
			// Reuses the same guarded fetch, so a refresh tapped while a task is loading only
			// shows a toast.
			getCustomerSubscriptionTask();
			break;
		default:
			returnValue = super.onOptionsItemSelected(_item);
			break;
		}
		return returnValue;
	}

	@Override
	protected void onPostCreate(Bundle _savedInstanceState) {
		super.onPostCreate(_savedInstanceState);
		// Fetching here, after onCreate, means initUI has bound every view before a success
		// callback can reach updateUI.
		getCustomerSubscriptionTask();
	}

	/**
	 * Initialize Interface
	 * 
	 * @param _savedInstanceState
	 */
	private void initUI(Bundle _savedInstanceState) {
		this.currentSubscription = (TextView) findViewById(R.id.text_account_subscription_current);
		this.currentExpireSubscription = (TextView) findViewById(R.id.text_account_subscription_current_expire);
		this.currentPriceSubscription = (TextView) findViewById(R.id.text_account_subscription_current_price);
		this.recipientLimitValue = (TextView) findViewById(R.id.text_account_subscription_recipient_limit_value);
		this.messageLimitValue = (TextView) findViewById(R.id.text_account_subscription_message_limit_value);
		this.durationLimitValue = (TextView) findViewById(R.id.text_account_subscription_duration_limit_value);
		this.attachmentValue = (ImageView) findViewById(R.id.icon_account_subscription_attachment_value);
		this.scheduleValue = (ImageView) findViewById(R.id.icon_account_subscription_schedule_value);
		this.statisticsValue = (ImageView) findViewById(R.id.icon_account_subscription_statistics_value);
		this.upgradeButton = (Button) findViewById(R.id.button_account_subscription_upgrade);

		this.upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// The browser is opened first and the logged customer in AppManager is invalidated
				// afterwards, on every tap.
				activityHelper.openBrowser(AppManager.getInstance().getAppConfig().getSubscribeURL());
				AppManager.getInstance().invalidateLoggedCustomer();
			}
		});
	}

	/**
	 * Update Interface
	 */
	private void updateUI() {
		// Get logged customer
		Customer customer = AppManager.getInstance().getLoggedCustomer();
		// Reads from the customer stored in AppManager rather than from a task result, which is
		// why the success callback stores the subscription and rights there first.
		CustomerRigths customerRights = customer.getCustomerRights();
		Subscription customerSubscription = customer.getSubscription();

		// A null or inactive subscription shows the default label and hides the expiry and price
		// lines; the rights section below is filled in either case.
		if (customerSubscription != null && customerSubscription.isActive()) {
			currentSubscription.setText(customerSubscription.getName());
			currentExpireSubscription.setVisibility(View.VISIBLE);
			currentExpireSubscription
					.setText(getString(R.string.text_account_subscription_current_expire, new SimpleDateFormat("d MMM yyyy", AppManager.getInstance().getLocale()).format(
							customerSubscription.getDateExpiration())));
			currentPriceSubscription.setVisibility(View.VISIBLE);
			// The invoicing mode is shown as its enum constant name in lower case, passed as the
			// second format argument after the price.
			currentPriceSubscription.setText(getString(R.string.text_account_subscription_current_price, customerSubscription.getPrice(), customerSubscription.getInvoicingMode().name()
					.toLowerCase()));
		} else {
			currentSubscription.setText(R.string.text_account_subscription_current_default);
			currentExpireSubscription.setVisibility(View.GONE);
			currentPriceSubscription.setVisibility(View.GONE);
		}

		recipientLimitValue.setText(customerRights.getMaxRecipientsCount().toString());
		messageLimitValue.setText(customerRights.getMaxMessageStore().toString());
		// Splits a duration in minutes into whole hours and leftover minutes: 90 gives 1 hour and
		// 30 minutes, and 120 gives 2 hours and 0 minutes.
		long minutes = customerRights.getMaxMessageDuration();
		long hours = TimeUnit.MINUTES.toHours(minutes);
		minutes -= TimeUnit.HOURS.toMinutes(hours);
		String formatedDuration = null;
		// Hours appear only when non-zero, so 45 minutes is shown with the minute string alone.
		if (hours != 0) {
			formatedDuration = getResources().getQuantityString(R.plurals.text_hour, (int) hours, (int) hours);
		}
		// The minute string is added when there are leftover minutes, or when there are no hours,
		// so the text is never null. For example, 0 shows the minute plural for 0, 120 shows only
		// the hour plural, and 90 joins both with a space.
		if (minutes != 0 || hours == 0) {
			String formatedMinutes = getResources().getQuantityString(R.plurals.text_minute, (int) minutes, (int) minutes);
			formatedDuration = (formatedDuration == null) ? formatedMinutes : formatedDuration + " " + formatedMinutes;
		}
		durationLimitValue.setText(formatedDuration);
		// Each boolean right picks the green accept icon when granted and the red remove icon
		// otherwise.
		if (customerRights.getCanAddAttachment()) {
			attachmentValue.setImageResource(R.drawable.ic_large_accept_green);
		} else {
			attachmentValue.setImageResource(R.drawable.ic_large_remove_red);
		}
		if (customerRights.getCanDifferMessage()) {
			scheduleValue.setImageResource(R.drawable.ic_large_accept_green);
		} else {
			scheduleValue.setImageResource(R.drawable.ic_large_remove_red);
		}
		if (customerRights.getCanShowStats()) {
			statisticsValue.setImageResource(R.drawable.ic_large_accept_green);
		} else {
			statisticsValue.setImageResource(R.drawable.ic_large_remove_red);
		}
	}

	// Billing

	/**
	 * Get Customer's Subscription Using Web Service
	 */
	private void getCustomerSubscriptionTask() {
		// Only one task runs at a time: while loading, the request is refused with a toast instead
		// of starting a second task.
		if (isLoading()) {
			activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}
		CallbackAsyncTask<Void, Void, Subscription> task = new CallbackAsyncTask<Void, Void, Subscription>(activityHelper.getParentActivity(), new IWebServiceCallback<Void, Subscription>() {

			@Override
			public Subscription run(Void... _params) throws JSONRPCException {
				// Runs inside the async task; its success and error results are forwarded to the
				// two methods below.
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
		}, true, false);
		this.task = task;
		task.execute();
	}

	/**
	 * Callback called when getCustomerSubscriptionTask succeed
	 * 
	 * @param _resultingSubscription
	 *            : New or updated Subscription
	 */
	private void getCustomerSubscriptionTaskSuccess(Subscription _resultingSubscription) {
		// Both the subscription and its rights must be set on the logged customer before updateUI,
		// since updateUI reads them from there.
		AppManager.getInstance().getLoggedCustomer().setSubscription(_resultingSubscription);
		AppManager.getInstance().getLoggedCustomer().setCustomerRights(_resultingSubscription.getCustomerRights());
		updateUI();
	}

	/**
	 * Callback called when getCustomerSubscriptionTask fails All Alert Dialogs related to Errors must be created here
	 * 
	 * @param _err
	 */
	private void getCustomerSubscriptionTaskError(JSONRPCException _err) {
		// Logs the failure, then builds the retry and quit callbacks used by whichever dialog
		// handles it.
		Log.e(this.toString() + ": getCustomerSubscriptionTaskError: ", _err.getLocalizedMessage());
		// Define what we should do if user clicks retry
		final ICallback callbackRetry = new ICallback() {
			@Override
			public void call(Object... _params) {
				getCustomerSubscriptionTask();
			}
		};

		// Define what we should do if user clicks cancel
		final ICallback callbackCancel = new ICallback() {
			@Override
			public void call(Object... _params) {
				// Quitting clears the customer's subscription before closing the screen.
				AppManager.getInstance().getLoggedCustomer().setSubscription(null);
				finish();
			}
		};
		
		// Pass the exception to higher classes to be parsed
		if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			// Reached only when parseTaskError, given the same callbacks, returns false; the
			// generic alert then shows the exception message with retry and quit.
			activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(),
					getString(R.string.alert_retry), callbackRetry,
					getString(R.string.alert_quit), callbackCancel);
		}

	}

}
