/*
 * Client for recipient (contact) calls: it imports, saves, deletes, links and reads contacts. Each
 * method sends one remote call with ids or the model's toWebservice form, then unwraps the JSON
 * reply into a Contact or a success flag. Group calls are inherited from GroupService.
 */
package com.pelsavan.wideovox.webservice;

import com.belrato.jsonrpc.JSONRPCException;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.ContactList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactService extends GroupService {

	
	private static ContactService	instance	= null;
	
	/**
	 * Builds the instance on the first call and hands back that same one afterwards. Each subclass
	 * keeps its own static field, so ContactService.getInstance and AddressBookService.getInstance
	 * return different objects.
	 */
	public static ContactService getInstance()
	{
		if (instance == null)
			instance = new ContactService();
		return (instance);
	}
	
	protected ContactService()
	{
		// This runs after the GroupService constructor, so the value set here replaces whatever
		// that constructor set.
		this.serviceName = "RecipientService";
	}
	
	@SuppressWarnings("unused")
	private Contact offLine(String _func, String _data)	{ return (null); }
	
	//////////////////////////////////
	//////////// WEBSERVICE //////////
	//////////////////////////////////
	public Boolean importAddressBook(ContactList _contactList, String _nameGroupContainer) throws JSONRPCException
	{
		JSONObject contact = this.callMethod("importAddressBook", _contactList.toWebservice(), _nameGroupContainer);
		// optBoolean gives false when "success" is absent, so a null reply and a reply without the
		// key both report false.
		return (contact != null ? contact.optBoolean("success") : false);
	}
	
	public Contact saveContact(Contact _contact, Object _contactId) throws JSONRPCException
	{
		JSONObject contact = this.callMethod("saveRecipient", _contact.toWebservice(), _contactId);
		// _contactId is an Object and is passed on as is. A reply that lacks "message_recipient"
		// gives null.
		return (contact != null && contact.has("message_recipient") ? new Contact(contact.optJSONObject("message_recipient")) : null);
	}
	
	public Contact deleteContact(String _contactId) throws JSONRPCException
	{
		JSONObject contact = this.callMethod("removeRecipient", _contactId);
		// Unlike the other calls, a reply without "message_recipient" does not give null; the
		// whole reply is parsed as a Contact.
		return (contact != null && contact.has("message_recipient") ? new Contact(contact.optJSONObject("message_recipient")) : new Contact(contact));
	}
	
	public Contact addContactToGroups(String _contactId, ArrayList<String> _groupIds) throws JSONRPCException
	{
		// The group ids go as one JSON array, so a two-item list is sent as a single array
		// argument.
		JSONObject contact = this.callMethod("addRecipientGroupsLink", _contactId, new JSONArray(_groupIds));
		return (contact != null && contact.has("message_recipient") ? new Contact(contact.optJSONObject("message_recipient")) : null);
	}
	
	public Boolean removeContactLink(String _contactId, String _groupId) throws JSONRPCException
	{
		JSONObject contact = this.callMethod("removeRecipientLink", _contactId, _groupId);
		return (contact != null ? contact.optBoolean("success") : false);
	}
	
	public Contact getContact(String _contactId) throws JSONRPCException
	{
		JSONObject contact = this.callMethod("getRecipient", _contactId);
		return (contact != null && contact.has("message_recipient") ? new Contact(contact.optJSONObject("message_recipient")) : null);
	}
}
