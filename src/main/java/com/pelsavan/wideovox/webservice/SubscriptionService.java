/*
 * Lazily creates one shared client whose single call loads the current customer's subscription and
 * wraps the JSON reply; a null reply gives null.
 */
package com.pelsavan.wideovox.webservice;

import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.BaseService;
import com.pelsavan.wideovox.model.Subscription;

import org.json.JSONObject;

public class SubscriptionService extends BaseService {

	
	private static SubscriptionService	instance	= null;
	private SubscriptionService()
	{
		this.serviceName = "SubscriptionService";
	}
	
	public static SubscriptionService getInstance()
	{
		if (instance == null)
			instance = new SubscriptionService();
		return (instance);
	}
	
	
	//////////////////////////////////
	//////////// WEBSERVICE //////////
	//////////////////////////////////
	public Subscription	getCustomerSubscription()	throws JSONRPCException
	{
		// The remote call takes no arguments, and its name differs from this method's.
		JSONObject result = this.callMethod("loadCurrentSubscription");
		return result != null ? new Subscription(result) : null;
	}
}
