/*
 * Keeps contacts and groups in one shared instance. The lists are filled either from a JSON array
 * or by adopting the lists of an AddressBook fetched through AddressBookService in a
 * CallbackAsyncTask. The task field doubles as the loading flag: isLoading stops
 * loadOnlineAddressBook from starting a second fetch, and onPause cancels the fetch and drops it.
 * The updated timestamp records the last fill; isUpToDate treats it as fresh for 24 hours, and
 * invalidate resets it to the epoch to force a reload.
 */
package com.pelsavan.wideovox.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.belrato.core.BaseModel;
import com.belrato.core.IAsyncCallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.webservice.AddressBookService;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressBook extends BaseModel {
	/**
	 * ID used for Serialization purpose.
	 */
	private static final long					serialVersionUID				= 1546315873435600403L;

	// Singleton
	private static AddressBook							instance						= null;
	public static final AddressBook getInstance() {
		if (AddressBook.instance == null) {
			instance = new AddressBook();
		}
		return instance;
	}

	// Attributes
	private ContactList							contactList						= new ContactList();
	private GroupList							groupList						= new GroupList();

	// Update attributes
	private Date								updated							= new Date(0);

	// AsyncTasks
	private CallbackAsyncTask<Void, Void, AddressBook>	retrieveAddressBookTask			= null;

	// Methods
	public AddressBook() {
		super();
	}

	public AddressBook(JSONArray json) {
		super(json);
		updateAddressBook(json);
	}

	/**
	 * True while a task exists and its status is not FINISHED. With no task, or after onPause
	 * clears it, it is false.
	 */
	public Boolean isLoading() {
		return retrieveAddressBookTask != null? (retrieveAddressBookTask.getStatus() != AsyncTask.Status.FINISHED) : false;
	}

	/**
	 * Rebuilds both lists from scratch. Entries with a "recipient_group" key become Groups, other
	 * objects become Contacts, and non-object entries are skipped. The loop runs backwards, so [a,
	 * b, c] is stored as c, b, a. A null array leaves the lists and the timestamp untouched.
	 */
	public void updateAddressBook(JSONArray _json) {
		if (_json != null) {
			this.contactList.clear();
			this.groupList.clear();

			for (int i = _json.length() - 1; i >= 0; i--) {
				JSONObject jsonNode = _json.optJSONObject(i);
				if (jsonNode != null) {
					if (jsonNode.has("recipient_group")) {
						this.groupList.add(new Group(jsonNode));
					} else {
						this.contactList.add(new Contact(jsonNode));
					}
				}
			}
			this.updated = new Date();
		}
	}
	
	/**
	 * Takes over the other book's list objects rather than copying them, so later changes to
	 * either book show in both.
	 */
	public void updateAddressBook(AddressBook _addressBook) {
		if (_addressBook != null) {
			this.contactList = _addressBook.contactList;
			this.groupList = _addressBook.groupList;
			this.updated = new Date();
		}
	}
	
	/**
	 * Empties both lists but keeps the timestamp, so isUpToDate can still report true afterwards.
	 */
	public void clear() {
		this.contactList.clear();
		this.groupList.clear();
	}

	public void loadOnlineAddressBook(Context _context, final IAsyncCallback<AddressBook> _callback) {
		// A call made while a fetch is running is dropped, and its callback is never invoked.
		if (!isLoading()) {
			retrieveAddressBookTask = new CallbackAsyncTask<Void, Void, AddressBook>(_context,
					new IWebServiceCallback<Void, AddressBook>() {
						public AddressBook run(Void... params) throws JSONRPCException {
							return AddressBookService.getInstance().getAddressBook();
						}

						public void success(AddressBook _addressBook) {
							retrieveAddressBookTaskSuccess(_addressBook, _callback);
						}

						public void error(JSONRPCException _err) {
							retrieveAddressBookTaskError(_err, _callback);
						}

					}, Boolean.TRUE, Boolean.FALSE);
			retrieveAddressBookTask.execute();
		}
	}

	public void loadOnlineAddressBook(Context _context) {
		loadOnlineAddressBook(_context, new IAsyncCallback<AddressBook>() {
			public void success(AddressBook _result) {
				Log.d("AddressBook: loadOnlineAddressBook: defaultSuccessCallback: ", contactList.size()
						+ " new contact; " + groupList.size() + " new group.");
			}

			public void error(JSONRPCException _err) {
				Log.e("AddressBook: loadOnlineAddressBook: defaultErrorCallback: ", _err.getLocalizedMessage());
			}
		});
	}

	/**
	 * The fetched lists are merged into this instance, and the callback receives this instance,
	 * not the fetched one.
	 */
	private void retrieveAddressBookTaskSuccess(AddressBook _addressBook, IAsyncCallback<AddressBook> _callback) {
		updateAddressBook(_addressBook);
		_callback.success(this);
	}

	private void retrieveAddressBookTaskError(JSONRPCException _err, IAsyncCallback<AddressBook> _callback) {
		_callback.error(_err);
	}
	
	/**
	 * Returns true only when a fetch was in progress and has been cancelled and cleared. Otherwise
	 * it changes nothing.
	 */
	public boolean onPause() {
		boolean status = false;
		if (isLoading()) {
			if (retrieveAddressBookTask.getStatus() != AsyncTask.Status.FINISHED) {
				retrieveAddressBookTask.cancel(true);
			}
			retrieveAddressBookTask = null;
			status = true;
		}
		return status;
	}
	
	public boolean isUpToDate() {
		Date outOfDateAt = new Date();
		// 86400000 ms is 24 hours. A book filled 23 hours ago is still up to date. One stamped at
		// the epoch, as after construction or invalidate, is not.
		outOfDateAt.setTime(outOfDateAt.getTime() - 86400000); // 24 hours ago
		
		return !updated.before(outOfDateAt);
	}
	
	public void invalidate() {
		this.updated = new Date(0);
	}
	
	public ContactList getContactList() {
		return contactList;
	}
	
	public GroupList getGroupList() {
		return groupList;
	}
}
