/*
 * Shows the delivery statistics of one sent message, received as the "message" intent extra.
 * Recipient, mail and push counts are always filled in. Opener, reader and reactivity figures are
 * shown only when the logged customer's rights allow stats. The refresh menu item starts a
 * background call to MessageService for the message's current detail. On success the held message
 * is replaced and updateUI runs again; on failure the user can retry or quit. updateUI reads both
 * the message and the bound views, so onCreate must read the extra before initUI runs.
 */
package com.pelsavan.wideovox.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.webservice.MessageService;

public class MessageDetailSentStatisticsActivity extends BaseAsyncActivity {
	
	// ////////////////////////////////////////////////////////////////
	// MEMBERS
	// ////////////////////////////////////////////////////////////////
	
	private Message message = null;
	/**
	 * Hidden and made unclickable the first time updateUI finds that the customer may see stats.
	 */
	private Button upgradeButton = null;
	private TextView peopleTextView, mailTextView, phoneTextView, openerTextView, openerRateTextView, readerTextView, readerRateTextView, reactivityRateTextView;
	private LinearLayout variousLayout, row1Layout, row2Layout, row3Layout;
	
	// ////////////////////////////////////////////////////////////////
	// INIT
	// ////////////////////////////////////////////////////////////////
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		
		setContentView(R.layout.activity_message_detail_sent_statistics);
		
		// Static data
		activityTitle = getString(R.string.title_message_sent_statistics);
		// This must come before initUI, because initUI ends by calling updateUI, which
		// dereferences message.
		message = (Message)getIntent().getSerializableExtra("message");
		
		// Children
		initUI(_savedInstanceState);
	}
	
	// ////////////////////////////////////////////////////////////////
	// INTERACTION
	// ////////////////////////////////////////////////////////////////
	
	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		// The menu is cleared before inflating because onPrepareOptionsMenu can run each time the
		// menu is shown, and inflating again would add a second refresh icon.
		_menu.clear();
		getMenuInflater().inflate(R.menu.icon_refresh, _menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		boolean result = false;
		switch (_item.getItemId()) {
			// Refresh reloads the message detail from the server and returns true so the base
			// class does not handle the item as well.
			case R.id.menu_icon_refresh:
				getMessageDetailTask();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(_item);
		}
		
		return result;
	}
	
	// ////////////////////////////////////////////////////////////////
	// UTILS
	// ////////////////////////////////////////////////////////////////
	
	
	private void initUI(Bundle _savedInstanceState) {
		
		// Variables
		variousLayout = (LinearLayout)findViewById(R.id.layout_message_sent_statistics_various);
		peopleTextView = (TextView)findViewById(R.id.text_message_sent_statistics_various_people);
		mailTextView = (TextView)findViewById(R.id.text_message_sent_statistics_various_mail);
		phoneTextView = (TextView)findViewById(R.id.text_message_sent_statistics_various_phone);
		row1Layout = (LinearLayout)findViewById(R.id.layout_message_sent_statistics_row1);
		openerTextView = (TextView)findViewById(R.id.text_message_sent_statistics_opener_value);
		openerRateTextView = (TextView)findViewById(R.id.text_message_sent_statistics_opener_rate_value);
		row2Layout = (LinearLayout)findViewById(R.id.layout_message_sent_statistics_row2);
		readerTextView = (TextView)findViewById(R.id.text_message_sent_statistics_reader_value);
		readerRateTextView = (TextView)findViewById(R.id.text_message_sent_statistics_reader_rate_value);
		row3Layout = (LinearLayout)findViewById(R.id.layout_message_sent_statistics_row3);
		reactivityRateTextView = (TextView)findViewById(R.id.text_message_sent_statistics_reactivity_rate_value);
		upgradeButton = (Button)findViewById(R.id.button_message_sent_statistics_upgrade);
		
		// Listeners
		variousLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Opens the recipients screen with the message held at tap time, which is the
				// reloaded one after a successful refresh.
				Intent intent = new Intent(activityHelper.getActivity(), MessageDetailSentRecipientsActivity.class);
				intent.putExtra("message", message);
				activityHelper.getActivity().startActivity(intent);
			}
		});
		upgradeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Opens the subscribe URL from the app config in a browser, then calls
				// invalidateLoggedCustomer on the app manager.
				activityHelper.openBrowser(AppManager.getInstance().getAppConfig().getSubscribeURL());
				AppManager.getInstance().invalidateLoggedCustomer();
			}
		});
		
		// UI
		updateUI();
	}
	
	
	private void updateUI() {
		// The recipients count is always formatted, even when it is 0. Mail and push counts show
		// "-" when they are 0.
		peopleTextView.setText(getString(R.string.text_message_sent_statistics_value, message.getRecipientsCount()));
		mailTextView.setText(message.getMailCount() == 0 ? "-" : getString(R.string.text_message_sent_statistics_value, message.getMailCount()));
		phoneTextView.setText(message.getPushCount() == 0 ? "-" : getString(R.string.text_message_sent_statistics_value, message.getPushCount()));
		
		// When this right is false, no row or button visibility is changed here, so they keep the
		// visibility set by the layout.
		if (AppManager.getInstance().getLoggedCustomer().getCustomerRights().getCanShowStats()) {
			// row1 serves as the marker for all three rows, so the rows are revealed and the
			// button is hidden only once. Later refreshes only rewrite the values.
			if (row1Layout.getVisibility() != View.VISIBLE) {
				
				row1Layout.setVisibility(View.VISIBLE);
				row2Layout.setVisibility(View.VISIBLE);
				row3Layout.setVisibility(View.VISIBLE);
				upgradeButton.setVisibility(View.GONE);
				// The button is hidden and also made unclickable.
				upgradeButton.setClickable(false);
			}
			
			// Each figure shows "-" when it is 0. Counts use the value string and rates use the
			// rate string; for example, an open rate of 0 shows "-" instead of a formatted 0.
			openerTextView.setText(message.getOpenersCount() == 0 ? "-" : getString(R.string.text_message_sent_statistics_value, message.getOpenersCount()));
			openerRateTextView.setText(message.getOpenRate() == 0 ? "-" : getString(R.string.text_message_sent_statistics_rate, message.getOpenRate()));
			readerTextView.setText(message.getReadersCount() == 0 ? "-" : getString(R.string.text_message_sent_statistics_value, message.getReadersCount()));
			readerRateTextView.setText(message.getReadRate() == 0 ? "-" : getString(R.string.text_message_sent_statistics_rate, message.getReadRate()));
			reactivityRateTextView.setText(message.getReactivityRate() == 0 ? "-" : getString(R.string.text_message_sent_statistics_rate, message.getReactivityRate()));
		}
	}
	
	/**
	 * The raw cast is needed because the inherited task field is executed without its type
	 * arguments.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void getMessageDetailTask() {
		// Only one task may run at a time. While one is loading, the refresh shows a toast and
		// does nothing else.
		if (isLoading()) {
			activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
		} else {
			task = new CallbackAsyncTask<Message, Void, Message>(activityHelper.getParentActivity(),
					new IWebServiceCallback<Message, Message>() {
				// Callback
				@Override
				public Message run(Message... _params) throws JSONRPCException {
					// _params[0] is the message passed to execute below, so the detail is fetched
					// by the id of the message currently shown.
					return MessageService.getInstance().getMessageSentDetail(_params[0].getId());
				}
				
				@Override
				public void success(Message _message) {
					getMessageDetailTaskSuccess(_message);
				}
				
				@Override
				public void error(JSONRPCException _err) {
					getMessageDetailTaskError(_err);
				}
			}, true, false);
			
			((CallbackAsyncTask)task).execute(new Message[]{message});
		}
	}
	
	private void getMessageDetailTaskSuccess(Message _message) {
		// The whole message is replaced, so the recipients screen opened later also receives the
		// refreshed object.
		message = _message;
		updateUI();
	}
	
	private void getMessageDetailTaskError(JSONRPCException _err) {
		Log.e(toString() + ": getMessageDetailTaskError: ", "Fail to get Message detail. err: " + _err.getLocalizedMessage());
		
		ICallback callbackRetry = new ICallback() {
			@Override
			public void call(Object... _params) {
				getMessageDetailTask();
			}
		};
		ICallback callbackCancel = new ICallback() {
			@Override
			public void call(Object... _params) {
				// Quitting clears the logged customer's subscription and then closes this screen.
				AppManager.getInstance().getLoggedCustomer().setSubscription(null);
				MessageDetailSentStatisticsActivity.this.finish();
			}
		};
		// The base class gets the first chance to handle the error with the same retry and quit
		// callbacks. Only if it returns false is the generic retry/quit alert shown.
		if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(),
					getString(R.string.alert_retry), callbackRetry,
					getString(R.string.alert_quit), callbackCancel);
		}
	}
}
