/*
 * Stands in for the WideoVox web service (the JSON-RPC API, the record and attachment uploads and the media files),
 * which is not to be had. A JDK HTTP server on localhost:8780 that keeps its state in memory and computes every
 * answer from it.
 */
package com.pelsavan.wideovox.host;

import com.pelsavan.wideovox.core.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStandIn {

	public static final int		PORT		= 8780;
	public static final String	BASE_URL	= "http://localhost:" + PORT;
	private static final int	PAGE_SIZE	= 10;
	private static final String	ID_CHARS	= "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
	private static final Pattern	PATH	= Pattern.compile("^/([a-z]{2})/(api|api-upload/record|api-upload/attachment)$");

	private static WebServiceStandIn	instance	= null;

	/** An account (a customer of the service). */
	public static class Account {
		public String id, email, password, firstname = "", lastname = "", firmName = "", loginHash, facebookId;
		public boolean paid = false;
		public Date paidUntil = null;
		public final List<String> deviceTokens = new ArrayList<String>();
		public final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		public final Map<String, Group> groups = new LinkedHashMap<String, Group>();
		/** Stored (sent or not) messages, oldest first. */
		public final List<Message> messages = new ArrayList<Message>();
	}

	/** A contact of an account's address book. */
	public static class Contact {
		public String id, email, firstname = "", lastname = "", job = "";
	}

	/** A group of an account's address book. */
	public static class Group {
		public String id, name;
		public final LinkedHashSet<String> memberIds = new LinkedHashSet<String>();
	}

	/** A message of an account. */
	public static class Message {
		public String id, title = "", description = "", status = "CREATE", shareLink;
		public Account author;
		/** 0 until a record is uploaded, then 1 (video) or 2 (audio). */
		public int type = 0;
		public Date dateInsert, dateToSend, dateSendStart, dateSendEnd;
		public String recordUrl = null;
		public long recordDuration = 0;
		public String attachmentUrl = null, attachmentName, attachmentType;
		public boolean attachmentIsImage;
		public final LinkedHashSet<String> contactIds = new LinkedHashSet<String>();
		public final LinkedHashSet<String> groupIds = new LinkedHashSet<String>();
		public final List<Delivery> deliveries = new ArrayList<Delivery>();
	}

	/** One sent copy of a message, to one e-mail. */
	public static class Delivery {
		public Message message;
		public String email, firstname, lastname, readIdentifier;
		public Date dateReceived, dateOpened, dateRead;
		public boolean emailed = true, pushed, deleted;
	}

	/** A refusal, answered as a JSON-RPC error of code 1 (or an upload failure). */
	private static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		Refusal(String _message) { super(_message); }
	}

	private final HttpServer	server;
	private final SecureRandom	random		= new SecureRandom();
	private int					nextId		= 1;
	private final Map<String, Account>	accounts	= new LinkedHashMap<String, Account>();
	private final Map<String, Account>	sessions	= new HashMap<String, Account>();
	private final Map<String, String>	sessionTokens	= new HashMap<String, String>();
	private final Map<String, byte[]>	media		= new HashMap<String, byte[]>();
	private final Map<String, String>	mediaTypes	= new HashMap<String, String>();
	/** Deliveries of every message, in sending order. */
	private final List<Delivery>		deliveries	= new ArrayList<Delivery>();
	private String versionStore, versionMin, alertTitle, alertMessage, alertKill;

	/** The language of the last request (the `<lang>` of its path). */
	public volatile String lastLang = null;

	/** Starts the server once per JVM, and returns the running instance. */
	public static synchronized WebServiceStandIn start() {
		if (instance == null) {
			try {
				instance = new WebServiceStandIn();
			} catch (IOException _err) {
				throw new IllegalStateException("cannot start the web-service stand-in on port " + PORT, _err);
			}
		}
		return instance;
	}

	/** Stops the server, when it runs, so that nothing listens on its port. */
	public static synchronized void stop() {
		if (instance != null) {
			instance.server.stop(0);
			instance = null;
		}
	}

	private WebServiceStandIn() throws IOException {
		reset();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange _exchange) throws IOException {
				serve(_exchange);
			}
		});
		server.start();
	}

	//////////////////////////////////
	////////// TEST CONTROLS /////////
	//////////////////////////////////

	/** Clears all state and restores the default application infos. */
	public synchronized void reset() {
		accounts.clear();
		sessions.clear();
		sessionTokens.clear();
		media.clear();
		mediaTypes.clear();
		deliveries.clear();
		lastLang = null;
		setAppInfos("1.0.5", "1.0.5", "", "", "");
	}

	/** Puts the account of that e-mail on the paid plan, for a month. */
	public synchronized void setPaidPlan(String _email) {
		Account account = findAccount(_email);
		if (account == null)
			throw new IllegalArgumentException("no account " + _email);
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, 1);
		account.paid = true;
		account.paidUntil = calendar.getTime();
	}

	/** Sets what getAppInfos reports (null stands for ""). */
	public synchronized void setAppInfos(String _versionStore, String _versionMin, String _alertTitle, String _alertMessage, String _alertKill) {
		versionStore = nz(_versionStore);
		versionMin = nz(_versionMin);
		alertTitle = nz(_alertTitle);
		alertMessage = nz(_alertMessage);
		alertKill = nz(_alertKill);
	}

	/** The account of that e-mail (the live object), or null. */
	public synchronized Account customer(String _email) {
		return findAccount(_email);
	}

	/** How many sessions are bound to the account of that e-mail. */
	public synchronized int sessionCount(String _email) {
		int count = 0;
		for (Account account : sessions.values())
			if (account.email.equalsIgnoreCase(_email))
				count++;
		return count;
	}

	/** The deliveries to that e-mail (deleted ones included), oldest first. */
	public synchronized List<Delivery> deliveriesTo(String _email) {
		List<Delivery> result = new ArrayList<Delivery>();
		for (Delivery delivery : deliveries)
			if (delivery.email.equalsIgnoreCase(_email))
				result.add(delivery);
		return result;
	}

	/** The bytes of an uploaded file (the last segment of its url), or null. */
	public synchronized byte[] media(String _name) {
		return media.get(_name);
	}

	//////////////////////////////////
	//////////// HTTP ////////////////
	//////////////////////////////////

	private synchronized void serve(HttpExchange _exchange) throws IOException {
		try {
			String path = _exchange.getRequestURI().getPath();
			if (path.startsWith("/media/")) {
				byte[] bytes = media.get(path.substring(7));
				if (bytes == null)
					send(_exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
				else
					send(_exchange, 200, mediaTypes.get(path.substring(7)), bytes, null);
				return;
			}
			Matcher matcher = PATH.matcher(path);
			if (!matcher.matches() || !"POST".equals(_exchange.getRequestMethod())) {
				send(_exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null);
				return;
			}
			lastLang = matcher.group(1);
			sendDue();
			byte[] body = _exchange.getRequestBody().readAllBytes();
			if (matcher.group(2).equals("api"))
				serveRpc(_exchange, matcher.group(1), body);
			else
				serveUpload(_exchange, matcher.group(2).endsWith("record"), body);
		} catch (RuntimeException _err) {
			_err.printStackTrace();
			send(_exchange, 500, "text/plain", String.valueOf(_err).getBytes(StandardCharsets.UTF_8), null);
		} finally {
			_exchange.close();
		}
	}

	private void send(HttpExchange _exchange, int _status, String _type, byte[] _body, String _cookie) throws IOException {
		_exchange.getResponseHeaders().set("Content-Type", _type);
		if (_cookie != null)
			_exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + _cookie + "; path=/");
		_exchange.sendResponseHeaders(_status, _body.length);
		OutputStream out = _exchange.getResponseBody();
		out.write(_body);
		out.close();
	}

	private void serveRpc(HttpExchange _exchange, String _lang, byte[] _body) throws IOException {
		String sid = null;
		String cookies = _exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
			for (String cookie : cookies.split(";"))
				if (cookie.trim().startsWith("PHPSESSID="))
					sid = cookie.trim().substring(10);
		String newSid = null;
		if (sid == null || sid.isEmpty())
			sid = newSid = token(26);
		Account account = sessions.get(sid);
		String hash = _exchange.getRequestHeaders().getFirst("X-Login-Hash");
		if (account == null && hash != null)
			account = findByHash(hash);
		JSONObject response = new JSONObject();
		try {
			response.put("jsonrpc", "2.0");
			try {
				JSONObject request = new JSONObject(new String(_body, StandardCharsets.UTF_8));
				response.put("id", request.opt("id"));
				JSONArray params = request.optJSONArray("params");
				Object result = call(request.optString("method"), params != null ? params : new JSONArray(), sid, account, _lang);
				response.put("result", result == null ? JSONObject.NULL : result);
			} catch (Refusal _refusal) {
				response.put("error", new JSONObject().put("code", 1).put("message", _refusal.getMessage()));
			} catch (JSONException _err) {
				response.put("error", new JSONObject().put("code", -32700).put("message", "Invalid request: " + _err.getMessage()));
			}
		} catch (JSONException _err) {
			throw new IllegalStateException(_err);
		}
		send(_exchange, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8), newSid);
	}

	//////////////////////////////////
	////////// JSON-RPC //////////////
	//////////////////////////////////

	private Object call(String _method, JSONArray _p, String _sid, Account _account, String _lang) throws JSONException {
		if (_method.startsWith("MessageService_") && _method.matches(".*_(add|get|remove)MessageRecipient.*"))
			_method = "MessageRecipientService_" + _method.substring(15);
		// calls that need no customer
		switch (_method) {
		case "CustomerService_login": {
			Account account = findAccount(str(_p, 0));
			if (account == null || !account.password.equals(nz(str(_p, 1))))
				throw new Refusal("Wrong e-mail or password.");
			return bind(_sid, account);
		}
		case "CustomerService_getLoggedCustomer": {
			Account account = findByHash(str(_p, 0));
			if (account == null)
				throw new Refusal("Your session has expired, please log in again.");
			return bind(_sid, account);
		}
		case "CustomerService_register": {
			JSONObject o = obj(_p, 0);
			String email = str(o, "email");
			if (email.isEmpty() || str(o, "password").isEmpty())
				throw new Refusal("An e-mail and a password are required.");
			if (findAccount(email) != null)
				throw new Refusal("This e-mail is already used.");
			Account account = newAccount(email, str(o, "password"), str(o, "firstname"), str(o, "lastname"));
			account.firmName = str(o, "society");
			return bind(_sid, account);
		}
		case "CustomerService_registerByFacebook": {
			JSONObject o = obj(_p, 0);
			String facebookId = str(o, "facebook_id");
			if (facebookId.isEmpty())
				throw new Refusal("A Facebook id is required.");
			Account account = null;
			for (Account a : accounts.values())
				if (facebookId.equals(a.facebookId))
					account = a;
			if (account == null && !str(o, "email").isEmpty())
				account = findAccount(str(o, "email"));
			if (account == null)
				account = newAccount(str(o, "email"), token(16), str(o, "firstname"), str(o, "lastname"));
			account.facebookId = facebookId;
			return bind(_sid, account);
		}
		case "CustomerService_logout":
			sessions.remove(_sid);
			return null;
		case "UtilsService_getAppInfos":
			return new JSONObject().put("app_name", "WideoVox").put("app_lang", _lang)
					.put("version_store", versionStore).put("version_min", versionMin)
					.put("alert_title", alertTitle).put("alert_message", alertMessage).put("alert_kill", alertKill)
					.put("subscribe_url", BASE_URL + "/" + _lang + "/subscribe");
		case "UtilsService_registerDeviceToken": {
			String deviceToken = str(_p, 0);
			if (deviceToken != null && !deviceToken.isEmpty()) {
				sessionTokens.put(_sid, deviceToken);
				if (_account != null && !_account.deviceTokens.contains(deviceToken))
					_account.deviceTokens.add(deviceToken);
			}
			return new JSONObject().put("success", true);
		}
		case "MessageService_getMessageReceived": {
			Delivery delivery = delivery(str(_p, 0));
			if (delivery.dateOpened == null)
				delivery.dateOpened = new Date();
			return new JSONObject().put("message", messageJson(delivery.message, delivery));
		}
		case "MessageService_messageRecordStatPlayed": {
			Delivery delivery = delivery(str(_p, 0));
			if (delivery.dateRead == null)
				delivery.dateRead = new Date();
			return new JSONObject().put("success", true);
		}
		case "MessageService_deleteMessageRecipientLink":
			delivery(str(_p, 0)).deleted = true;
			return new JSONObject().put("success", true);
		}
		if (_account == null)
			throw new Refusal("You must be logged in.");
		Account a = _account;
		switch (_method) {
		// customer and plan
		case "CustomerService_saveCustomer": {
			JSONObject o = obj(_p, 0);
			String email = str(o, "email");
			Account other = findAccount(email);
			if (other != null && other != a)
				throw new Refusal("This e-mail is already used.");
			if (!str(o, "password").isEmpty()) {
				if (!str(o, "password").equals(a.password))
					throw new Refusal("The current password is wrong.");
				if (str(o, "new_password").isEmpty())
					throw new Refusal("The new password is empty.");
				a.password = str(o, "new_password");
			}
			if (!email.isEmpty())
				a.email = email;
			a.firstname = o.has("firstname") ? str(o, "firstname") : a.firstname;
			a.lastname = o.has("lastname") ? str(o, "lastname") : a.lastname;
			a.firmName = o.has("job") ? str(o, "job") : a.firmName;
			return customerJson(a);
		}
		case "SubscriptionService_loadCurrentSubscription": {
			JSONObject subscription = new JSONObject().put("active", a.paid).put("pro", a.paid).put("description", "")
					.put("id_subscription", a.paid ? "2" : "1").put("name", a.paid ? "Pro" : "Free").put("price", a.paid ? "9.90" : "0.00");
			JSONObject result = new JSONObject().put("price", a.paid ? "9.90" : "0.00").put("invoicing_mode", a.paid ? 1 : 0)
					.put("subscription", subscription).put("customer_rights", rights(a));
			if (a.paid)
				result.put("date_expiration", date(a.paidUntil));
			return new JSONObject().put("customer_subscription", result);
		}
		// address book
		case "RecipientService_getRecipientsList": {
			JSONArray result = new JSONArray();
			for (Contact contact : a.contacts.values())
				result.put(contactNode(a, contact));
			for (Group group : a.groups.values())
				result.put(groupNode(group));
			return result;
		}
		case "RecipientService_importAddressBook": {
			JSONArray list = arr(_p, 0);
			String groupName = str(_p, 1);
			Group group = null;
			if (groupName != null && !groupName.isEmpty()) {
				for (Group g : a.groups.values())
					if (g.name.equals(groupName))
						group = g;
				if (group == null)
					group = newGroup(a, groupName);
			}
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.optJSONObject(i);
				if (o == null || str(o, "email").isEmpty())
					continue;
				Contact contact = findContact(a, str(o, "email"));
				if (contact == null)
					contact = newContact(a, str(o, "email"), str(o, "firstname"), str(o, "lastname"), "");
				if (group != null)
					group.memberIds.add(contact.id);
			}
			return new JSONObject().put("success", true);
		}
		case "RecipientService_removeRecipient": {
			Contact contact = contact(a, str(_p, 0));
			a.contacts.remove(contact.id);
			for (Group group : a.groups.values())
				group.memberIds.remove(contact.id);
			return new JSONObject().put("message_recipient", contactNode(a, contact));
		}
		case "RecipientService_removeRecipientGroup": {
			Group group = group(a, str(_p, 0));
			a.groups.remove(group.id);
			return new JSONObject().put("message_recipient", groupNode(group));
		}
		case "RecipientService_saveRecipient": {
			JSONObject o = obj(_p, 0);
			String id = str(_p, 1) != null ? str(_p, 1) : (o.isNull("id_recipient") ? null : str(o, "id_recipient"));
			Contact same = findContact(a, str(o, "email"));
			Contact contact = id != null ? contact(a, id) : null;
			if (str(o, "email").isEmpty() || (same != null && same != contact))
				throw new Refusal("An e-mail not yet in the address book is required.");
			if (contact == null)
				contact = newContact(a, str(o, "email"), str(o, "firstname"), str(o, "lastname"), str(o, "job"));
			contact.email = str(o, "email");
			contact.firstname = str(o, "firstname");
			contact.lastname = str(o, "lastname");
			contact.job = str(o, "job");
			return new JSONObject().put("message_recipient", contactNode(a, contact));
		}
		case "RecipientService_getRecipient":
			return new JSONObject().put("message_recipient", contactNode(a, contact(a, str(_p, 0))));
		case "RecipientService_addRecipientGroupsLink": {
			Contact contact = contact(a, str(_p, 0));
			JSONArray groupIds = arr(_p, 1);
			for (int i = 0; i < groupIds.length(); i++)
				group(a, groupIds.optString(i)).memberIds.add(contact.id);
			return new JSONObject().put("message_recipient", contactNode(a, contact));
		}
		case "RecipientService_removeRecipientLink":
			group(a, str(_p, 1)).memberIds.remove(contact(a, str(_p, 0)).id);
			return new JSONObject().put("success", true);
		case "RecipientService_getRecipientGroup":
			return new JSONObject().put("message_recipient", groupNode(group(a, str(_p, 0))));
		case "RecipientService_saveRecipientGroup": {
			JSONObject o = obj(_p, 0);
			String id = str(_p, 1) != null ? str(_p, 1) : (o.isNull("id_recipient_group") ? null : str(o, "id_recipient_group"));
			Group group = id != null ? group(a, id) : null;
			if (group == null && str(o, "name").isEmpty())
				throw new Refusal("A group name is required.");
			if (group == null)
				group = newGroup(a, str(o, "name"));
			if (!str(o, "name").isEmpty())
				group.name = str(o, "name");
			JSONArray ids = o.optJSONArray("recipient_ids");
			if (ids != null) {
				group.memberIds.clear();
				for (int i = 0; i < ids.length(); i++)
					group.memberIds.add(contact(a, ids.optString(i)).id);
			}
			return new JSONObject().put("message_recipient", groupNode(group));
		}
		case "RecipientService_addRecipientLink": {
			Group group = group(a, str(_p, 1));
			group.memberIds.add(contact(a, str(_p, 0)).id);
			return groupNode(group);
		}
		case "RecipientService_addRecipientsLink": {
			Group group = group(a, str(_p, 1));
			JSONArray ids = arr(_p, 0);
			for (int i = 0; i < ids.length(); i++)
				group.memberIds.add(contact(a, ids.optString(i)).id);
			return new JSONObject().put("message_recipient", groupNode(group));
		}
		// message recipients
		case "MessageRecipientService_addMessageRecipients": {
			Message message = editable(a, str(_p, 0));
			JSONArray contactIds = arr(_p, 1);
			JSONArray groupIds = arr(_p, 2);
			LinkedHashSet<String> oldContacts = new LinkedHashSet<String>(message.contactIds);
			LinkedHashSet<String> oldGroups = new LinkedHashSet<String>(message.groupIds);
			for (int i = 0; i < contactIds.length(); i++)
				message.contactIds.add(contact(a, contactIds.optString(i)).id);
			for (int i = 0; i < groupIds.length(); i++)
				message.groupIds.add(group(a, groupIds.optString(i)).id);
			if (recipients(message).size() > rights(a).getInt("max_recipients_count")) {
				message.contactIds.retainAll(oldContacts);
				message.groupIds.retainAll(oldGroups);
				throw new Refusal("Your plan allows at most " + rights(a).getInt("max_recipients_count") + " recipients a message.");
			}
			return messageRecipients(message);
		}
		case "MessageRecipientService_getMessageRecipients":
			return messageRecipients(message(a, str(_p, 0)));
		case "MessageRecipientService_removeMessageRecipient": {
			Message message = editable(a, str(_p, 0));
			message.contactIds.remove(str(_p, 1));
			return new JSONObject().put("success", true).put("recipients_selected_count", recipients(message).size());
		}
		case "MessageRecipientService_removeMessageRecipientGroup": {
			Message message = editable(a, str(_p, 0));
			message.groupIds.remove(str(_p, 1));
			return new JSONObject().put("success", true).put("recipients_selected_count", recipients(message).size());
		}
		case "MessageRecipientService_getMessageRecipientStats": {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (Delivery d : message(a, str(_p, 0)).deliveries) {
				JSONObject item = new JSONObject().put("firstname", d.firstname).put("lastname", d.lastname).put("email", d.email)
						.put("readed", d.dateRead != null).put("opened", d.dateOpened != null).put("pushed", d.pushed).put("emailed", d.emailed);
				if (d.dateOpened != null)
					item.put("date_opened", date(d.dateOpened));
				if (d.dateRead != null)
					item.put("date_readed", date(d.dateRead));
				items.add(item);
			}
			return page(items, _p.optInt(1, 1));
		}
		// messages
		case "MessageService_createMessage": {
			Message message = newMessage(a);
			message.title = nz(str(_p, 0));
			message.description = nz(str(_p, 1));
			return new JSONObject().put("message", messageJson(message, null)).put("max_message_remaining", remaining(a));
		}
		case "MessageService_editMessage": {
			Message message = editable(a, str(_p, 0));
			message.title = nz(str(_p, 1));
			message.description = nz(str(_p, 2));
			return new JSONObject().put("message", messageJson(message, null));
		}
		case "MessageService_duplicateMessage": {
			Message source = message(a, str(_p, 0));
			Message message = newMessage(a);
			message.title = source.title;
			message.description = source.description;
			message.type = source.type;
			message.recordUrl = source.recordUrl;
			message.recordDuration = source.recordDuration;
			message.attachmentUrl = source.attachmentUrl;
			message.attachmentName = source.attachmentName;
			message.attachmentType = source.attachmentType;
			message.attachmentIsImage = source.attachmentIsImage;
			message.contactIds.addAll(source.contactIds);
			message.groupIds.addAll(source.groupIds);
			return new JSONObject().put("message", messageJson(message, null)).put("max_message_remaining", remaining(a));
		}
		case "MessageService_getMessages": {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (int i = a.messages.size() - 1; i >= 0; i--)
				items.add(new JSONObject().put("message", messageJson(a.messages.get(i), null)));
			return page(items, _p.optInt(0, 1));
		}
		case "MessageService_getMessagesReceived": {
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (int i = deliveries.size() - 1; i >= 0; i--) {
				Delivery d = deliveries.get(i);
				// without the record, so that opening it calls getMessageReceived, which marks it opened
				if (!d.deleted && d.email.equalsIgnoreCase(a.email))
					items.add(new JSONObject().put("message", messageJson(d.message, d).put("message_record", new JSONObject())));
			}
			return page(items, _p.optInt(0, 1));
		}
		case "MessageService_getMessageDetail":
		case "MessageService_getMessageDetailEdit":
			return new JSONObject().put("message", messageJson(message(a, str(_p, 0)), null));
		case "MessageService_deleteMessage":
			a.messages.remove(message(a, str(_p, 0)));
			return new JSONObject().put("success", true).put("max_message_remaining", remaining(a));
		case "MessageService_cancelMessageRecord": {
			Message message = editable(a, str(_p, 0));
			message.recordUrl = null;
			message.recordDuration = 0;
			message.type = 0;
			return new JSONObject().put("message", messageJson(message, null));
		}
		case "MessageService_deleteMessageAttachment": {
			Message message = editable(a, str(_p, 0));
			message.attachmentUrl = null;
			return new JSONObject().put("message", messageJson(message, null));
		}
		case "MessageService_scheduleMessage": {
			Message message = editable(a, str(_p, 0));
			Date date;
			try {
				date = format().parse(nz(str(_p, 1)));
			} catch (ParseException _err) {
				throw new Refusal("The date is not valid.");
			}
			if (message.recordUrl == null)
				throw new Refusal("The message has no record.");
			if (recipients(message).isEmpty())
				throw new Refusal("The message has no recipient.");
			Date now = new Date();
			if (date.after(now) && !rights(a).getBoolean("can_differ_message"))
				throw new Refusal("Your plan does not allow postponed messages.");
			message.dateToSend = date;
			message.status = "SCHEDULED";
			if (!date.after(now))
				sendMessage(message);
			return new JSONObject().put("message", messageJson(message, null));
		}
		}
		throw new Refusal("Unknown method " + _method + ".");
	}

	//////////////////////////////////
	//////////// UPLOADS /////////////
	//////////////////////////////////

	private void serveUpload(HttpExchange _exchange, boolean _record, byte[] _body) throws IOException {
		JSONObject response;
		try {
			try {
				Map<String, String> query = new HashMap<String, String>();
				String rawQuery = _exchange.getRequestURI().getRawQuery();
				if (rawQuery != null)
					for (String pair : rawQuery.split("&"))
						if (pair.indexOf('=') > 0)
							query.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
				if (!Constants.API_KEY.equals(query.get("ak")))
					throw new Refusal("Invalid API key.");
				Account a = query.get("PHPSESSID") != null ? sessions.get(query.get("PHPSESSID")) : null;
				if (a == null)
					throw new Refusal("You must be logged in.");
				Map<String, Part> parts = parseMultipart(_exchange.getRequestHeaders().getFirst("Content-Type"), _body);
				Message message = editable(a, parts.containsKey("id_message") ? parts.get("id_message").text() : null);
				Part file = parts.get(_record ? "file" : "attachment_file");
				if (file == null || file.filename == null)
					throw new Refusal("No file was sent.");
				if (_record) {
					long duration;
					try {
						duration = Long.parseLong(parts.containsKey("duration") ? parts.get("duration").text().trim() : "");
					} catch (NumberFormatException _err) {
						duration = 0;
					}
					if (duration <= 0)
						throw new Refusal("The record is too short.");
					if (TimeUnit.SECONDS.toMinutes(duration) > rights(a).getInt("max_message_duration") + 3)
						throw new Refusal("The record is too long for your plan.");
					message.recordUrl = store(file, file.type.equalsIgnoreCase("audio/mpeg") ? "mp3" : "mp4");
					message.recordDuration = duration;
					message.type = parts.containsKey("id_message_type") && parts.get("id_message_type").text().trim().equals("2") ? 2 : 1;
				} else {
					if (!rights(a).getBoolean("can_add_attachment"))
						throw new Refusal("Your plan does not allow attachments.");
					message.attachmentUrl = store(file, "bin");
					message.attachmentName = file.filename;
					message.attachmentType = file.type;
					message.attachmentIsImage = file.type.toLowerCase().startsWith("image/");
				}
				response = new JSONObject().put("success", true).put("message", messageJson(message, null));
			} catch (Refusal _refusal) {
				response = new JSONObject().put("success", false).put("error", _refusal.getMessage());
			}
		} catch (JSONException _err) {
			throw new IllegalStateException(_err);
		}
		send(_exchange, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8), null);
	}

	/** One part of a multipart/form-data body. */
	private static class Part {
		String filename = null, type = "";
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** Parses a multipart/form-data body into its parts by name. */
	private static Map<String, Part> parseMultipart(String _contentType, byte[] _body) {
		Map<String, Part> parts = new HashMap<String, Part>();
		Matcher boundary = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(_contentType == null ? "" : _contentType);
		if (!boundary.find())
			throw new Refusal("The request is not multipart/form-data.");
		byte[] body = new byte[_body.length + 2];
		body[0] = '\r';
		body[1] = '\n';
		System.arraycopy(_body, 0, body, 2, _body.length);
		byte[] delimiter = ("\r\n--" + boundary.group(2)).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			start += delimiter.length;
			if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-'))
				break;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int end = indexOf(body, delimiter, headersEnd < 0 ? start : headersEnd);
			if (headersEnd < 0 || end < 0)
				break;
			Part part = new Part();
			String name = null;
			for (String header : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
				String lower = header.toLowerCase();
				if (lower.startsWith("content-type:"))
					part.type = header.substring(13).trim();
				else if (lower.startsWith("content-disposition:")) {
					Matcher m = Pattern.compile("(?i);\\s*(name|filename)=\"([^\"]*)\"").matcher(header);
					while (m.find())
						if (m.group(1).equalsIgnoreCase("name"))
							name = m.group(2);
						else
							part.filename = m.group(2);
				}
			}
			part.data = new byte[end - headersEnd - 4];
			System.arraycopy(body, headersEnd + 4, part.data, 0, part.data.length);
			if (name != null)
				parts.put(name, part);
			start = end;
		}
		return parts;
	}

	private static int indexOf(byte[] _data, byte[] _pattern, int _from) {
		outer: for (int i = Math.max(_from, 0); i <= _data.length - _pattern.length; i++) {
			for (int j = 0; j < _pattern.length; j++)
				if (_data[i + j] != _pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** Stores an uploaded file, keeping its extension, and returns its public url. */
	private String store(Part _file, String _defaultExtension) {
		int dot = _file.filename.lastIndexOf('.');
		String extension = dot >= 0 && dot < _file.filename.length() - 1 ? _file.filename.substring(dot + 1) : _defaultExtension;
		String name = token(20) + "." + extension;
		media.put(name, _file.data);
		mediaTypes.put(name, _file.type.isEmpty() ? "application/octet-stream" : _file.type);
		return BASE_URL + "/media/" + name;
	}

	//////////////////////////////////
	//////////// STATE ///////////////
	//////////////////////////////////

	private Account newAccount(String _email, String _password, String _firstname, String _lastname) {
		Account account = new Account();
		account.id = String.valueOf(nextId++);
		account.email = _email;
		account.password = _password;
		account.firstname = _firstname;
		account.lastname = _lastname;
		account.loginHash = token(32);
		accounts.put(account.id, account);
		return account;
	}

	/** Binds the session to the account, with the device token the session registered, and answers the Customer. */
	private JSONObject bind(String _sid, Account _account) throws JSONException {
		sessions.put(_sid, _account);
		String deviceToken = sessionTokens.get(_sid);
		if (deviceToken != null && !_account.deviceTokens.contains(deviceToken))
			_account.deviceTokens.add(deviceToken);
		return customerJson(_account);
	}

	private Account findAccount(String _email) {
		for (Account account : accounts.values())
			if (_email != null && !_email.isEmpty() && account.email.equalsIgnoreCase(_email))
				return account;
		return null;
	}

	private Account findByHash(String _hash) {
		for (Account account : accounts.values())
			if (account.loginHash.equals(_hash))
				return account;
		return null;
	}

	private Contact newContact(Account _account, String _email, String _firstname, String _lastname, String _job) {
		Contact contact = new Contact();
		contact.id = String.valueOf(nextId++);
		contact.email = _email;
		contact.firstname = _firstname;
		contact.lastname = _lastname;
		contact.job = _job;
		_account.contacts.put(contact.id, contact);
		return contact;
	}

	private Contact findContact(Account _account, String _email) {
		for (Contact contact : _account.contacts.values())
			if (contact.email.equalsIgnoreCase(_email))
				return contact;
		return null;
	}

	private Contact contact(Account _account, String _id) {
		Contact contact = _account.contacts.get(_id);
		if (contact == null)
			throw new Refusal("This contact does not exist.");
		return contact;
	}

	private Group newGroup(Account _account, String _name) {
		Group group = new Group();
		group.id = String.valueOf(nextId++);
		group.name = _name;
		_account.groups.put(group.id, group);
		return group;
	}

	private Group group(Account _account, String _id) {
		Group group = _account.groups.get(_id);
		if (group == null)
			throw new Refusal("This group does not exist.");
		return group;
	}

	private Message newMessage(Account _account) {
		if (remaining(_account) <= 0)
			throw new Refusal("You have no message left: delete messages or upgrade your plan.");
		Message message = new Message();
		message.id = String.valueOf(nextId++);
		message.author = _account;
		message.dateInsert = new Date();
		message.shareLink = BASE_URL + "/share/" + message.id;
		_account.messages.add(message);
		return message;
	}

	private Message message(Account _account, String _id) {
		for (Message message : _account.messages)
			if (message.id.equals(_id))
				return message;
		throw new Refusal("This message does not exist.");
	}

	private Message editable(Account _account, String _id) {
		Message message = message(_account, _id);
		if (!message.status.equals("CREATE"))
			throw new Refusal("This message can no longer be changed.");
		return message;
	}

	private Delivery delivery(String _readIdentifier) {
		for (Delivery delivery : deliveries)
			if (!delivery.deleted && delivery.readIdentifier.equals(_readIdentifier))
				return delivery;
		throw new Refusal("This message does not exist.");
	}

	/** The distinct recipients (by e-mail) of a message: its contacts, then the members of its groups. */
	private List<Contact> recipients(Message _message) {
		Map<String, Contact> result = new LinkedHashMap<String, Contact>();
		List<String> ids = new ArrayList<String>(_message.contactIds);
		for (String groupId : _message.groupIds)
			if (_message.author.groups.containsKey(groupId))
				ids.addAll(_message.author.groups.get(groupId).memberIds);
		for (String id : ids) {
			Contact contact = _message.author.contacts.get(id);
			if (contact != null && !result.containsKey(contact.email.toLowerCase()))
				result.put(contact.email.toLowerCase(), contact);
		}
		return new ArrayList<Contact>(result.values());
	}

	/** Sends the scheduled messages whose date has come. */
	private void sendDue() {
		Date now = new Date();
		for (Account account : accounts.values())
			for (Message message : account.messages)
				if (message.status.equals("SCHEDULED") && !message.dateToSend.after(now))
					sendMessage(message);
	}

	/** Sends a message: one delivery per distinct recipient e-mail. */
	private void sendMessage(Message _message) {
		_message.status = "SENDED";
		_message.dateSendStart = new Date();
		for (Contact contact : recipients(_message)) {
			Delivery delivery = new Delivery();
			delivery.message = _message;
			delivery.email = contact.email;
			delivery.firstname = contact.firstname;
			delivery.lastname = contact.lastname;
			delivery.readIdentifier = token(22);
			delivery.dateReceived = new Date();
			Account recipient = findAccount(contact.email);
			delivery.pushed = recipient != null && !recipient.deviceTokens.isEmpty();
			_message.deliveries.add(delivery);
			deliveries.add(delivery);
		}
		_message.dateSendEnd = new Date();
	}

	//////////////////////////////////
	//////////// ANSWERS /////////////
	//////////////////////////////////

	private int remaining(Account _account) {
		return Math.max(0, (_account.paid ? 500 : 10) - _account.messages.size());
	}

	private JSONObject rights(Account _account) throws JSONException {
		boolean paid = _account.paid;
		return new JSONObject().put("max_recipients_count", paid ? 100 : 5).put("max_message_duration", paid ? 10 : 1)
				.put("can_add_attachment", paid).put("can_differ_message", paid).put("can_show_stats", paid)
				.put("can_add_subaccount", false).put("max_message_archive", paid ? 500 : 10)
				.put("max_message_remaining", remaining(_account));
	}

	private JSONObject customerJson(Account _account) throws JSONException {
		return new JSONObject().put("customer", new JSONObject().put("id_customer", _account.id).put("email", _account.email)
				.put("firstname", _account.firstname).put("lastname", _account.lastname).put("login_hash", _account.loginHash)
				.put("firm_name", _account.firmName).put("customer_rights", rights(_account)));
	}

	private JSONObject contactNode(Account _account, Contact _contact) throws JSONException {
		JSONArray groupIds = new JSONArray();
		for (Group group : _account.groups.values())
			if (group.memberIds.contains(_contact.id))
				groupIds.put(group.id);
		return new JSONObject().put("name", (_contact.firstname + " " + _contact.lastname).trim())
				.put("recipient", new JSONObject().put("id_recipient", _contact.id).put("email", _contact.email)
						.put("firstname", _contact.firstname).put("lastname", _contact.lastname).put("job", _contact.job)
						.put("id_recipient_groups", groupIds));
	}

	private JSONObject groupNode(Group _group) throws JSONException {
		return new JSONObject().put("name", _group.name).put("recipient_group", new JSONObject()
				.put("id_recipient_group", _group.id).put("name", _group.name)
				.put("recipient_count", _group.memberIds.size()).put("recipient_ids", new JSONArray(_group.memberIds)));
	}

	/** The chosen contacts and groups of a message, as one page, with recipients_selected_count. */
	private JSONObject messageRecipients(Message _message) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (String id : _message.contactIds)
			if (_message.author.contacts.containsKey(id))
				items.add(contactNode(_message.author, _message.author.contacts.get(id)));
		for (String id : _message.groupIds)
			if (_message.author.groups.containsKey(id))
				items.add(groupNode(_message.author.groups.get(id)));
		JSONObject result = new JSONObject().put("results", new JSONArray(items)).put("results_count", items.size())
				.put("pages_count", items.isEmpty() ? 0 : 1).put("current_page", 1);
		return result.put("recipients_selected_count", recipients(_message).size());
	}

	/** A message as the app reads it; with a delivery, as its recipient receives it. */
	private JSONObject messageJson(Message _m, Delivery _delivery) throws JSONException {
		int status = _m.status.equals("CREATE") ? 1 : (_m.status.equals("SCHEDULED") ? 2 : 3);
		JSONObject json = new JSONObject().put("id_message", _m.id).put("title", _m.title).put("description", _m.description)
				.put("date_insert", date(_m.dateInsert)).put("thumbnail_preview_url", "").put("share_link", _m.shareLink)
				.put("message_status", new JSONObject().put("id_message_status", status).put("code", _m.status)
						.put("label", status == 1 ? "Created" : (status == 2 ? "Scheduled" : "Sent")))
				.put("customer_author", new JSONObject().put("id_customer", _m.author.id).put("email", _m.author.email)
						.put("firstname", _m.author.firstname).put("lastname", _m.author.lastname));
		if (_m.dateToSend != null)
			json.put("date_to_send", date(_m.dateToSend));
		if (_m.dateSendStart != null)
			json.put("date_send_start", date(_m.dateSendStart)).put("date_send_end", date(_m.dateSendEnd));
		if (_m.type != 0)
			json.put("message_type", new JSONObject().put("id_message_type", _m.type).put("code", _m.type == 2 ? "AUDIO" : "VIDEO")
					.put("label", _m.type == 2 ? "Audio" : "Video"));
		if (_m.recordUrl != null)
			json.put("message_record", new JSONObject().put("url", _m.recordUrl).put("thumbnail_preview_url", "")
					.put("duration", _m.recordDuration));
		if (_m.attachmentUrl != null)
			json.put("attachment", new JSONObject().put("url", _m.attachmentUrl).put("original_name", _m.attachmentName)
					.put("type", _m.attachmentType).put("is_image", _m.attachmentIsImage)
					.put("preview_url", _m.attachmentIsImage ? _m.attachmentUrl : ""));
		boolean sent = _m.status.equals("SENDED");
		int count = sent ? _m.deliveries.size() : recipients(_m).size();
		json.put("recipients_selected_count", count).put("recipients_count", count);
		if (_delivery != null)
			return json.put("date_received", date(_delivery.dateReceived)).put("message_read_identifier", _delivery.readIdentifier);
		int mails = 0, pushes = 0, openers = 0, readers = 0, reactive = 0;
		for (Delivery d : _m.deliveries) {
			mails += d.emailed ? 1 : 0;
			pushes += d.pushed ? 1 : 0;
			openers += d.dateOpened != null ? 1 : 0;
			readers += d.dateRead != null ? 1 : 0;
			reactive += d.dateOpened != null || d.dateRead != null ? 1 : 0;
		}
		return json.put("mail_count", mails).put("push_count", pushes).put("openers_count", openers).put("readers_count", readers)
				.put("open_rate", rate(openers, count)).put("read_rate", rate(readers, count)).put("reactivity_rate", rate(reactive, count));
	}

	private static int rate(int _part, int _total) {
		return _total == 0 ? 0 : Math.round(_part * 100f / _total);
	}

	/** One page (1-based, 10 items) of a list, newest first as given. */
	private static JSONObject page(List<JSONObject> _items, int _page) throws JSONException {
		int page = Math.max(1, _page);
		JSONArray results = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(_items.size(), page * PAGE_SIZE); i++)
			results.put(_items.get(i));
		return new JSONObject().put("results", results).put("results_count", _items.size())
				.put("pages_count", (_items.size() + PAGE_SIZE - 1) / PAGE_SIZE).put("current_page", page);
	}

	//////////////////////////////////
	//////////// UTILS ///////////////
	//////////////////////////////////

	private static SimpleDateFormat format() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	private static String date(Date _date) {
		return format().format(_date);
	}

	private String token(int _length) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < _length; i++)
			builder.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		return builder.toString();
	}

	private static String nz(String _value) {
		return _value == null ? "" : _value;
	}

	/** A param as a string, or null when missing or JSON null. */
	private static String str(JSONArray _params, int _index) {
		return _params.isNull(_index) ? null : _params.opt(_index).toString();
	}

	/** A key of an object as a string, "" when missing or JSON null. */
	private static String str(JSONObject _object, String _key) {
		return _object.isNull(_key) ? "" : _object.opt(_key).toString();
	}

	private static JSONObject obj(JSONArray _params, int _index) {
		JSONObject object = _params.optJSONObject(_index);
		if (object == null)
			throw new Refusal("Parameter " + (_index + 1) + " must be an object.");
		return object;
	}

	private static JSONArray arr(JSONArray _params, int _index) {
		JSONArray array = _params.optJSONArray(_index);
		return array != null ? array : new JSONArray();
	}
}
