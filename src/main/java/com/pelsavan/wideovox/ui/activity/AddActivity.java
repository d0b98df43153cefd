/*
 * Lets the user pick contacts, groups or both from the shared address book and returns the checked
 * ones to the caller. The caller passes the item type under "type" and the already-added contacts
 * and groups under "contactlist" and "grouplist". updateContact fills the adapter's list with
 * address book entries not in those lists. Each search keystroke or data refresh re-runs the
 * adapter filter, after which toggleViewVisibleItems shows the list, an add button or a no-results
 * text. The address book is reloaded online on resume when it is not up to date. Accepting, or
 * creating a new contact through ContactCreateActivity, finishes with RESULT_OK and the checked
 * items under "checked".
 */
package com.pelsavan.wideovox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrato.core.BaseList;
import com.belrato.core.BaseModel;
import com.pelsavan.wideovox.core.Constants;
import com.belrato.core.IAsyncCallback;
import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.model.AddressBook;
import com.pelsavan.wideovox.model.ContactList;
import com.pelsavan.wideovox.model.GroupList;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;
import com.pelsavan.wideovox.ui.adapter.MultipleSelectMixedAdapter;

import java.util.Iterator;

public class AddActivity extends BaseAsyncActivity {

	/**
	 * Field representing this activity's tag
	 */
	private static final String TAG = "AddActivity";

	/**
	 * Field used to start an activity for result
	 */
	protected static final int requestCode = 42;

	/**
	 * Addressbook
	 */
	private AddressBook addressBook = null;

	/**
	 * Type of the items that can be added (Contact, Group or both)
	 */
	private Mixed.TYPE mixedType = null;

	/**
	 * EditText bar to search items
	 */
	private EditText editTextSearch = null;

	/**
	 * Groups already added, hidden from the list
	 */
	private GroupList groupList = null;

	/**
	 * Contacts already added, hidden from the list
	 */
	private ContactList contactList = null;

	/**
	 * ListView Of contacts to add
	 */
	private ListView addListView = null;

	/**
	 * Adapter to display contactList
	 */
	private MultipleSelectMixedAdapter multipleSelectAdapter = null;

	/**
	 * TextView displayed when no Results
	 */
	private TextView noResultsTextView = null;

	/**
	 * Button to Add Contact/Group
	 */
	private Button addButton = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_add);
		addressBook = AddressBook.getInstance();
		Intent intent = getIntent();
		mixedType = (Mixed.TYPE) intent.getSerializableExtra("type");
		if (mixedType == Mixed.TYPE.CONTACT) {
			activityTitle = getString(R.string.title_add_contact);
		} else if (mixedType == Mixed.TYPE.GROUP) {
			activityTitle = getString(R.string.title_add_group);
		} else {
			activityTitle = getString(R.string.title_add);
			// A missing or any other type value becomes UNDEFINED, which lists both contacts and
			// groups.
			mixedType = Mixed.TYPE.UNDEFINED;
		}
		// These lists hold the items the caller already has; filterKnownMixed excludes them from
		// the choices.
		contactList = new ContactList(intent.getSerializableExtra("contactlist"));
		groupList = new GroupList(intent.getSerializableExtra("grouplist"));
		// Init Interface
		initUI(_savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		_menu.clear();
		getMenuInflater().inflate(R.menu.icon_refresh, _menu);
		// Both inflations follow a clear, so the refresh and accept icons appear once each.
		getMenuInflater().inflate(R.menu.icon_accept, _menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		boolean returnValue = true;

		switch (_item.getItemId()) {
		case R.id.menu_icon_accept:
			validateContacts();
			break;
		case R.id.menu_icon_refresh:
			getAddressBookTask();
			break;
		default:
			returnValue = super.onOptionsItemSelected(_item);
			break;
		}
		return returnValue;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Load AddressBook Online If Needed
		if (!addressBook.isLoading() && !addressBook.isUpToDate()) {
			getAddressBookTask();
		} else {
			updateContact(multipleSelectAdapter.getList());
			myNotifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		addressBook.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 50 is the request code used by openContactCreateActivity.
		case 50:
			if (data != null && data.hasExtra("CONTACT")) {
				Mixed mixed = (Mixed) data.getSerializableExtra("CONTACT");
				// Only a returned contact is checked; it then returns right away through
				// validateContacts, together with any other checked items.
				if (mixed.getType() == Mixed.TYPE.CONTACT) {
					multipleSelectAdapter.setChecked(mixed, true);
					validateContacts();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Initialize Interface
	 * 
	 * @param _savedInstanceState
	 */
	private void initUI(Bundle _savedInstanceState) {
		editTextSearch = (EditText) findViewById(R.id.editText_search);
		addListView = (ListView) findViewById(R.id.listView_add);
		noResultsTextView = (TextView) findViewById(R.id.textView_no_results);
		addButton = (Button) findViewById(R.id.button_add);

		// Change the keyboard behavior
		editTextSearch.setOnEditorActionListener(activityHelper.OnEditorActionListener(null));

		editTextSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence _constraint, int _start, int _before, int _count) {
				// Each text change filters the adapter; visibility is updated only when the filter
				// reports completion, so it reflects the filtered list.
				multipleSelectAdapter.getFilter().filter(_constraint, new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int _count) {
						toggleViewVisibleItems();
					}
				});
			}

			@Override
			public void beforeTextChanged(CharSequence _s, int _start, int _count, int _after) {
			}

			@Override
			public void afterTextChanged(Editable _s) {
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// With no fixed type, search text that matches the email pattern creates a contact
				// and anything else creates a group.
				if (mixedType == Mixed.TYPE.UNDEFINED) {
					openContactCreateActivity((Constants.EMAIL_PATTERN.matcher(editTextSearch.getText().toString()).matches()) ? Mixed.TYPE.CONTACT : Mixed.TYPE.GROUP);
				} else {
					openContactCreateActivity(mixedType);
				}
			}
		});

		addListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		addListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> _adapter, View _view, int _position, long _id) {
				// switchChecked flips the stored state for this position and returns the new
				// state, which is mirrored onto the checkbox inside the row's right fragment.
				CheckBox checkbox = (CheckBox) _view.findViewById(R.id.right_fragment).findViewById(R.id.checkbox);
				checkbox.setChecked(multipleSelectAdapter.switchChecked(_position));
			}
		});

		// Make adapter to display contactList
		initAdapter();
	}

	/**
	 * Open ContactCreateActivity To Create a contact
	 */
	private void openContactCreateActivity(Mixed.TYPE _mixedType) {
		// The typed search text is passed as "constraint" along with the type; the result returns
		// to onActivityResult under request code 50.
		final Intent intent = new Intent(this, ContactCreateActivity.class);
		intent.putExtra("mixed_type", _mixedType);
		intent.putExtra("constraint", editTextSearch.getText().toString());
		this.startActivityForResult(intent, 50);
	}

	/**
	 * Initialize adapter to display contactList
	 */
	private void initAdapter() {
		// The list is filled before the adapter is created; the adapter keeps this list, and later
		// refreshes clear and refill it in place through getList.
		MixedList mixedList = new MixedList();
		updateContact(mixedList);
		this.multipleSelectAdapter = new MultipleSelectMixedAdapter(AddActivity.this, mixedList);
		// Set the adapter
		this.addListView.setAdapter(multipleSelectAdapter);
	}

	/**
	 * All three views are hidden first, then at most one is shown. With results, only the list
	 * shows. With none, GROUP always offers the add-group button, while CONTACT and UNDEFINED
	 * offer the add-contact button only when the search text matches the email pattern. Otherwise
	 * the no-results text shows, for example for UNDEFINED with "abc" and no matches.
	 */
	private void toggleViewVisibleItems() {
		final MixedList shownList = multipleSelectAdapter.getShownList();
		addListView.setVisibility(View.GONE);
		addButton.setVisibility(View.GONE);
		noResultsTextView.setVisibility(View.GONE);
		if (shownList.isEmpty()) {
			if (mixedType == Mixed.TYPE.GROUP || (mixedType == Mixed.TYPE.CONTACT && Constants.EMAIL_PATTERN.matcher(editTextSearch.getText().toString()).matches())) {
				addButton.setText((mixedType == Mixed.TYPE.GROUP) ? R.string.button_add_group : R.string.button_add_contact);
				addButton.setVisibility(View.VISIBLE);
			} else if (mixedType == Mixed.TYPE.UNDEFINED && Constants.EMAIL_PATTERN.matcher(editTextSearch.getText().toString()).matches()) {
				addButton.setText(R.string.button_add_contact);
				addButton.setVisibility(View.VISIBLE);
			} else {
				noResultsTextView.setVisibility(View.VISIBLE);
			}
		} else {
			addListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Update @mixedList based on @mixedType, removing the Contact/Group already added
	 * 
	 * @param _mixedList
	 */
	private void updateContact(MixedList _mixedList) {
		// Clears the list first so repeated refreshes do not duplicate entries; the kind not
		// selected by mixedType stays null and is passed to appendList as is.
		_mixedList.clear();
		ContactList tmpContactList = null;
		GroupList tmpGroupList = null;
		switch (mixedType) {
		case CONTACT:
			tmpContactList = (ContactList) filterKnownMixed(addressBook.getContactList());
			break;
		case GROUP:
			tmpGroupList = (GroupList) filterKnownMixed(addressBook.getGroupList());
			break;
		default:
			tmpContactList = (ContactList) filterKnownMixed(addressBook.getContactList());
			tmpGroupList = (GroupList) filterKnownMixed(addressBook.getGroupList());
			break;

		}
		_mixedList.appendList(tmpContactList);
		_mixedList.appendList(tmpGroupList);
	}

	/**
	 * Returns a copy of the list without the Contacts/Groups already added
	 * 
	 * @param _list
	 * @return the filtered copy, or the list itself if it cannot be copied
	 */
	private BaseList<? extends BaseModel> filterKnownMixed(final BaseList<? extends BaseModel> _list) {
		// Builds an empty list of the same runtime class through its no-argument constructor,
		// which is why callers can cast the result back to ContactList or GroupList.
		BaseList clone;
		try {
			clone = _list.getClass().newInstance();
			Iterator<? extends BaseModel> iterator = _list.iterator();
			while (iterator.hasNext()) {
				BaseModel item = iterator.next();
				// Contacts are checked against the caller's contactList and groups against
				// groupList; a list of any other class comes back empty.
				if (_list instanceof ContactList) {
					if (!contactList.contains(item))
						clone.add(item);
				} else if (_list instanceof GroupList) {
					if (!groupList.contains(item))
						clone.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If the copy cannot be made, the unfiltered original is returned and already-added
			// items stay visible.
			clone = _list;
		}
		return clone;
	}

	/**
	 * Make GUI working again with filter()
	 */
	private void myNotifyDataSetChanged() {
		// Re-applies the current search text after the data changed, so the shown list and view
		// visibility match the refreshed content.
		multipleSelectAdapter.getFilter().filter(editTextSearch.getText(), new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int _count) {
				toggleViewVisibleItems();
			}
		});
	}

	/**
	 * Terminate activity and set Result in Intent
	 */
	private void validateContacts() {
		// Hides the keyboard, then returns every checked item under "checked" with RESULT_OK and
		// closes.
		activityHelper.hideKeyboard(getWindow().getDecorView());
		// Create Intent and return checked items
		MixedList mixedList = multipleSelectAdapter.getCheckedItems();
		Intent data = new Intent();
		data.putExtra("checked", mixedList);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	/**
	 * Update AddressBook Using Web Service
	 */
	private void getAddressBookTask() {
		// The shared address book runs the online load; both outcomes come back through the
		// callbacks below.
		addressBook.loadOnlineAddressBook(activityHelper.getParentActivity(), new IAsyncCallback<AddressBook>() {
			@Override
			public void success(AddressBook _result) {
				getAddressBookTaskSuccess(_result);
			}

			@Override
			public void error(JSONRPCException _err) {
				getAddressBookTaskError(_err);
			}
		});
	}

	/**
	 * Callback called when getAddressBookTask succeed
	 * 
	 * @param _addressBook
	 *            : Addressbook updated
	 */
	private void getAddressBookTaskSuccess(AddressBook _addressBook) {
		// The callback's argument is not used; the list is rebuilt from the addressBook field
		// instead.
		updateContact(multipleSelectAdapter.getList());
		myNotifyDataSetChanged();
	}

	/**
	 * Callback called when getAddressBookTask fails All Alert Dialogs related to Errors must be created here
	 * 
	 * @param _err
	 */
	private void getAddressBookTaskError(JSONRPCException _err) {
		// Logs, then offers retry (reload) or quit. parseTaskError handles the error first, and
		// the generic alert is shown only when it returns false.
		Log.e(this.toString() + ": getAddressBookTaskError: ", _err.getLocalizedMessage());
		// Define what we should do if user clicks retry
		final ICallback callbackRetry = new ICallback() {
			@Override
			public void call(Object... _params) {
				getAddressBookTask();
			}
		};

		// Define what we should do if user clicks cancel
		final ICallback callbackCancel = new ICallback() {
			@Override
			public void call(Object... _params) {
				activityHelper.hideKeyboard(getCurrentFocus());
				// Quitting reports RESULT_CANCELED with no data, so the caller receives no items.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		};

		// Pass the exception to higher classes to be parsed
		if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_quit), callbackCancel);
		}

	}
}
