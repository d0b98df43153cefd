/*
 * Extends BaseContact with a display name, a job and the ids of the groups the contact belongs to.
 * In the JSON form, the base fields sit under a "recipient" object, while "name" is at the top
 * level. Contacts sort case-insensitively by display name, falling back to email, and they hash on
 * email to match BaseContact.equals.
 */
package com.pelsavan.wideovox.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contact extends BaseContact implements Comparable<Contact> {
	/**
	 * ID used for Serialization purpose.
	 */
	private static final long			serialVersionUID		= 2874561202896858678L;

	private String						name					= null;
	private String						job						= null;
	private ArrayList<String>			id_recipient_groups		= new ArrayList<String>();
	
	public Contact() {
		super();
	}
	
	public Contact(Contact _contact) {
		// The group id list is shared with the source contact, not copied.
		super(_contact);
		this.name = _contact.name;
		this.job = _contact.job;
		this.id_recipient_groups = _contact.id_recipient_groups;
	}

	public Contact(String firstname, String lastname, String email) {
		super(firstname, lastname, email);
		// Builds the name from whichever parts are non-null: ("Ann", null) gives "Ann", and both
		// null gives an empty name.
		if (firstname != null && lastname != null) {
			this.name = firstname + " " + lastname;
		} else if (firstname != null) {
			this.name = firstname;
		} else if (lastname != null) {
			this.name = lastname;
		} else {
			this.name = "";
		}
	}

	public Contact(JSONObject json) {
		// Without a "recipient" object, the base fields are read from an empty object and all stay
		// null.
		super(json.has("recipient") ? json.optJSONObject("recipient") : new JSONObject());

		this.name = json.isNull("name") ? null : json.optString("name").trim();
		JSONObject jsonContact = json.optJSONObject("recipient");
		if (jsonContact != null) {
			this.job = jsonContact.isNull("job") ? null : jsonContact.optString("job");
			JSONArray jsonGroupIds = jsonContact.optJSONArray("id_recipient_groups");
			if (jsonGroupIds != null) {
				// Read backwards, so ids [1, 2, 3] are stored as 3, 2, 1, each kept as its string
				// form.
				for (int i = jsonGroupIds.length() - 1; i >= 0; i--) {
					this.id_recipient_groups.add(jsonGroupIds.opt(i).toString());
				}
			}
		}
	}
	
	@Override
	public JSONObject toWebservice() {
		JSONObject JSON = null;
		
		try {
			JSON = super.toWebservice();
			JSON.put("job", this.job);
		} catch (JSONException _err) {
			Log.e("Contact.toWebservice(): ", "Failed to generate the JSON for web-service call. " + _err.getLocalizedMessage());
			// Returns null when building the JSON fails, so callers must check the result.
			JSON = null;
		}
		
		return JSON;
	}

	@Override
	public int compareTo(Contact _v2) {
		return getCompareString().compareToIgnoreCase(_v2.getCompareString());
	}

	public int compareTo(Group _v2) {
		return getCompareString().compareToIgnoreCase(_v2.getName());
	}

	@Override
	public int hashCode() {
		// A negated email hash, consistent with equals: equal emails give equal hashes, and
		// contacts without an email hash to 0.
		return this.email != null ? -this.email.hashCode() : 0;
	}

	@Override
	public boolean startsWith(String _constraint) {
		return super.startsWith(_constraint);
	}

	@Override
	public final String getName() {
		return TextUtils.isEmpty(this.name) ? super.getName() : this.name;
	}

	public final void setName(String _name) {
		this.name = _name;
	}
	
	public final String getJob() {
		return this.job;
	}
	
	public final void setJob(String _job) {
		this.job = _job;
	}

	public final void setGroupIds(ArrayList<String> _groupIds) {
		this.id_recipient_groups = _groupIds;
	}

	public final ArrayList<String> getGroupIds() {
		return this.id_recipient_groups;
	}
	
	/**
	 * Uses the display name, or a space followed by the email when the name is empty. The leading
	 * space sorts such contacts before names that start with a letter or digit.
	 */
	protected final String getCompareString() {
		String name = getName();
		if (TextUtils.isEmpty(name)) {
			name = " " + this.email;
		}
		return name;
	}
}
