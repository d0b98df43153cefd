/*
 * Client for account calls: login, session lookup by login hash, registration (plain or via
 * Facebook), profile saving and logout. Each method except logout sends one remote call and builds
 * a Customer from the returned JSON object, returning null when the reply is null. logout asks for
 * no result at all.
 */
package com.pelsavan.wideovox.webservice;

import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.BaseService;
import com.pelsavan.wideovox.model.Customer;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerService extends BaseService {

	
	private static CustomerService	instance	= null;
	
	public static CustomerService getInstance()
	{
		if (instance == null)
			instance = new CustomerService();
		return (instance);
	}
	
	private CustomerService()
	{
		this.serviceName = "CustomerService";
	}

	@SuppressWarnings("unused")
	private Customer	offLine(String _func, String _data)	{	return (null);	}
	
	//////////////////////////////////
	//////////// WEBSERVICE //////////
	//////////////////////////////////
	public Customer		login(String email, String password)		throws JSONRPCException
	{
		JSONObject customer = this.callMethod("login", email, password);
		return customer != null ? new Customer(customer) : null;
	}
	
	public Customer		getLoggedCustomer(String loginHash)	throws JSONRPCException
	{
		JSONObject customer = this.callMethod("getLoggedCustomer", loginHash);
		return customer != null ? new Customer(customer) : null;
	}
	
	public Customer		register(JSONObject params)					throws JSONRPCException
	{
		try {
			// The flag is written into the caller's own params object, so it stays set after the
			// call. A JSONException from put is ignored and the request still goes out.
			params.put("mobile_registration", true);
		} catch (JSONException e) {}
		JSONObject customer = this.callMethod("register", params);
		return customer != null ? new Customer(customer) : null;
	}
	
	public Customer		registerByFacebook(JSONObject params)		throws JSONRPCException
	{
		try {
			// The same in-place flag as in register is set before the call.
			params.put("mobile_registration", true);
		} catch (JSONException e) {}
		JSONObject customer = this.callMethod("registerByFacebook", params);
		return customer != null ? new Customer(customer) : null;
	}
	
	public Customer		saveCustomer(Customer _customer) throws JSONRPCException
	{
		// The customer's id is sent as a separate argument alongside the serialized customer.
		JSONObject customer = this.callMethod("saveCustomer", _customer.toWebservice(), _customer.getId());
		return customer != null ? new Customer(customer) : null;
	}
	
	public void			logout()									throws JSONRPCException
	{
		// ResultType.NONE requests no result, so nothing is returned or checked here.
		this.callMethodType("logout", BaseService.ResultType.NONE);
	}
}
