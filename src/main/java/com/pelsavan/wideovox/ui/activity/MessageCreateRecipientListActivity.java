/*
 * Manages the recipient list of the message passed in the "message" extra. It loads the list once
 * from MessageRecipientService, adds the contacts and groups returned by AddActivity, and removes
 * one entry when its delete button is tapped. All three operations run as CallbackAsyncTasks
 * stored in the shared task field. Add and remove are refused while another task is loading. After
 * each call the server's recipient count is written into the message and pushed to the
 * MessageCreateActivity that is the direct parent in MessageActivityGroup.
 */
package com.pelsavan.wideovox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.ContactList;
import com.pelsavan.wideovox.model.Group;
import com.pelsavan.wideovox.model.GroupList;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;
import com.pelsavan.wideovox.ui.adapter.DeleteMixedAdapter;
import com.pelsavan.wideovox.webservice.MessageRecipientService;

import java.util.AbstractMap;
import java.util.ArrayList;

/**
 * Recipients (contacts and groups) of the message being created: list, add, remove
 */
public class MessageCreateRecipientListActivity extends BaseAsyncActivity {

	/**
	 * Every server call uses this message's id, and its selected-recipient count is overwritten
	 * after each call.
	 */
	private Message message = null;

	/**
	 * Has the list been loaded from the server
	 */
	private Boolean upToDate = false;

	//UI
	private ListView recipientListView = null;
	/**
	 * The adapter's list is the only local copy of the recipients. Its delete callback receives
	 * the tapped Mixed as _params[0].
	 */
	private DeleteMixedAdapter deleteAdapter = null;
	private Button addButton = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_message_create_recipient_list);

		message = (Message) getIntent().getSerializableExtra("message");
		activityTitle = getString(R.string.title_message_create_recipient_list);

		initUI(_savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// upToDate is set only when a load succeeds, so a failed or skipped load runs again on the
		// next resume.
		if (!upToDate && !isLoading()) {
			getRecipientsTask();
		}
	}

	@Override
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		if (_requestCode == AddActivity.requestCode) {
			if (_resultCode == Activity.RESULT_OK && _data != null) {
				// Each checked entry is sorted by type: CONTACT goes into contactIds, and every
				// other type is cast to Group. When nothing was checked, no server call is made.
				MixedList checked = new MixedList(_data.getSerializableExtra("checked"));
				ArrayList<String> contactIds = new ArrayList<String>();
				ArrayList<String> groupIds = new ArrayList<String>();
				for (Mixed mixed : checked) {
					if (mixed.getType() == Mixed.TYPE.CONTACT) {
						contactIds.add(((Contact) mixed.get()).getId());
					} else {
						groupIds.add(((Group) mixed.get()).getId());
					}
				}
				if (!contactIds.isEmpty() || !groupIds.isEmpty()) {
					addRecipientsTask(contactIds, groupIds);
				}
			}
		} else {
			super.onActivityResult(_requestCode, _resultCode, _data);
		}
	}

	/**
	 * Initialize Interface
	 * 
	 * @param _savedInstanceState
	 */
	private void initUI(Bundle _savedInstanceState) {
		recipientListView = (ListView) findViewById(R.id.listView_message_create_recipient_list);
		addButton = (Button) findViewById(R.id.button_add);

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// Hide the recipients already added
				Intent intent = new Intent(MessageCreateRecipientListActivity.this, AddActivity.class);
				// The same adapter list is passed twice, wrapped once as a ContactList and once as
				// a GroupList. The launch goes through MessageActivityGroup, and the result is
				// handled in onActivityResult above.
				intent.putExtra("contactlist", new ContactList(deleteAdapter.getList()));
				intent.putExtra("grouplist", new GroupList(deleteAdapter.getList()));
				MessageActivityGroup.getInstance().startActivityForResult(intent, AddActivity.requestCode);
			}
		});

		deleteAdapter = new DeleteMixedAdapter(this, new MixedList(), new ICallback() {
			@Override
			public void call(Object... _params) {
				removeRecipientTask((Mixed) _params[0]);
			}
		});
		recipientListView.setAdapter(deleteAdapter);
	}

	/**
	 * Give the new recipients count to MessageCreateActivity
	 */
	private void updateParentCount(Integer _recipientsSelectedCount) {
		// Updates the message first. The parent is notified only when it is a
		// MessageCreateActivity; any other parent gets nothing.
		message.setRecipientsSelectedCount(_recipientsSelectedCount);
		Activity parent = MessageActivityGroup.getInstance().getDirectParent();
		if (parent instanceof MessageCreateActivity) {
			((MessageCreateActivity) parent).updateRecipientSelectedCountFromChild(_recipientsSelectedCount);
		}
	}

	private void taskError(String _taskName, JSONRPCException _err, ICallback _callbackRetry) {
		Log.e(toString() + ": " + _taskName + ": ", _err.getLocalizedMessage());
		// parseTaskError gets the first chance to handle the error. Only when it returns false is
		// a Retry/Cancel alert shown, where Retry runs the same task again.
		if (!super.parseTaskError(_err, _callbackRetry, null)) {
			activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), _callbackRetry, getString(R.string.alert_cancel), null);
		}
	}

	//---------- Task Get recipients

	@SuppressWarnings("unchecked")
	private void getRecipientsTask() {
		// The task is attached to the parent activity from activityHelper. The result key holds
		// the recipients and the value holds the selected count.
		task = new CallbackAsyncTask<Void, Void, AbstractMap.SimpleEntry<MixedList, Integer>>(activityHelper.getParentActivity(), new IWebServiceCallback<Void, AbstractMap.SimpleEntry<MixedList, Integer>>() {
			@Override
			public AbstractMap.SimpleEntry<MixedList, Integer> run(Void... _params) throws JSONRPCException {
				return MessageRecipientService.getInstance().getMessageRecipients(message.getId());
			}

			@Override
			public void success(AbstractMap.SimpleEntry<MixedList, Integer> _result) {
				upToDate = true;
				// updateList replaces the contents of the adapter's list. Filtering with "" then
				// refreshes what the ListView shows.
				deleteAdapter.getList().updateList(_result.getKey());
				deleteAdapter.getFilter().filter("");
				updateParentCount(_result.getValue());
			}

			@Override
			public void error(JSONRPCException _err) {
				taskError("getRecipientsTask", _err, new ICallback() {
					@Override
					public void call(Object... _params) {
						getRecipientsTask();
					}
				});
			}
		}, true, false);
		((CallbackAsyncTask<Void, Void, AbstractMap.SimpleEntry<MixedList, Integer>>) task).execute();
	}

	//---------- Task Add recipients

	@SuppressWarnings("unchecked")
	private void addRecipientsTask(final ArrayList<String> _contactIds, final ArrayList<String> _groupIds) {
		// When busy, the request is dropped after a toast; the ids picked in AddActivity are not
		// queued for later.
		if (isLoading()) {
			activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}
		task = new CallbackAsyncTask<Void, Void, AbstractMap.SimpleEntry<MixedList, Integer>>(activityHelper.getParentActivity(), new IWebServiceCallback<Void, AbstractMap.SimpleEntry<MixedList, Integer>>() {
			@Override
			public AbstractMap.SimpleEntry<MixedList, Integer> run(Void... _params) throws JSONRPCException {
				return MessageRecipientService.getInstance().addMessageRecipients(message.getId(), _contactIds, _groupIds);
			}

			@Override
			public void success(AbstractMap.SimpleEntry<MixedList, Integer> _result) {
				// Only the count from the add response is used. The full list is then fetched
				// again, and that reload bypasses the isLoading guard.
				updateParentCount(_result.getValue());
				// Reload the list of recipients
				getRecipientsTask();
			}

			@Override
			public void error(JSONRPCException _err) {
				taskError("addRecipientsTask", _err, new ICallback() {
					@Override
					public void call(Object... _params) {
						addRecipientsTask(_contactIds, _groupIds);
					}
				});
			}
		}, true, false);
		((CallbackAsyncTask<Void, Void, AbstractMap.SimpleEntry<MixedList, Integer>>) task).execute();
	}

	//---------- Task Remove recipient

	@SuppressWarnings("unchecked")
	private void removeRecipientTask(final Mixed _mixed) {
		if (isLoading()) {
			activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}
		task = new CallbackAsyncTask<Void, Void, Integer>(activityHelper.getParentActivity(), new IWebServiceCallback<Void, Integer>() {
			@Override
			public Integer run(Void... _params) throws JSONRPCException {
				// A CONTACT is removed by contact id and anything else by group id. Both calls
				// return the new selected count.
				return (_mixed.getType() == Mixed.TYPE.CONTACT)
						? MessageRecipientService.getInstance().removeMessageRecipient(message.getId(), ((Contact) _mixed.get()).getId())
						: MessageRecipientService.getInstance().removeMessageRecipientGroup(message.getId(), ((Group) _mixed.get()).getId());
			}

			@Override
			public void success(Integer _recipientsSelectedCount) {
				// The entry is removed from the local list instead of reloading. This relies on
				// the server having deleted exactly that entry.
				deleteAdapter.getList().remove(_mixed);
				deleteAdapter.getFilter().filter("");
				updateParentCount(_recipientsSelectedCount);
			}

			@Override
			public void error(JSONRPCException _err) {
				taskError("removeRecipientTask", _err, new ICallback() {
					@Override
					public void call(Object... _params) {
						removeRecipientTask(_mixed);
					}
				});
			}
		}, true, false);
		((CallbackAsyncTask<Void, Void, Integer>) task).execute();
	}

}
