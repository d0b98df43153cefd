/*
 * Models a customer record with id, email and names, read from JSON and written back by
 * toWebservice under the same four keys.
 */
package com.pelsavan.wideovox.model;

import com.belrato.core.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseCustomer extends BaseModel {
	/**
	 * ID used for Serialization purpose.
	 */
	private static final long	serialVersionUID	= -654525895578562156L;

	protected String			id_customer			= null;
	protected String			email				= null;
	protected String			firstname			= null;
	protected String			lastname			= null;

	public BaseCustomer() {
		super();
	}

	public BaseCustomer(JSONObject json) {
		super(json);

		// optString turns missing keys into empty strings, so these fields are null only when the
		// no-argument constructor was used.
		this.id_customer = json.optString("id_customer");
		this.email = json.optString("email");
		this.firstname = json.optString("firstname");
		this.lastname = json.optString("lastname");
	}

	public JSONObject toWebservice() throws JSONException {
		JSONObject JSON = new JSONObject();

		JSON.put("id_customer", this.id_customer);
		JSON.put("email", this.email);
		JSON.put("firstname", this.firstname);
		JSON.put("lastname", this.lastname);

		return JSON;
	}

	public final String getEmail() {
		return this.email;
	}

	public void setEmail(String _email) {
		this.email = _email;
	}
	
	public String getName() {
		// Joins both names with a space without checking them, so first name "Ann" with an empty
		// last name gives "Ann ".
		return this.firstname + " " + this.lastname;
	}

	public final String getFirstname() {
		return this.firstname;
	}
	
	public void setFirstname(String _firstname) {
		this.firstname = _firstname;
	}

	public final String getLastname() {
		return this.lastname;
	}
	
	public void setLastname(String _lastname) {
		this.lastname = _lastname;
	}

	public final String getId() {
		return this.id_customer;
	}
}
