/*
 * Client for message calls: create, edit, duplicate, list sent and received pages, read details,
 * record plays, delete, cancel recordings, drop attachments and schedule. Each method sends one
 * remote call and wraps the JSON reply in a Message, a MixedList, a flag or a pair. The create,
 * duplicate and delete calls pair their result with "max_message_remaining" and throw
 * JSONRPCException on a null reply. The other calls return null or false instead. Recipient calls
 * are inherited from MessageRecipientService.
 */
package com.pelsavan.wideovox.webservice;

import com.belrato.jsonrpc.JSONRPCException;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.MixedList;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;

import org.json.JSONObject;

public class MessageService extends MessageRecipientService {

	
	private static MessageService	instance	= null;
	
	public static MessageService getInstance()
	{
		if (instance == null)
			instance = new MessageService();
		return (instance);
	}
	
	private MessageService()
	{
		// The MessageRecipientService constructor runs first and sets its own name; this
		// assignment overwrites it for MessageService instances.
		this.serviceName = "MessageService";
	}
	
	@SuppressWarnings("unused")
	private Message	offLine(String _func, String _data)					{	return (null);	}
	
	@SuppressWarnings("unused")
	private MixedList	offLine_List(String _func, String _data)				{	return (null);	}
	
	//////////////////////////////////
	//////////// WEBSERVICE //////////
	//////////////////////////////////
	public AbstractMap.SimpleEntry<Message, Integer>	createMessage(String _title, String _description, Integer _id_message_type)	throws JSONRPCException
	{
		// The fourth argument is always true here, as it is in editMessage.
		JSONObject result = this.callMethod("createMessage", _title, _description, _id_message_type, true);
		if (result == null)
			throw (new JSONRPCException());
		// The Integer is the remaining message allowance read from the same reply. optInt yields 0
		// if the key is absent.
		return (new AbstractMap.SimpleEntry<Message, Integer>(new Message(result), result.optInt("max_message_remaining")));
	}
	
	public Message	editMessage(String _messageId, String _title, String _description)	throws JSONRPCException
	{
		JSONObject result = this.callMethod("editMessage", _messageId, _title, _description, true);
		return (result != null ? new Message(result) : null);
	}
	
	public AbstractMap.SimpleEntry<Message, Integer>	duplicateMessage(String _messageId)	throws JSONRPCException
	{
		JSONObject result = this.callMethod("duplicateMessage", _messageId);
		if (result == null)
			throw (new JSONRPCException());
		// Same pairing as in createMessage: a null reply throws, and a missing allowance key reads
		// as 0.
		return (new AbstractMap.SimpleEntry<Message, Integer>(new Message(result), result.optInt("max_message_remaining")));
	}
	
	public MixedList	getMessagesSent(int _page)							throws JSONRPCException
	{
		// The sent list uses the remote method "getMessages". _page is passed through unchanged.
		JSONObject result = this.callMethod("getMessages", _page);
		return (result != null ? new MixedList(result) : null);
	}
	
	public MixedList	getMessagesReceived(int _page)						throws JSONRPCException
	{
		JSONObject result = this.callMethod("getMessagesReceived", _page);
		return (result != null ? new MixedList(result) : null);
	}
	
	public Message getMessagesReceivedDetail(String _messageReadId)				throws JSONRPCException
	{
		// The argument is a message-read id, not a message id. recordMessagePlayed and
		// deleteMessageRecipientLink take the same kind of id.
		JSONObject result = this.callMethod("getMessageReceived", _messageReadId);
		return (result != null ? new Message(result) : null);
	}
	
	public Boolean	recordMessagePlayed(String _messageReadId)			throws JSONRPCException
	{
		JSONObject result = this.callMethod("messageRecordStatPlayed", _messageReadId);
		// A null reply or a missing "success" key both give false.
		return (result != null ? result.optBoolean("success") : false);
	}
	
	public Boolean	deleteMessageRecipientLink(String _messageReadId)	throws JSONRPCException
	{
		JSONObject result = this.callMethod("deleteMessageRecipientLink", _messageReadId);
		return (result != null ? result.optBoolean("success") : false);
	}
	
	public Message	getMessageSentDetail(String _messageId)				throws JSONRPCException
	{
		JSONObject result = this.callMethod("getMessageDetail", _messageId);
		return (result != null ? new Message(result) : null);
	}
	
	public Message	getMessageSentDetailEdit(String _messageId)			throws JSONRPCException
	{
		JSONObject result = this.callMethod("getMessageDetailEdit", _messageId);
		return (result != null ? new Message(result) : null);
	}
	
	public AbstractMap.SimpleEntry<Boolean, Integer> deleteMessage(String _messageId) throws JSONRPCException
	{
		JSONObject result = this.callMethod("deleteMessage", _messageId);
		if (result == null)
			throw (new JSONRPCException());
		// The flag and the count both come from the same reply; missing keys give false and 0.
		return (new AbstractMap.SimpleEntry<Boolean, Integer>(result.optBoolean("success"), result.optInt("max_message_remaining")));
	}
	
	public Message	deleteMessageRecord(String _messageId)				throws JSONRPCException
	{
		// The remote call here is "cancelMessageRecord", and its reply is parsed as the updated
		// Message.
		JSONObject result = this.callMethod("cancelMessageRecord", _messageId);
		return (result != null ? new Message(result) : null);
	}
	
	public Message deleteMessageAttachment(String _messageId)				throws JSONRPCException
	{
		JSONObject result = this.callMethod("deleteMessageAttachment", _messageId);
		return (result != null ? new Message(result) : null);
	}
	
	public Message scheduleMessage(String _messageId, Date _date)				throws JSONRPCException
	{
		// The date is sent as text in the pattern yyyy-MM-dd HH:mm:ss, on a 24-hour clock, in the
		// JVM's default time zone.
		JSONObject result = this.callMethod("scheduleMessage", _messageId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(_date));
		return (result != null ? new Message(result) : null);
	}
}
