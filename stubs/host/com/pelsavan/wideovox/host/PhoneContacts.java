// Stands in for the phone's contacts: the provider behind ContactsContract (authority com.android.contacts), holding
// the contacts a test puts in. It answers the queries of ContactList(ContentResolver): contacts, raw contacts and
// data rows (names and emails).
package com.pelsavan.wideovox.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneContacts extends ContentProvider {
	/** Clause "column IN ('a', 'b')" of a selection */
	private static final Pattern IN = Pattern.compile("(\\w+) IN ?\\(([^)]*)\\)");
	/** Clause "column = value" of a selection */
	private static final Pattern EQUALS = Pattern.compile("(\\w+) ?= ?(\\w+)");

	/** Rows of the tables contacts, raw_contacts and data: column name to value */
	private final ArrayList<HashMap<String, String>> contacts = new ArrayList<HashMap<String, String>>();
	private final ArrayList<HashMap<String, String>> rawContacts = new ArrayList<HashMap<String, String>>();
	private final ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	private int lastId = 0;

	/**
	 * Registers a new, empty, phone contacts provider for the current test and returns it
	 */
	public static PhoneContacts install() {
		return Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY).get();
	}

	/**
	 * Adds a visible contact with its name and its email addresses (none, one or more)
	 */
	public synchronized void add(String _displayName, String _givenName, String _familyName, String... _emails) {
		String id = String.valueOf(++lastId);

		contacts.add(row(Contacts._ID, id, Contacts.IN_VISIBLE_GROUP, "1"));
		rawContacts.add(row(RawContacts._ID, id, RawContacts.CONTACT_ID, id, RawContacts.DELETED, "0"));
		data.add(row(Data.RAW_CONTACT_ID, id, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE,
				StructuredName.DISPLAY_NAME, _displayName, StructuredName.GIVEN_NAME, _givenName,
				StructuredName.FAMILY_NAME, _familyName));
		for (String email : _emails) {
			data.add(row(Data.RAW_CONTACT_ID, id, Data.MIMETYPE, Email.CONTENT_ITEM_TYPE,
					Email.ADDRESS, email, Email.TYPE, String.valueOf(Email.TYPE_HOME)));
		}
	}

	/**
	 * Removes every contact
	 */
	public synchronized void clear() {
		contacts.clear();
		rawContacts.clear();
		data.clear();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Unlike the real contacts provider, sort order and selection arguments are ignored and only
	 * IN and = clauses are checked; other clauses match every row.
	 */
	@Override
	public synchronized Cursor query(Uri _uri, String[] _projection, String _selection, String[] _selectionArgs,
			String _sortOrder) {
		String table = _uri.getPathSegments().get(0);
		ArrayList<HashMap<String, String>> rows = "contacts".equals(table) ? contacts
				: "raw_contacts".equals(table) ? rawContacts : "data".equals(table) ? data : null;
		if (rows == null) {
			throw new IllegalArgumentException("Unknown URI " + _uri);
		}

		MatrixCursor cursor = new MatrixCursor(_projection);
		for (HashMap<String, String> row : rows) {
			if (matches(row, _selection)) {
				Object[] values = new Object[_projection.length];
				for (int i = 0; i < _projection.length; i++) {
					values[i] = row.get(_projection[i]);
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri _uri) {
		// The real provider gives each URI's MIME type; this stub gives null.
		return null;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _values) {
		// The real provider also writes contacts; this stub only answers queries.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri _uri, String _selection, String[] _selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri _uri, ContentValues _values, String _selection, String[] _selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/** A row from pairs of column name and value */
	private static HashMap<String, String> row(String... _pairs) {
		HashMap<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < _pairs.length; i += 2) {
			row.put(_pairs[i], _pairs[i + 1]);
		}
		return row;
	}

	/** Whether the row meets every "column IN (...)" and "column = value" clause of the selection */
	private static boolean matches(HashMap<String, String> _row, String _selection) {
		if (_selection == null) {
			return true;
		}

		Matcher in = IN.matcher(_selection);
		while (in.find()) {
			String[] values = in.group(2).replace("'", "").trim().split(" *, *");
			if (!Arrays.asList(values).contains(_row.get(in.group(1)))) {
				return false;
			}
		}

		Matcher equals = EQUALS.matcher(_selection);
		while (equals.find()) {
			if (!equals.group(2).equals(_row.get(equals.group(1)))) {
				return false;
			}
		}
		return true;
	}
}
