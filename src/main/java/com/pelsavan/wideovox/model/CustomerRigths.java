package com.pelsavan.wideovox.model;

import android.util.Log;

import com.belrato.core.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the user's rights for a given subscription.
 * <p>
 * The user can have different rights depending its subscription. 
 * 
 * @see {@link Subscription}
 */
public final class CustomerRigths extends BaseModel {

	/**
	 * Needed for Serializable
	 */
	private static final long serialVersionUID = -564859461352168959L;
	
	/**
	 * This rights specify the maximum number of recipients allowed.
	 */
	private Integer max_recipients_count = 0;
	
	/**
	 * This rights specify the maximum duration allowed for a message.
	 */
	private Integer max_message_duration = 0;
	
	/**
	 * This rights specify that the user can add attachments to its messages. 
	 */
	private Boolean can_add_attachment = false;
	
	/**
	 * This rights specify that the user can differ message sending.
	 */
	private Boolean can_differ_message = false;
	
	/**
	 * This rights specify that the user can show messages' statistics. 
	 */
	private Boolean can_show_stats = false;
	
	/**
	 * This rights specify that the user can add itself subaccounts. 
	 */
	private Boolean can_add_subaccount = false;
	
	/**
	 * This rights specify the maximum number of messages that can be stored. 
	 */
	private Integer max_message_archive = 0;
	
	/**
	 * This rights specify the remaining number of messages. 
	 */
	private Integer max_message_remaining = 0;
	
	/**
	 * Default constructor.
	 */
	public CustomerRigths() {
		super();
	} // CustomerRigths()
	
	/**
	 * Constructor based on {@link JSONObject} with parameters :<br/>
	 * <ul>
	 * 	<li>max_recipients_count</li>
	 *  <li>max_message_duration</li>
	 *  <li>can_add_attachment</li>
	 *  <li>can_differ_message</li>
	 *  <li>can_show_stats</li>
	 *  <li>can_add_subaccount</li>
	 *  <li>max_message_archive</li>
	 *  <li>max_message_remaining</li>
	 * </ul>
	 * 
	 * @param _json The JSONObject containing all information.
	 * 
	 * @see {@link BaseModel#BaseModel(JSONObject)}
	 */
	public CustomerRigths(JSONObject _json) {
		// Accepts either a wrapper holding "customer_rights" or the rights object itself, so both
		// shapes give the same result.
		super(_json.has("customer_rights") ? _json.optJSONObject("customer_rights") : _json);
		
		JSONObject jsonCustomerRighs = (_json.has("customer_rights") ? _json.optJSONObject("customer_rights") : _json);
		
		// Missing keys fall back to 0 or false, so an empty object gives zero limits and no
		// rights. optInt also accepts numeric strings, so "30" gives 30.
		this.max_recipients_count = jsonCustomerRighs.optInt("max_recipients_count", 0);
		this.max_message_duration = jsonCustomerRighs.optInt("max_message_duration", 0);
		this.can_add_attachment = jsonCustomerRighs.optBoolean("can_add_attachment", false);
		this.can_differ_message = jsonCustomerRighs.optBoolean("can_differ_message", false);
		this.can_show_stats = jsonCustomerRighs.optBoolean("can_show_stats", false);
		this.can_add_subaccount = jsonCustomerRighs.optBoolean("can_add_subaccount", false);
		this.max_message_archive = jsonCustomerRighs.optInt("max_message_archive", 0);
		this.max_message_remaining = jsonCustomerRighs.optInt("max_message_remaining", 0);
	} // CustomerRigths()

	/**
	 * Generate the JSON representation for web-service calls.
	 * <p>
	 * The JSON representation includes following attributes :<br/>
	 * 	<b>max_recipients_count</b><br/>
	 * 	<b>max_message_duration</b><br/>
	 * 	<b>can_add_attachment</b><br/>
	 * 	<b>can_differ_message</b><br/>
	 * 	<b>can_show_stats</b><br/>
	 * 	<b>can_add_subaccount</b><br/>
	 * 	<b>max_message_archive</b><br/>
	 * 	<b>max_message_remaining</b><br/>
	 * 
	 * @return The JSON representation for web-service calls.
	 */
	public JSONObject toWebservice() {
		
		// Writes all eight values under the same keys the JSON constructor reads, so the output
		// can be fed back into it. Returns null if a put fails.
		JSONObject json = null;
		try {
			json = new JSONObject();

			json.put("max_recipients_count", this.max_recipients_count);
			json.put("max_message_duration", this.max_message_duration);
			json.put("can_add_attachment", this.can_add_attachment);
			json.put("can_differ_message", this.can_differ_message);
			json.put("can_show_stats", this.can_show_stats);
			json.put("can_add_subaccount", this.can_add_subaccount);
			json.put("max_message_archive", this.max_message_archive);
			json.put("max_message_remaining", this.max_message_remaining);
		} catch(JSONException _err) {
			Log.e("CustomerRights.toWebservice(): ", "Failed to generate the JSON for web-service call. " + _err.getLocalizedMessage());
			json = null;
		} // try/catch

		return json;
	}// toWebservice()

	/**
	 * @return The maxRecipientsCount.
	 * 
	 * @see {@link #max_recipients_count}
	 */
	public final Integer getMaxRecipientsCount() {
		return this.max_recipients_count;
	} // getMaxRecipientsCount()

	/**
	 * @return The maxMessageDuration.
	 * 
	 * @see {@link #max_message_duration}
	 */
	public final Integer getMaxMessageDuration() {
		return this.max_message_duration;
	} // getMaxMessageDuration()
	
	/**
	 * @return The canAddAttachment.
	 * 
	 * @see {@link #can_add_attachment}
	 */
	public final Boolean getCanAddAttachment() {
		return this.can_add_attachment;
	} // getCanAddAttachment()

	/**
	 * @return The canDifferMessage.
	 * 
	 * @see {@link #can_differ_message}
	 */
	public final Boolean getCanDifferMessage() {
		return this.can_differ_message;
	} // getCanDifferMessage()

	/**
	 * @return The canShowStats.
	 * 
	 * @see {@link #can_show_stats}
	 */
	public final Boolean getCanShowStats() {
		return this.can_show_stats;
	} // getCanShowStats()

	/**
	 * @return The canAddSubAccount.
	 * 
	 * @see {@link #can_add_subaccount}
	 */
	public final Boolean getCanAddSubAccount() {
		return this.can_add_subaccount;
	} // getCanAddSubAccount()

	/**
	 * @return The maxMessageStore.
	 * 
	 * @see {@link #max_message_archive}
	 */
	public final Integer getMaxMessageStore() {
		return this.max_message_archive;
	} // getMaxMessageStore()

	/**
	 * @return The remainingMessage.
	 * 
	 * @see {@link #max_message_remaining}
	 */
	public final Integer getRemainingMessage() {
		return this.max_message_remaining;
	} // getRemainingMessage()

	/**
	 * @param _max_message_remaining Sets the _max_message_remaining.
	 * 
	 * @see {@link #max_message_remaining}
	 */
	public final void setRemainingMessage(Integer _max_message_remaining) {
		// Only the remaining count has a setter. The other rights change only through a new
		// instance.
		this.max_message_remaining = _max_message_remaining;
	} // setRemainingMessage()

} // CustomerRigths
