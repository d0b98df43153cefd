/*
 * Lets the user pick phone contacts that are not yet in the shared AddressBook and import them
 * through ContactService. onResume either reloads the online address book or, if no phone-contact
 * load is running, reloads the phone contacts. The address-book success callback also starts the
 * phone-contact load, so phone contacts are always loaded after the address book. When the load
 * finishes, phoneContactListLoaded removes contacts already in the address book, fills the adapter
 * and reapplies the search filter. The save menu sends the checked contacts; success invalidates
 * the address book and closes the screen.
 */
package com.pelsavan.wideovox.ui.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.pelsavan.wideovox.model.ContactList;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;
import com.pelsavan.wideovox.ui.adapter.MultipleSelectMixedAdapter;
import com.pelsavan.wideovox.webservice.ContactService;

/**
 * Extends BaseAsyncActivity, which supplies the task, activityTitle, isLoading and activityHelper
 * used below.
 */
public class ContactImportActivity extends BaseAsyncActivity {
	
	private static final String TAG = "ContactImportActivity";
	
	private AddressBook addressBook = null;
	/**
	 * Its backing list starts empty and is refilled in place by updateContact and
	 * phoneContactListLoaded.
	 */
	private MultipleSelectMixedAdapter multipleSelectAdapter = null;
	private EditText editTextSearch = null;
	private ListView addListView = null;
	private Button addButton = null;
	private TextView noResultsTextView = null;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// initUI must run before onResume, because onResume reads multipleSelectAdapter, which
		// initAdapter creates.
		setContentView(R.layout.activity_add);
		
		addressBook = AddressBook.getInstance();
		activityTitle = getString(R.string.title_contact_import);
		
		initUI(_savedInstanceState);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		// The menu is cleared before inflating so that repeated preparation does not stack
		// duplicate refresh, check-all and save icons.
		_menu.clear();
		getMenuInflater().inflate(R.menu.icon_refresh, _menu);
		getMenuInflater().inflate(R.menu.icon_check_all, _menu);
		getMenuInflater().inflate(R.menu.icon_save, _menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem _item) {
		boolean success = true;
		switch (_item.getItemId()) {
			case R.id.menu_icon_refresh:
				getAddressBookTask();
				break;
			case R.id.menu_icon_check_all:
				multipleSelectAdapter.checkAll(true);
				break;
			case R.id.menu_icon_save:
				// Only the items the adapter marks as checked are sent; an empty selection still
				// starts the import call.
				ContactList checkedContactList = new ContactList(multipleSelectAdapter.getCheckedItems());
				importContactTask(checkedContactList);
				break;
			default:
				success = super.onOptionsItemSelected(_item);
		}
		return success;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A stale address book is reloaded first, and its success callback then loads phone
		// contacts. Otherwise the phone contacts are reloaded, unless a load task is still
		// running.
		if (!addressBook.isLoading() && !addressBook.isUpToDate())
			getAddressBookTask();
		else if (taskContacts == null || taskContacts.getStatus() == AsyncTask.Status.FINISHED)
			updateContact(multipleSelectAdapter.getList());
	}
	
	protected void onPause() {
		super.onPause();
		addressBook.onPause();
		// Cancelling an unfinished load fires onCancelled, which dismisses its progress dialog.
		// Setting taskContacts to null lets the next onResume start a fresh load.
		if (taskContacts != null && taskContacts.getStatus() != AsyncTask.Status.FINISHED) {
			taskContacts.cancel(true);
			taskContacts = null;
		}
	}
	
	private void initUI(Bundle _savedInstanceState) {
		// View
		editTextSearch = (EditText) findViewById(R.id.editText_search);
		addListView = (ListView) findViewById(R.id.listView_add);
		addButton = (Button) findViewById(R.id.button_add);
		noResultsTextView = (TextView) findViewById(R.id.textView_no_results);
		
		editTextSearch.setOnEditorActionListener(activityHelper.OnEditorActionListener(null));
		editTextSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence _text, int _start, int _before, int _count) {
				// Filtering runs asynchronously, so the visibility update waits for
				// onFilterComplete instead of reading the shown list straight away.
				multipleSelectAdapter.getFilter().filter(_text, new Filter.FilterListener() {
					public void onFilterComplete(int _count) {
						toggleViewVisibleItems();
					}
				});
			}
			public void beforeTextChanged(CharSequence _text, int _start, int _count, int _after) {}
			public void afterTextChanged(Editable _editable) {}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openContactCreateActivity();
			}
		});
		
		addListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		addListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> _adapter, View _view, int _position, long _id){
				// switchChecked flips the adapter's state for this position and returns the new
				// value, which is copied onto the row's checkbox so the view matches the adapter.
				CheckBox checkbox = (CheckBox)_view.findViewById(R.id.right_fragment).findViewById(R.id.checkbox);
				checkbox.setChecked(multipleSelectAdapter.switchChecked(_position));
			}
		});
		
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openContactCreateActivity();
			}
		});
		
		// Data
		initAdapter();
	}
	
	/**
	 * Hides all three views, then shows exactly one. If the filtered list has entries, the list is
	 * shown. If it is empty and the whole search text matches EMAIL_PATTERN, the add-contact
	 * button is shown. Otherwise the no-results text is shown.
	 */
	private void toggleViewVisibleItems() {
		MixedList shownAddressBookList = multipleSelectAdapter.getShownList();
		addListView.setVisibility(View.GONE);
		noResultsTextView.setVisibility(View.GONE);
		addButton.setVisibility(View.GONE);
		if (shownAddressBookList.isEmpty())
			if (Constants.EMAIL_PATTERN.matcher(editTextSearch.getText()).matches()) {
				addButton.setText(R.string.button_add_contact);
				addButton.setVisibility(View.VISIBLE);
			} else noResultsTextView.setVisibility(View.VISIBLE);
		else addListView.setVisibility(View.VISIBLE);
	}
	
	//---------- Activity Opening
	
	private void openContactCreateActivity() {
		Intent newIntent = new Intent(this, ContactCreateActivity.class);
		newIntent.putExtra("mixed_type", Mixed.TYPE.CONTACT);
		// The current search text goes to the create screen as "constraint", with the type fixed
		// to CONTACT.
		newIntent.putExtra("constraint", editTextSearch.getText());
		startActivity(newIntent);
	}
	
	//---------- Adapter
	
	private void initAdapter() {
		MixedList phoneContactList = new MixedList();
		multipleSelectAdapter = new MultipleSelectMixedAdapter(this, phoneContactList);
		addListView.setAdapter(multipleSelectAdapter);
	}
	
	private getContactsListTask taskContacts = null;
	
	private void updateContact(MixedList _contactContactList) {
		// The adapter's list is cleared first, so the old rows are gone while the new load runs.
		_contactContactList.clear();
		getImportableContact();
	}
	
	/**
	 * Shows a progress dialog on the UI thread, builds a ContactList from the ContentResolver in
	 * the background, then hands the result back to the activity on the UI thread.
	 */
	private class getContactsListTask extends AsyncTask<ContentResolver, Void, ContactList> {
		
		private ProgressDialog progressDialog;
		private Context context;
		
		public getContactsListTask(Context _context) {
			this.context = _context;
		}
		
		@Override
		protected void onPreExecute() {
			Log.d(ContactImportActivity.TAG, "getContactsListTask::onPreExecute");
			this.progressDialog = ProgressDialog.show(this.context, this.context.getString(R.string.title_loading), this.context.getString(R.string.text_loading));
		}
		
		@Override
		protected ContactList doInBackground(ContentResolver... args) {
			return new ContactList(args[0]);
		}
		
		@Override
		protected void onPostExecute(ContactList result) {
			this.progressDialog.dismiss();
			phoneContactListLoaded(result);
		}
		
		@Override
		protected void onCancelled () {
			super.onCancelled();
			// The null check covers cancellation before onPreExecute has created the dialog.
			if (this.progressDialog != null)
				this.progressDialog.dismiss();
		}
	}
	

	private void getImportableContact() {
		// The dialog context is the parent activity from activityHelper, not this activity.
		taskContacts = new getContactsListTask(activityHelper.getParentActivity());
		taskContacts.execute(getContentResolver());
	}
	
	private void phoneContactListLoaded(ContactList contacts) {
		// Clearing the reference marks the load as done, so onResume's check will start a new one.
		taskContacts = null;
		// Removes every contact already in the address book, so only contacts not yet imported can
		// be selected.
		contacts.removeAll(addressBook.getContactList());
		multipleSelectAdapter.getList().updateList(contacts);
		myNotifyDataSetChanged();
	}
	
	private void myNotifyDataSetChanged() {
		multipleSelectAdapter.notifyDataSetChanged();
		// Reapplies the current search text, so the refreshed list stays filtered the same way.
		multipleSelectAdapter.getFilter().filter(editTextSearch.getText());
	}
	
	//---------- Webservice
	
	private void importContactTask(final ContactList _phoneContacts) {
		// Only one web-service task may run at a time; a second request is refused with a toast.
		if (isLoading()) {
			activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}
		
		task = new CallbackAsyncTask<ContactList, Void, Boolean>(activityHelper.getParentActivity(), new IWebServiceCallback<ContactList, Boolean>() {
			public Boolean run(ContactList... _phoneContacts) throws JSONRPCException {
				// Runs on the background thread and sends the selected contacts, with the screen
				// title, to the import call.
				return ContactService.getInstance().importAddressBook(_phoneContacts[0], activityTitle);
			}
			public void success(Boolean _success) { importContactTaskSuccess(_success); }
			public void error(JSONRPCException _err) { importContactTaskError(_err, _phoneContacts); }
		}, true, false);
		((CallbackAsyncTask<ContactList, Void, Boolean>)task).execute(_phoneContacts);
	}
	
	private void importContactTaskSuccess(Boolean _success) {
		// Invalidating the shared address book makes other screens reload it and see the new
		// contacts.
		AddressBook.getInstance().invalidate();
		finish();
	}
	
	private void importContactTaskError(JSONRPCException _err, final ContactList _phoneContacts) {
		Log.e(toString() + ": importContactTaskError: ", _err.getLocalizedMessage());
		ICallback callbackRetry = new ICallback() {
			public void call(Object... objects) { importContactTask(_phoneContacts); }
		};
		ICallback callbackCancel = new ICallback() {
			public void call(Object... objects) { finish(); }
		};
		// parseTaskError may handle the error itself, using the same retry and cancel actions.
		// Only when it returns false is the generic retry/quit alert shown. Retry resends the same
		// contact list.
		if (super.parseTaskError(_err, callbackRetry, callbackCancel)) return;
		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_quit), callbackCancel);
	}

	private void getAddressBookTask() {
		// Refuses to start a second address-book load while one is in progress.
		if (addressBook.isLoading()) {
			activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
			return;
		}

		addressBook.loadOnlineAddressBook(activityHelper.getParentActivity(), new IAsyncCallback<AddressBook>() {
			public void success(AddressBook _addressBook) { getAddressBookTaskSuccess(_addressBook); }
			public void error(JSONRPCException _err) { getAddressBookTaskError(_err); }
		});
	}

	private void getAddressBookTaskSuccess(AddressBook _addressBook) {
		// Phone contacts are loaded only now, so the subtraction in phoneContactListLoaded uses
		// the freshly loaded address book.
		getImportableContact();
	}
	
	private void getAddressBookTaskError(JSONRPCException _err) {
		Log.e(toString() + ": getAddressBookTaskError: ", _err.getLocalizedMessage());
		ICallback callbackRetry = new ICallback() {
			public void call(Object... objects) { getAddressBookTask(); }
		};
		ICallback callbackCancel = new ICallback() {
			public void call(Object... objects) { finish(); }
		};
		if (super.parseTaskError(_err, callbackRetry, callbackCancel)) return;
		activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_quit), callbackCancel);
	}
	
}
