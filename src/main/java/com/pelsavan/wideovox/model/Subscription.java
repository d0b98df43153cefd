/*
 * Builds a subscription record from a JSON object, read either directly or from the object under
 * its "customer_subscription" key, and can turn it back into JSON for the web service. The outer
 * fields (dates, flat price, invoicing mode) come from the customer-level object. The inner fields
 * (active, name, price, pro and so on) come from its nested "subscription" object, and rights come
 * from "customer_rights". toWebservice writes the same key layout back out, so the constructor and
 * toWebservice must be kept in step when a field is added.
 */
package com.pelsavan.wideovox.model;

import android.text.TextUtils;
import android.util.Log;

import com.belrato.core.BaseModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Subscription extends BaseModel {

	private static final long	serialVersionUID	= 5616520320596214551L;

	/**
	 * The order of these constants is the wire format: ordinal 0 is UNDEFINED, 1 is MONTH and 2 is
	 * YEAR, both when read in the JSON constructor and when written by toWebservice.
	 */
	public enum INVOICE_MODE {
		UNDEFINED,
		MONTH,
		YEAR
	}

	//MASTER Subscription model :-)
	private String priceFlat = null;
	private Date date_cancelation = null;
	private Date date_expiration = null;
	private INVOICE_MODE invoicing_mode = INVOICE_MODE.UNDEFINED;

	//Slave Subscription model :-)
	private Boolean active = false;
	private String description = null;
	private String name = null;
	private String id_subscription = null;
	private String price = null;
	private Boolean pro = false;

	private CustomerRigths customer_rigths = null;

	public Subscription() {
	}

	/**
	 * Unwraps "customer_subscription" when present, so BaseModel and the parsing below see the
	 * same object; if that key holds no object, optJSONObject gives null and every field here
	 * keeps its default.
	 */
	public Subscription(final JSONObject _json) {
		//BaseModel default behavior
		super((_json.has("customer_subscription")) ? _json.optJSONObject("customer_subscription") :
		                                             _json);

		//Extract _json if contains the key "customer_subscription"
		JSONObject customerSubscription = _json;
		if (_json.has("customer_subscription")) {
			customerSubscription = _json.optJSONObject("customer_subscription");
		}

		if (customerSubscription != null) {
			try {
				// Both dates share one format and one try block, so an unparsable expiration date
				// also leaves the cancelation date unset; an empty string or the literal text null
				// counts as no date.
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String tmpDate = customerSubscription.optString("date_expiration");
				if ((!TextUtils.isEmpty(tmpDate)) && (!tmpDate.equals("null"))) {
					this.date_expiration = sdf.parse(tmpDate);
				}
				tmpDate = customerSubscription.optString("date_cancelation");
				if ((!TextUtils.isEmpty(tmpDate)) && (!tmpDate.equals("null"))) {
					this.date_cancelation = sdf.parse(tmpDate);
				}
			}
			catch (ParseException _err) {
				Log.e("Message(final JSONObject jsonMessage): ",
				"error durring SimpleDateFormat.parse(~date_to_send/date_send_start/date_send_end~): " +
				_err.getLocalizedMessage());
			}

			this.priceFlat = customerSubscription.optString("price");
			// A missing key reads as 0, giving UNDEFINED; the number is used directly as an index
			// into the constants, so it must lie between 0 and 2.
			final Integer invoice_mode = customerSubscription.optInt("invoicing_mode", 0);
			this.invoicing_mode = INVOICE_MODE.values()[invoice_mode];

			final JSONObject subscription = customerSubscription.optJSONObject("subscription");
			if (subscription != null) {
				this.active = subscription.optBoolean("active");
				this.description = subscription.optString("description");
				this.name = subscription.optString("name");
				this.id_subscription = subscription.optString("id_subscription");
				this.price = subscription.optString("price");
				this.pro = subscription.optBoolean("pro");
			}

			// A missing "customer_rights" object is replaced by an empty one, so a subscription
			// built from JSON always holds a rights object.
			final JSONObject object = customerSubscription.optJSONObject("customer_rights");
			this.customer_rigths = new CustomerRigths((object == null) ? new JSONObject() : object);
		}
	}

	/**
	 * Returns null if any put fails; the invoicing mode goes out as its ordinal, matching what the
	 * constructor reads.
	 */
	public JSONObject toWebservice() {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("date_cancelation", this.date_cancelation);
			object.put("date_expiration", this.date_expiration);
			object.put("price", this.priceFlat);
			object.put("invoicing_mode", this.invoicing_mode.ordinal());

			final JSONObject JSONSubscription = new JSONObject();
			JSONSubscription.put("active", this.active);
			JSONSubscription.put("description", this.description);
			JSONSubscription.put("name", this.name);
			JSONSubscription.put("id_subscription", this.id_subscription);
			JSONSubscription.put("price", this.price);
			JSONSubscription.put("pro", this.pro);
			object.put("subscription", JSONSubscription);

			// Requires customer_rigths to be set, which only the JSON constructor does.
			object.put("customer_rights", this.customer_rigths.toWebservice());
		}
		catch (JSONException _err) {
			Log.e("Subscription.toWebservice(): ",
			"Failed to generate the JSON for web-service call. " +
			_err.getLocalizedMessage());
			object = null;
		}
		return object;
	}

	public final Boolean isActive() {
		return this.active;
	}

	public final String getDescription() {
		return this.description;
	}

	public final String getName() {
		return this.name;
	}

	public final String getIdSubscription() {
		return this.id_subscription;
	}

	public final String getPrice() {
		return this.price;
	}

	public final Boolean isPro() {
		return this.pro;
	}

	public final Date getDateCancelation() {
		return this.date_cancelation;
	}

	public final Date getDateExpiration() {
		return this.date_expiration;
	}

	public final INVOICE_MODE getInvoicingMode() {
		return this.invoicing_mode;
	}

	public final CustomerRigths getCustomerRights() {
		return this.customer_rigths;
	}
}
