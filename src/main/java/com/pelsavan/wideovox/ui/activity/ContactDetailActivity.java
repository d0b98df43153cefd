package com.pelsavan.wideovox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrato.core.IAsyncCallback;
import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.core.Constants;
import com.pelsavan.wideovox.model.AddressBook;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.Group;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;
import com.pelsavan.wideovox.ui.activityGroup.ContactActivityGroup;
import com.pelsavan.wideovox.ui.adapter.DeleteMixedAdapter;
import com.pelsavan.wideovox.webservice.ContactService;
import com.pelsavan.wideovox.webservice.GroupService;

import java.util.ArrayList;

/**
 * Detail of a contact (with its groups) or of a group (with its contacts)
 */
public class ContactDetailActivity extends BaseAsyncActivity {

	/**
	 * The contact or group shown
	 */
	private Mixed mixed = null;

	/**
	 * Has the item been loaded from the server
	 */
	private Boolean upToDate = false;

	//UI
	private EditText firstnameEditText = null;
	private EditText lastnameEditText = null;
	private EditText emailEditText = null;
	private EditText jobEditText = null;
	private EditText nameEditText = null;
	private TextView listTitleTextView = null;
	private ListView linkListView = null;
	private DeleteMixedAdapter deleteAdapter = null;
	private Button saveButton = null;
	private Button addButton = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_contact_detail);

		mixed = (Mixed) getIntent().getSerializableExtra("mixed");

		initUI(_savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!upToDate && !isLoading()) {
			getMixedTask();
		}
	}

	@Override
	public void onActivityResult(int _requestCode, int _resultCode, Intent _data) {
		if (_requestCode == AddActivity.requestCode) {
			if (_resultCode == Activity.RESULT_OK && _data != null) {
				MixedList checked = new MixedList(_data.getSerializableExtra("checked"));
				ArrayList<String> ids = new ArrayList<String>();
				for (Mixed item : checked) {
					if (item.getType() == Mixed.TYPE.CONTACT) {
						ids.add(((Contact) item.get()).getId());
					} else if (item.getType() == Mixed.TYPE.GROUP) {
						ids.add(((Group) item.get()).getId());
					}
				}
				if (!ids.isEmpty()) {
					addLinksTask(ids);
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
		boolean isContact = (mixed.getType() == Mixed.TYPE.CONTACT);

		firstnameEditText = (EditText) findViewById(R.id.text_firstname);
		lastnameEditText = (EditText) findViewById(R.id.text_lastname);
		emailEditText = (EditText) findViewById(R.id.text_email);
		jobEditText = (EditText) findViewById(R.id.text_job);
		nameEditText = (EditText) findViewById(R.id.text_name);
		listTitleTextView = (TextView) findViewById(R.id.textView_contact_detail_list);
		linkListView = (ListView) findViewById(R.id.listView_contact_detail);
		saveButton = (Button) findViewById(R.id.button_save);
		addButton = (Button) findViewById(R.id.button_add);

		findViewById(R.id.layout_contact_fields).setVisibility(isContact ? View.VISIBLE : View.GONE);
		findViewById(R.id.layout_group_fields).setVisibility(isContact ? View.GONE : View.VISIBLE);
		listTitleTextView.setText(isContact ? R.string.title_contact_list_group : R.string.title_contact_list_people);
		addButton.setText(isContact ? R.string.button_add_group : R.string.button_add_contact);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				activityHelper.hideKeyboard(_view);
				attemptSave();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				openAddActivity();
			}
		});

		deleteAdapter = new DeleteMixedAdapter(this, new MixedList(), new ICallback() {
			@Override
			public void call(Object... _params) {
				removeLinkTask((Mixed) _params[0]);
			}
		});
		linkListView.setAdapter(deleteAdapter);

		updateUI();
	}

	/**
	 * Show the item and its links (groups of a contact, contacts of a group)
	 */
	private void updateUI() {
		MixedList links = deleteAdapter.getList();
		if (mixed.getType() == Mixed.TYPE.CONTACT) {
			Contact contact = (Contact) mixed.get();
			firstnameEditText.setText(contact.getFirstName());
			lastnameEditText.setText(contact.getLastName());
			emailEditText.setText(contact.getEmail());
			jobEditText.setText(contact.getJob());
			activityTitle = contact.getName();
			links.updateList(AddressBook.getInstance().getGroupList().getGroupList(contact.getGroupIds()));
		} else {
			Group group = (Group) mixed.get();
			nameEditText.setText(group.getName());
			activityTitle = group.getName();
			links.updateList(AddressBook.getInstance().getContactList().getContactList(group.getContactIds()));
		}
		activityHelper.setActionBarTitle(activityTitle);
		deleteAdapter.getFilter().filter("");
	}

	/**
	 * Open AddActivity to pick the groups (or contacts) to link, hiding those already linked
	 */
	private void openAddActivity() {
		Intent intent = new Intent(this, AddActivity.class);
		if (mixed.getType() == Mixed.TYPE.CONTACT) {
			Contact contact = (Contact) mixed.get();
			intent.putExtra("type", Mixed.TYPE.GROUP);
			intent.putExtra("grouplist", AddressBook.getInstance().getGroupList().getGroupList(contact.getGroupIds()));
		} else {
			Group group = (Group) mixed.get();
			intent.putExtra("type", Mixed.TYPE.CONTACT);
			intent.putExtra("contactlist", AddressBook.getInstance().getContactList().getContactList(group.getContactIds()));
		}
		ContactActivityGroup.getInstance().startActivityForResult(intent, AddActivity.requestCode);
	}

	/**
	 * Check the form, then save a copy of the item
	 */
	private void attemptSave() {
		if (mixed.getType() == Mixed.TYPE.CONTACT) {
			emailEditText.setError(null);
			String email = emailEditText.getText().toString().trim();
			if (!Constants.EMAIL_PATTERN.matcher(email).matches()) {
				emailEditText.setError(getString(TextUtils.isEmpty(email) ? R.string.error_field_required : R.string.error_invalid_email));
				emailEditText.requestFocus();
				return;
			}
			Contact contact = new Contact((Contact) mixed.get());
			contact.setFirstName(firstnameEditText.getText().toString().trim());
			contact.setLastName(lastnameEditText.getText().toString().trim());
			contact.setEmail(email);
			contact.setJob(jobEditText.getText().toString().trim());
			saveTask(new Mixed(contact));
		} else {
			nameEditText.setError(null);
			String name = nameEditText.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				nameEditText.setError(getString(R.string.error_field_required));
				nameEditText.requestFocus();
				return;
			}
			Group group = new Group((Group) mixed.get());
			group.setName(name);
			saveTask(new Mixed(group));
		}
	}

	/**
	 * Returns the id of the contact or group held by @_mixed
	 */
	private String getId(Mixed _mixed) {
		return (_mixed.getType() == Mixed.TYPE.CONTACT) ? ((Contact) _mixed.get()).getId() : ((Group) _mixed.get()).getId();
	}

	/**
	 * Called when a task changed the item on the server
	 */
	private void taskSuccess(Mixed _result) {
		AddressBook.getInstance().invalidate();
		mixed = _result;
		updateUI();
		// The links are shown from the address book: reload it
		AddressBook.getInstance().loadOnlineAddressBook(activityHelper.getParentActivity(), new IAsyncCallback<AddressBook>() {
			@Override
			public void success(AddressBook _addressBook) {
				updateUI();
			}

			@Override
			public void error(JSONRPCException _err) {
				Log.e(ContactDetailActivity.this.toString() + ": loadOnlineAddressBook: ", _err.getLocalizedMessage());
			}
		});
	}

	private void taskError(String _taskName, JSONRPCException _err, ICallback _callbackRetry) {
		Log.e(toString() + ": " + _taskName + ": ", _err.getLocalizedMessage());
		if (!super.parseTaskError(_err, _callbackRetry, null)) {
			activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), _callbackRetry, getString(R.string.alert_cancel), null);
		}
	}

	/**
	 * Throws when the service gave no item back
	 */
	private Mixed checkResult(Mixed _result) throws JSONRPCException {
		if (_result.get() == null) {
			throw new JSONRPCException();
		}
		return _result;
	}

	//---------- Task Get

	@SuppressWarnings("unchecked")
	private void getMixedTask() {
		final String id = getId(mixed);
		final boolean isContact = (mixed.getType() == Mixed.TYPE.CONTACT);
		task = new CallbackAsyncTask<Void, Void, Mixed>(activityHelper.getParentActivity(), new IWebServiceCallback<Void, Mixed>() {
			@Override
			public Mixed run(Void... _params) throws JSONRPCException {
				return checkResult(isContact
						? new Mixed(ContactService.getInstance().getContact(id))
						: new Mixed(GroupService.getInstance().getGroup(id)));
			}

			@Override
			public void success(Mixed _result) {
				upToDate = true;
				mixed = _result;
				updateUI();
			}

			@Override
			public void error(JSONRPCException _err) {
				taskError("getMixedTask", _err, new ICallback() {
					@Override
					public void call(Object... _params) {
						getMixedTask();
					}
				});
			}
		}, true, false);
		((CallbackAsyncTask<Void, Void, Mixed>) task).execute();
	}

	//---------- Task Save

	@SuppressWarnings("unchecked")
	private void saveTask(final Mixed _mixed) {
		if (isLoading()) {
			activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}
		final String id = getId(_mixed);
		task = new CallbackAsyncTask<Void, Void, Mixed>(activityHelper.getParentActivity(), new IWebServiceCallback<Void, Mixed>() {
			@Override
			public Mixed run(Void... _params) throws JSONRPCException {
				return checkResult((_mixed.getType() == Mixed.TYPE.CONTACT)
						? new Mixed(ContactService.getInstance().saveContact((Contact) _mixed.get(), id))
						: new Mixed(GroupService.getInstance().saveGroup((Group) _mixed.get(), id)));
			}

			@Override
			public void success(Mixed _result) {
				taskSuccess(_result);
				activityHelper.displayToast(R.string.info_data_saved, Toast.LENGTH_SHORT);
			}

			@Override
			public void error(JSONRPCException _err) {
				taskError("saveTask", _err, new ICallback() {
					@Override
					public void call(Object... _params) {
						saveTask(_mixed);
					}
				});
			}
		}, true, false);
		((CallbackAsyncTask<Void, Void, Mixed>) task).execute();
	}

	//---------- Task Add links

	@SuppressWarnings("unchecked")
	private void addLinksTask(final ArrayList<String> _ids) {
		if (isLoading()) {
			activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}
		final String id = getId(mixed);
		final boolean isContact = (mixed.getType() == Mixed.TYPE.CONTACT);
		task = new CallbackAsyncTask<Void, Void, Mixed>(activityHelper.getParentActivity(), new IWebServiceCallback<Void, Mixed>() {
			@Override
			public Mixed run(Void... _params) throws JSONRPCException {
				return checkResult(isContact
						? new Mixed(ContactService.getInstance().addContactToGroups(id, _ids))
						: new Mixed(GroupService.getInstance().addContactsToGroup(id, _ids)));
			}

			@Override
			public void success(Mixed _result) {
				taskSuccess(_result);
			}

			@Override
			public void error(JSONRPCException _err) {
				taskError("addLinksTask", _err, new ICallback() {
					@Override
					public void call(Object... _params) {
						addLinksTask(_ids);
					}
				});
			}
		}, true, false);
		((CallbackAsyncTask<Void, Void, Mixed>) task).execute();
	}

	//---------- Task Remove link

	@SuppressWarnings("unchecked")
	private void removeLinkTask(final Mixed _link) {
		if (isLoading()) {
			activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}
		final boolean isContact = (mixed.getType() == Mixed.TYPE.CONTACT);
		final String contactId = isContact ? getId(mixed) : getId(_link);
		final String groupId = isContact ? getId(_link) : getId(mixed);
		task = new CallbackAsyncTask<Void, Void, Mixed>(activityHelper.getParentActivity(), new IWebServiceCallback<Void, Mixed>() {
			@Override
			public Mixed run(Void... _params) throws JSONRPCException {
				if (!ContactService.getInstance().removeContactLink(contactId, groupId)) {
					throw new JSONRPCException();
				}
				return _link;
			}

			@Override
			public void success(Mixed _result) {
				if (isContact) {
					((Contact) mixed.get()).getGroupIds().remove(groupId);
				} else {
					((Group) mixed.get()).getContactIds().remove(contactId);
				}
				taskSuccess(mixed);
			}

			@Override
			public void error(JSONRPCException _err) {
				taskError("removeLinkTask", _err, new ICallback() {
					@Override
					public void call(Object... _params) {
						removeLinkTask(_link);
					}
				});
			}
		}, true, false);
		((CallbackAsyncTask<Void, Void, Mixed>) task).execute();
	}

}
