/*
 * Shows the shared AddressBook's contacts or its groups, chosen by the "type" intent extra. The
 * list supports search, opening a detail view, creating a new entry and deleting an entry through
 * ContactService. Every refresh path (onResume, address-book reload, deletion) rebuilds the
 * adapter's list in place with updateListView. It then reapplies the search text with
 * myNotifyDataSetChanged, whose filter callback decides whether the list, the no-results text or
 * the add button is shown.
 */
package com.pelsavan.wideovox.ui.activity;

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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavan.wideovox.core.Constants;
import com.belrato.core.IAsyncCallback;
import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.model.AddressBook;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.Group;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;
import com.pelsavan.wideovox.ui.activityGroup.ContactActivityGroup;
import com.pelsavan.wideovox.ui.adapter.DeleteMixedAdapter;
import com.pelsavan.wideovox.webservice.ContactService;

public class ContactListActivity extends BaseAsyncActivity {

	private AddressBook addressBook = null;
	/**
	 * Read once from the intent in onCreate; it decides the title, the search hint, which list is
	 * shown and what the add button creates.
	 */
	private Mixed.TYPE mixedType = null;
	private EditText editTextSearch = null;
	private ListView contactListView = null;
	private DeleteMixedAdapter deleteAdapter = null;
	private TextView noResultsTextView = null;
	private Button addButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		
		addressBook = AddressBook.getInstance();
		mixedType = (Mixed.TYPE) getIntent().getSerializableExtra("type");
		// Any type other than GROUP, including a missing extra, gets the people title.
		activityTitle = (mixedType == Mixed.TYPE.GROUP) ? getString(R.string.title_contact_list_group) : getString(R.string.title_contact_list_people) ;
		
		initUI(savedInstanceState);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.icon_refresh, menu);
		getMenuInflater().inflate(R.menu.icon_add, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_icon_refresh:
				getAddressBookTask();
				break;
			case R.id.menu_icon_add:
				openContactCreateActivity();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A stale address book is reloaded, and the success callback refreshes the list. Otherwise
		// the cached data is copied into the adapter again, so changes made on other screens show
		// up.
		if (!addressBook.isLoading() && !addressBook.isUpToDate())
			getAddressBookTask();
		else {
			updateListView(deleteAdapter.getList());
			myNotifyDataSetChanged();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		addressBook.onPause();
	}
	
	private void initUI(Bundle savedInstanceState) {
		// View
		editTextSearch = (EditText) findViewById(R.id.editText_search);
		contactListView = (ListView) findViewById(R.id.listView_contact_list_X);
		noResultsTextView = (TextView) findViewById(R.id.textView_no_results);
		addButton = (Button) findViewById(R.id.button_add);
		if (mixedType == Mixed.TYPE.GROUP)
			editTextSearch.setHint(R.string.editText_hint_search_group);
		else editTextSearch.setHint(R.string.editText_hint_search_contact);
		editTextSearch.setOnEditorActionListener(activityHelper.OnEditorActionListener(null));
		editTextSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				deleteAdapter.getFilter().filter(text, new Filter.FilterListener() {
					public void onFilterComplete(int count) {
						toggleViewVisibleItems();
					}
				});
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable editable) {}
		});
		
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openContactCreateActivity();
			}
		});
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					Intent newIntent = new Intent(ContactListActivity.this, ContactDetailActivity.class);
					newIntent.putExtra("mixed", deleteAdapter.getItem(position));
					// The detail screen opens inside ContactActivityGroup under the id
					// "ContactDetail" instead of through startActivity.
					ContactActivityGroup.getInstance().startChildActivity("ContactDetail", newIntent);
			  }
		});
		
		// Data
		initAdapter();
	}
	
	//---------- Adapter
	
	private void initAdapter() {
		MixedList mixedList = new MixedList();
		// The list is filled before the adapter is built, so the first display already holds the
		// cached entries.
		updateListView(mixedList);
		deleteAdapter = new DeleteMixedAdapter(this, mixedList, new ICallback() {
			public void call(Object... objects) {
				// The adapter passes the Mixed to delete as the first callback argument.
				deleteMixedTask((Mixed) objects[0]);
			}
		});
		contactListView.setAdapter(deleteAdapter);
	}
	
	//---------- Event
	
	private void openContactCreateActivity() {
		Intent newIntent = new Intent(this, ContactCreateActivity.class);
		newIntent.putExtra("mixed_type", mixedType);
		// Unlike the import screen, the search text is passed as a String.
		newIntent.putExtra("constraint", editTextSearch.getText().toString());
		startActivity(newIntent);	
	}
	
	private void updateListView(MixedList mixedList) {
		// Clears the list and refills it in place, so the adapter, which holds this same list,
		// sees the new entries. Only CONTACT shows contacts; any other value, null included, shows
		// groups.
		mixedList.clear();
		if (mixedType == Mixed.TYPE.CONTACT)
			mixedList.appendList(addressBook.getContactList());
		else mixedList.appendList(addressBook.getGroupList());
	}
	
	private void myNotifyDataSetChanged() {
		// The visibility update runs in the filter callback, because filtering finishes
		// asynchronously.
		deleteAdapter.getFilter().filter(editTextSearch.getText(), new Filter.FilterListener() {
			public void onFilterComplete(int count) {
				toggleViewVisibleItems();
			}
		});
	}
	
	private void toggleViewVisibleItems() {
		MixedList adapterList = deleteAdapter.getShownList();
		contactListView.setVisibility(View.GONE);
		noResultsTextView.setVisibility(View.GONE);
		addButton.setVisibility(View.GONE);
		if (adapterList.isEmpty())
			if (mixedType == Mixed.TYPE.GROUP || (mixedType == Mixed.TYPE.CONTACT && Constants.EMAIL_PATTERN.matcher(editTextSearch.getText()).matches())) {
				addButton.setText((mixedType == Mixed.TYPE.GROUP)
						? R.string.button_add_group
						: R.string.button_add_contact
				);
				addButton.setVisibility(View.VISIBLE);
			} else noResultsTextView.setVisibility(View.VISIBLE);
		else contactListView.setVisibility(View.VISIBLE);
	}
	
	//---------- Task Delete
	
	public void deleteMixedTask(final Mixed _mixed) {
		// A delete is refused while another task is loading.
		if (isLoading())
			Toast.makeText(activityHelper.getActivity(), R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT).show();
		else {
			task = new CallbackAsyncTask<Mixed, Void, Mixed>(activityHelper.getParentActivity(), new IWebServiceCallback<Mixed, Mixed>() {
				public Mixed run(Mixed ... _mixed) throws JSONRPCException {
					// Runs in the background and calls deleteContact or deleteGroup by the item's
					// type. The returned value is wrapped in a new Mixed, whose type
					// deleteTaskSuccess then reads.
					return (_mixed[0].getType() == Mixed.TYPE.CONTACT)
							? new Mixed(ContactService.getInstance().deleteContact((((Contact) _mixed[0].get()).getId())))
							: new Mixed(ContactService.getInstance().deleteGroup((((Group) _mixed[0].get()).getId())));
				}
				public void success(Mixed _deletedMixed) {
					deleteTaskSuccess(_deletedMixed);
				}
				public void error(JSONRPCException _err) {
					deleteMixedTaskError(_err, _mixed);
				}
			}, true, false);
			((CallbackAsyncTask<Mixed, Void, Mixed>) task).execute(_mixed);
		}
	}
	
	private void deleteTaskSuccess(Mixed _deletedMixed) {
		// The deleted item is also removed from the cached list before invalidation, so the
		// rebuilt list no longer shows it.
		if (_deletedMixed.getType() == Mixed.TYPE.CONTACT)
			addressBook.getContactList().remove(_deletedMixed.get());
		else addressBook.getGroupList().remove(_deletedMixed.get());
		AddressBook.getInstance().invalidate();
		updateListView(deleteAdapter.getList());
		myNotifyDataSetChanged();
	}
	
	private void deleteMixedTaskError(JSONRPCException _err, final Mixed _mixed) {
		Log.e(toString() + ": deleteMixedTaskError: ", _err.getLocalizedMessage());
		ICallback callbackRetry = new ICallback() {
			public void call(Object... objects) { deleteMixedTask(_mixed); }
		};
		// Retry resends the same item. The cancel action is null here, while the address-book
		// error path passes one that finishes the activity.
		if (super.parseTaskError(_err, callbackRetry, null)) return;
		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_cancel), null);
	}
	
	//---------- Task Get AddressBook
	
	private void getAddressBookTask() {
		addressBook.loadOnlineAddressBook(activityHelper.getParentActivity(), new IAsyncCallback<AddressBook>() {
			public void success(AddressBook _result) { getAddressBookTaskSuccess(_result); }
			public void error(JSONRPCException _err) { getAddressBookTaskError(_err); }
		});
	}
	
	private void getAddressBookTaskSuccess(AddressBook _result) {
		// Rebuilds from the freshly loaded address book and reapplies the current search.
		updateListView(deleteAdapter.getList());
		myNotifyDataSetChanged();
	}
	
	private void getAddressBookTaskError(JSONRPCException _err) {
		Log.e(toString() + ": getAddressBookTaskError: ", _err.getLocalizedMessage());
		ICallback callbackRetry = new ICallback() {
			public void call(Object... objects) { getAddressBookTask(); }
		};
		ICallback callbackQuit = new ICallback() {
			public void call(Object... objects) { finish(); }
		};
		// parseTaskError gets the first chance to handle the error. If it does not, the user can
		// retry the load or quit the screen.
		if (super.parseTaskError(_err, callbackRetry, callbackQuit)) return;
		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_quit), callbackQuit);
	}
	
}
