/*
 * Client for recipient-group calls; ContactService extends it. Each method sends one remote call.
 * Most of them build a Group from the "message_recipient" object in the reply and return null when
 * the reply or that key is missing.
 */
package com.pelsavan.wideovox.webservice;

import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.BaseService;
import com.pelsavan.wideovox.model.Group;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupService extends BaseService {

	
	private static GroupService	instance	= null;
	
	public static GroupService getInstance()
	{
		if (instance == null)
			instance = new GroupService();
		return (instance);
	}
	
	protected GroupService()
	{
		this.serviceName = "RecipientService";
	}
	
	@SuppressWarnings("unused")
	private Group offLine(String _func, String _data)	{ return (null); }
	
	//////////////////////////////////
	//////////// WEBSERVICE //////////
	//////////////////////////////////
	public Group deleteGroup(String _groupId) throws JSONRPCException
	{
		JSONObject group = this.callMethod("removeRecipientGroup", _groupId);
		// A reply without "message_recipient" does not give null; the whole reply is parsed as a
		// Group.
		return (group != null && group.has("message_recipient") ? new Group(group.optJSONObject("message_recipient")) : new Group(group));
	}
	
	public Group addContactToGroup(String _groupId, String _contactId) throws JSONRPCException
	{
		// The remote call takes the contact id first and the group id second, which is the reverse
		// of this method's parameters.
		JSONObject group = this.callMethod("addRecipientLink", _contactId, _groupId);
		// Unlike its siblings, this call uses the whole reply, with no "message_recipient" lookup.
		return (group != null ? new Group(group) : null);
	}
	
	public Group addContactsToGroup(String _groupId, ArrayList<String> _contactIds) throws JSONRPCException
	{
		// The contact ids go as one JSON array, placed before the group id.
		JSONObject group = this.callMethod("addRecipientsLink", new JSONArray(_contactIds), _groupId);
		return (group != null && group.has("message_recipient") ? new Group(group.optJSONObject("message_recipient")) : null);
	}
	
	public Group getGroup(String _groupId) throws JSONRPCException
	{
		JSONObject group = this.callMethod("getRecipientGroup", _groupId);
		return (group != null && group.has("message_recipient") ? new Group(group.optJSONObject("message_recipient")) : null);
	}
	
	public Group saveGroup(Group _group, Object _groupId) throws JSONRPCException
	{
		JSONObject group = this.callMethod("saveRecipientGroup", _group.toWebservice(), _groupId);
		return (group != null && group.has("message_recipient") ? new Group(group.optJSONObject("message_recipient")) : null);
	}
}
