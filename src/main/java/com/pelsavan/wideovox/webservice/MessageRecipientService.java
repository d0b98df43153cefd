/*
 * Client for choosing who a message goes to: it adds contacts and groups to a message, lists and
 * removes them, and reads per-recipient stats. Most calls return the updated
 * "recipients_selected_count". On a null reply those calls raise JSONRPCException instead of
 * returning null, and so does a removal whose "success" is false. MessageService extends this
 * class, so its instances carry these calls too.
 */
package com.pelsavan.wideovox.webservice;

import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.BaseService;
import com.pelsavan.wideovox.model.MessageRecipientStatsList;
import com.pelsavan.wideovox.model.MixedList;

import java.util.AbstractMap;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageRecipientService extends BaseService {

	
	private static MessageRecipientService	instance	= null;
	
	public static MessageRecipientService getInstance()
	{
		if (instance == null)
			instance = new MessageRecipientService();
		return (instance);
	}

	protected MessageRecipientService()
	{
		this.serviceName = "MessageRecipientService";
	}
	
	@SuppressWarnings("unused")
	private MixedList offLine_List(String _func, String _data)				{ return (null); }
	
	//////////////////////////////////
	//////////// WEBSERVICE //////////
	//////////////////////////////////
	public final AbstractMap.SimpleEntry<MixedList, Integer> addMessageRecipients(String _messageId, ArrayList<String> _contactIds, ArrayList<String> _groupIds) throws JSONRPCException
	{
		// Both id lists are sent as JSON arrays, even when a list is empty.
		JSONObject result = this.callMethod("addMessageRecipients", _messageId, new JSONArray(_contactIds), new JSONArray(_groupIds));
		if (result == null)
			throw (new JSONRPCException());
		// The same reply feeds both the MixedList and the count. optInt gives 0 when
		// "recipients_selected_count" is missing, so such a reply reports zero selected
		// recipients.
		return (new AbstractMap.SimpleEntry<MixedList, Integer>(new MixedList(result), result.optInt("recipients_selected_count")));
	}
	
	public AbstractMap.SimpleEntry<MixedList, Integer> getMessageRecipients(String _messageId) throws JSONRPCException
	{
		JSONObject result = this.callMethod("getMessageRecipients", _messageId);
		if (result == null)
			throw (new JSONRPCException());
		return (new AbstractMap.SimpleEntry<MixedList, Integer>(new MixedList(result), result.optInt("recipients_selected_count")));
	}
	
	public Integer	removeMessageRecipientGroup(String _messageId, String _groupId)		throws JSONRPCException
	{
		JSONObject result = this.callMethod("removeMessageRecipientGroup", _messageId, _groupId);
		if (result == null)
			throw (new JSONRPCException());
		// A reply with no "success" key counts as failure too, because optBoolean then gives
		// false.
		if (!result.optBoolean("success"))
			throw (new JSONRPCException());
		return (result.optInt("recipients_selected_count"));
	}
	
	public Integer	removeMessageRecipient(String _messageId, String _contactId)			throws JSONRPCException
	{
		JSONObject result = this.callMethod("removeMessageRecipient", _messageId, _contactId);
		if (result == null)
			throw (new JSONRPCException());
		if (!result.optBoolean("success"))
			throw (new JSONRPCException());
		return (result.optInt("recipients_selected_count"));
	}
	
	public MessageRecipientStatsList	getMessageRecipientStats(String messageId, int page)			throws JSONRPCException
	{
		// page is passed through unchanged. Unlike the calls above, a null reply gives null here,
		// not an exception.
		JSONObject result = this.callMethod("getMessageRecipientStats", messageId, page);
		return result != null ? new MessageRecipientStatsList(result) : null;
	}
}
