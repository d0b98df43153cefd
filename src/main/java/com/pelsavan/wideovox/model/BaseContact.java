/*
 * Models a recipient with id, email and first and last names. A contact can be built empty, copied
 * from another contact, made from names and email, or read from a JSON object, and toWebservice
 * writes it back to JSON. Identity is the email address. startsWith offers case-insensitive prefix
 * matching, and getName builds a display name.
 */
package com.pelsavan.wideovox.model;

import android.text.TextUtils;

import com.belrato.core.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseContact extends BaseModel {
	/**
	 * ID used for Serialization purpose.
	 */
	private static final long	serialVersionUID	= 5641355505871546870L;

	protected	String		id_recipient		= null;
	protected	String		email				= null;
	protected	String		firstname			= null;
	protected	String		lastname			= null;

	// Methods
	public BaseContact() {
		super();
	}

	public BaseContact(BaseContact _contact) {
		super();
		this.id_recipient = _contact.id_recipient;
		this.email = _contact.email;
		this.firstname = _contact.firstname;
		this.lastname = _contact.lastname;
	}
	
	/**
	 * Leaves id_recipient null, so getId returns null for contacts built this way.
	 */
	public BaseContact(String _firstname, String _lastname, String _email) {
		this.email = _email;
		this.firstname = _firstname;
		this.lastname = _lastname;
	}

	public BaseContact(JSONObject _json) {
		super(_json);
		// A JSON null or a missing key stays null here instead of becoming text through optString.
		this.id_recipient = _json.isNull("id_recipient") ? null : _json.optString("id_recipient");
		this.email = _json.isNull("email") ? null : _json.optString("email");
		this.firstname = _json.isNull("firstname") ? null : _json.optString("firstname");
		this.lastname = !_json.isNull("lastname") ? _json.optString("lastname") : null;
	}
	
	public JSONObject toWebservice() throws JSONException {
		JSONObject JSON = new JSONObject();
		
		JSON.put("id_recipient", this.id_recipient);
		JSON.put("email", this.email);
		JSON.put("firstname", this.firstname);
		JSON.put("lastname", this.lastname);
		
		return JSON;
	}

	@Override
	public boolean equals(Object obj) {
		// Two contacts are equal only when they are the same object or share a non-null email,
		// compared case-sensitively. Names and ids are ignored.
		return obj != null && obj instanceof BaseContact ? (obj == this ? true : this.email != null && this.email.equals(((BaseContact) obj).email)) : false;
	}

	public boolean startsWith(String _constraint) {
		// Matches when the constraint, ignoring case, begins the email, first name or last name;
		// "jo" matches first name "John". Empty fields are skipped.
		return (!TextUtils.isEmpty(this.email) && this.email.toLowerCase().startsWith(_constraint.toLowerCase())) ||
				(!TextUtils.isEmpty(this.firstname) && this.firstname.toLowerCase().startsWith(_constraint.toLowerCase())) ||
				(!TextUtils.isEmpty(this.lastname) && this.lastname.toLowerCase().startsWith(_constraint.toLowerCase()));
	}
	// Setters and Getters
	public String getId() {
		return this.id_recipient;
	}
	
	public String getEmail() {
		return this.email;
	}

	public void setEmail(String _email) {
		this.email = _email;
	}

	public String getFirstName() {
		return this.firstname;
	}
	
	public void setFirstName(String _firstName) {
		this.firstname = _firstName;
	}
	
	public String getLastName() {
		return this.lastname;
	}
	
	public void setLastName(String _lastName) {
		this.lastname = _lastName;
	}
	
	/**
	 * Joins the non-empty names with a space and trims, so a last name "Doe" alone gives "Doe"
	 * rather than " Doe". With neither name the result is empty.
	 */
	public String getName() {
		String name = "";
		if (!TextUtils.isEmpty(this.firstname)) {
			name = this.firstname;
		}
		if (!TextUtils.isEmpty(this.lastname)) {
			name += " " + this.lastname;
		}
		return name.trim();
	}
}
