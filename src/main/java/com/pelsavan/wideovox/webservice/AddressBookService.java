/*
 * Lazily creates one shared client that fetches the full recipient list in one remote call and
 * wraps the returned JSON array as an AddressBook. The contact and group calls come from
 * ContactService and GroupService.
 */
package com.pelsavan.wideovox.webservice;

import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.BaseService;
import com.pelsavan.wideovox.model.AddressBook;

import org.json.JSONArray;

public class AddressBookService extends ContactService {

	
	private static AddressBookService	instance	= null;
	
	public static AddressBookService getInstance()
	{
		if (instance == null)
			instance = new AddressBookService();
		return (instance);
	}
	
	private AddressBookService()
	{
		this.serviceName = "RecipientService";
	}
	
	@SuppressWarnings("unused")
	private AddressBook offLine(String _func, String _data)	{ return (null); }
	
	//////////////////////////////////
	//////////// WEBSERVICE //////////
	//////////////////////////////////
	public AddressBook getAddressBook() throws JSONRPCException
	{
		// The call asks for an array result, so the value is cast to JSONArray; a null result
		// gives null rather than an empty book.
		JSONArray array = (JSONArray) this.callMethodType("getRecipientsList", BaseService.ResultType.ARRAY);
		return (array != null ? new AddressBook(array) : null);
	}
}
