package com.pelsavan.wideovox.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the user with its information. 
 * 
 */
public final class Customer extends BaseCustomer {
	
	/**
	 * Needed for Serializable
	 */
	private static final long serialVersionUID = -238675877027826526L;
	
	/**
	 * The login hash.
	 */
	private String loginHash = null;
	
	/**
	 * The job is the company name.
	 */
	private String job = null;
	
	/**
	 * The array of password pair ( password and new_password).
	 * 
	 * @see {@link #setEditPassword(String, String)} 
	 */
	private String[] editPassword = null;
	
	/**
	 * The user's rights.
	 */
	private CustomerRigths customerRights = null;
	
	/**
	 * The user's subscription.
	 */
	private Subscription subscription = null;
	
	/**
	 * Default constructor. 
	 * <p>
	 * Class attributes are :<br/>
	 * {@link #loginHash}<br/>
	 * {@link #job}<br/>
	 * {@link #editPassword}<br/>
	 * {@link #customerRights}<br/>
	 */
	public Customer() {
		super();
	} // Customer()
	
	/**
	 * Constructor based on {@link JSONObject} with parameters :<br/>
	 * <ul>
	 * 	<li><b>customer</b>[{@link #loginHash}, {@link #job}], </li>
	 *  <li><b>customer_rights</b>[{@link com.pelsavan.wideovox.model.CustomerRigths}]</li>
	 * </ul>
	 * <p>
	 * Password is not included in the JSONObject and can be set afterwards
	 * by calling {@link #setEditPassword(String, String)}.
	 * 
	 * @param _json The JSONObject containing all information.
	 * 
	 * @see {@link BaseCustomer#BaseCustomer(JSONObject)}
	 */
	public Customer(JSONObject _json) {
		// import base class attributes.
		super(_json.has("customer") ? _json.optJSONObject("customer") : _json);
		
		// Accepts either a wrapper holding a "customer" object or the customer object itself. The
		// same choice is passed to the base constructor. If "customer" is not an object, nothing
		// below is set.
		JSONObject jsonCustomer = (_json.has("customer") ? _json.optJSONObject("customer") : _json);
		if(jsonCustomer != null) {
			// optString yields "" for a missing key, so these fields are not null once
			// jsonCustomer exists. The job is read from "firm_name" but sent back as "job".
			this.loginHash = jsonCustomer.optString("login_hash");
			this.job = jsonCustomer.optString("firm_name");
			// With no "customer_rights" key an empty object is used, so rights are always set and
			// take their defaults of 0 and false.
			this.setCustomerRights(jsonCustomer.has("customer_rights") ? 
					jsonCustomer.optJSONObject("customer_rights") : new JSONObject());
		} // if(jsonCustomer != null)
	}// constructor()

	/**
	 * Generate the JSON representation for web-service calls.
	 * <p>
	 * The JSON representation adds the following attributes :<br/>
	 *  <b>[{@link #job}]</b><br/>
	 *  <b>[password]</b><br/>
	 *  <b>[new_password]</b><br/>
	 *  <b>[mobile_registration]='true'</b><br/>
	 * 
	 * @return The JSON representation for web-service calls.
	 */
	public JSONObject toWebservice() {
		
		JSONObject json = null;
		try {
			// Base fields come first. Keys put here replace any base key with the same name.
			json = super.toWebservice();
			
			json.put("job", this.job);
			// The password pair is sent only after setEditPassword. Index 0 is the current
			// password and index 1 the new one.
			if(this.editPassword != null) {
				json.put("password", this.editPassword[0]);
				json.put("new_password", this.editPassword[1]);
			} // if(this.editPassword...)
			json.put("mobile_registration", true);
		} catch(JSONException _err) {
			Log.e("Customer.toWebservice(): ", "Failed to generate the JSON for web-service call. " + _err.getLocalizedMessage());
			// Callers get null, not partial JSON, when a put fails.
			json = null;
		} // try/catch

		return json;
	} // toWebservice()
		
	/**
	 * @return The job.
	 * 
	 * @see {@link #job}
	 */
	public final String getJob() {
		return this.job;
	} // getJob()

	/**
	 * @param _job Sets the job.
	 * 
	 * @see {@link #job}
	 */
	public final void setJob(String _job) {
		this.job = _job;
	} // setJob
	
	/**
	 * @return The loginHash.
	 * 
	 * @see {@link #loginHash}
	 */
	public final String getLoginHash() {
		return this.loginHash;
	} // getLoginHash()
	
	/**
	 * @return The customerRights.
	 * 
	 * @see {@link #customerRights}
	 */
	public final CustomerRigths getCustomerRights() {
		return this.customerRights;
	} // getCustomerRights()

	/**
	 * @param _customerRights Sets the customerRights.
	 * 
	 * @see {@link #customerRights}
	 */
	public final void setCustomerRights(CustomerRigths _customerRights) {
		this.customerRights = _customerRights;
	} // setCustomerRights()

	/**
	 * @param _jsonCustomerRights Sets the customerRights.
	 * 
	 * @see {@link #customerRights}
	 */
	public final void setCustomerRights(JSONObject _jsonCustomerRights) {
		this.customerRights = new CustomerRigths(_jsonCustomerRights);
	} // setCustomerRights()

	/**
	 * @return The subscription.
	 * 
	 * @see {@link #subscription}
	 */
	public final Subscription getSubscription() {
		return this.subscription;
	} // getSubscription()
	
	/**
	 * @param _subscription Sets the subscription.
	 * 
	 * @see {@link #subscription}
	 */
	public final void setSubscription(Subscription _subscription) {
		this.subscription = _subscription;
	} // setSubscription()

	/**
	 * @param _password Sets the _password.
	 * @param _newPassword Sets the _newPassword.
	 * 
	 * @see {@link #editPassword}
	 */
	public void setEditPassword(String _password, String _newPassword) {
		// Order matters: toWebservice sends element 0 as "password" and element 1 as
		// "new_password".
		this.editPassword = new String[] {_password, _newPassword};
	} // setEditPassword()

}// Customer
