/*
 * Robolectric tests of the Messages tab's sent-message screens, run against a WebServiceStandIn
 * server. Each test builds its account, contacts and messages through the app's own web-service
 * singletons and a hand-made multipart upload. Only after that does it open a screen inside
 * MessageActivityGroup, so the first load sees the data; later server changes need the refresh
 * menu item. The asynchronous loads are awaited with waitUntil, and rows are read back as
 * pipe-joined visible text. Assertions compare that text with server state and with the logged
 * customer's rights, which depend on the paid or unpaid plan.
 */
package com.pelsavan.wideovox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.belrato.jsonrpc.JSONRPCHttpClient;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.Constants;
import com.pelsavan.wideovox.host.WebServiceStandIn;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.model.MixedList;
import com.pelsavan.wideovox.ui.activity.MessageCreateActivity;
import com.pelsavan.wideovox.ui.activity.MessageDetailSentActivity;
import com.pelsavan.wideovox.ui.activity.MessageDetailSentRecipientsActivity;
import com.pelsavan.wideovox.ui.activity.MessageListSentActivity;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;
import com.pelsavan.wideovox.ui.tabActivity.MainActivity;
import com.pelsavan.wideovox.webservice.ContactService;
import com.pelsavan.wideovox.webservice.CustomerService;
import com.pelsavan.wideovox.webservice.MessageRecipientService;
import com.pelsavan.wideovox.webservice.MessageService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;

public class MessageSentTest extends WideoVoxTestCase {

	// HELPERS (also used by MessageReceivedTest)

	/** Puts the account on the paid plan and logs it in again, so that the app knows its rights. */
	static void paid(WebServiceStandIn _server, String _email) throws Exception {
		// Changes only the server side; the next line's fresh login is what brings the new rights
		// into the app's logged customer.
		_server.setPaidPlan(_email);
		// The customer returned by login replaces the one in AppManager, which the screens consult
		// for plan limits and statistics visibility.
		AppManager.getInstance().setLoggedCustomer(CustomerService.getInstance().login(_email, "secret"));
	}

	/** Adds a contact to the logged customer's address book and returns its id. */
	static String contact(String _email) throws Exception {
		// First and last name are fixed, so every contact made here shows the same name in
		// recipient rows, with only the e-mail telling them apart.
		return ContactService.getInstance().saveContact(new Contact("Bob", "Ray", _email), null).getId();
	}

	/** Uploads a file to the stand-in's upload endpoint ("record" or "attachment") as the app's upload does. */
	static void upload(String _kind, String _part, String _file, String _type, String... _fields) throws Exception {
		// The multipart body is written by hand with boundary "b". _fields holds name/value pairs
		// read two at a time, so it needs an even length. For example ("id_message", id,
		// "duration", "5") yields two form parts before the file part.
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < _fields.length; i += 2)
			body.append("--b\r\nContent-Disposition: form-data; name=\"" + _fields[i] + "\"\r\n\r\n" + _fields[i + 1] + "\r\n");
		// The file part comes last, with the literal content "data", followed by the closing
		// "--b--" delimiter.
		body.append("--b\r\nContent-Disposition: form-data; name=\"" + _part + "\"; filename=\"" + _file + "\"\r\nContent-Type: " + _type
				+ "\r\n\r\ndata\r\n--b--\r\n");
		// The session id of the current JSON-RPC login is passed as PHPSESSID, so the upload is
		// tied to whichever customer last logged in; a login must come first.
		HttpURLConnection connection = (HttpURLConnection) new URL(Constants.getWebserviceUri() + "-upload/" + _kind + "?ak="
				+ Constants.API_KEY + "&PHPSESSID=" + JSONRPCHttpClient.session_id).openConnection();
		// Writing a body makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		out.close();
		// The \A delimiter makes Scanner return the whole response as one token; the JSON is
		// checked by substring rather than parsed.
		assertTrue(new Scanner(connection.getInputStream()).useDelimiter("\\A").next().contains("\"success\":true"));
	}

	/**
	 * Creates a message with an audio record through the app's services, and sends it at that date to the contacts given
	 * (null: left being written).
	 */
	static Message message(String _title, Date _date, String... _contactIds) throws Exception {
		// The description is always "About " + title, which the detail test later expects to see.
		String id = MessageService.getInstance().createMessage(_title, "About " + _title, null).getKey().getId();
		upload("record", "file", "rec.mp3", "audio/mpeg", "id_message", id, "id_message_type", "2", "duration", "5");
		// Without a date, the message gets no recipients and is not scheduled, so it stays in the
		// being-written state.
		if (_date == null)
			return MessageService.getInstance().getMessageSentDetail(id);
		// Recipients must be attached before scheduling, or the send would reach nobody.
		MessageRecipientService.getInstance().addMessageRecipients(id, new ArrayList<String>(Arrays.asList(_contactIds)), new ArrayList<String>());
		// A current date makes the message sent at once; a future one leaves it scheduled, as the
		// first test's "Later" row shows.
		return MessageService.getInstance().scheduleMessage(id, _date);
	}

	/** Shows the Messages tab and taps one of its buttons; returns the screen shown. */
	static Activity open(int _buttonId) throws Exception {
		startHome("MessageActivityGroup");
		current(MessageActivityGroup.getInstance()).findViewById(_buttonId).performClick();
		// An always-true condition ends the wait at its first check; this gives the base case's
		// wait one pass after the click, before the current screen is read.
		waitUntil(() -> true);
		return current(MessageActivityGroup.getInstance());
	}

	/** Waits until the list shows that many rows (its footer included) and loads nothing, and lays them out. */
	static ListView rows(Activity _screen, int _listId, final int _count) throws Exception {
		final ListView list = (ListView) _screen.findViewById(_listId);
		// The count includes the footer row. When a footer exists, the last view's loading layout
		// must also be hidden, meaning its page finished loading. Example: twelve messages show
		// ten rows plus the footer (11); after the second page loads, there are 12 rows and no
		// footer.
		waitUntil(() -> list.getAdapter().getCount() == _count && (list.getFooterViewsCount() == 0
				|| list.getAdapter().getView(_count - 1, null, list).findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE));
		// Lays out the child views; getChildAt returns row views only after this.
		shadowOf(list).populateItems();
		return list;
	}

	/** Taps a row of the list (the footer too) as the user does. */
	static void tap(ListView _list, int _position) throws Exception {
		// A fresh view from the adapter is passed with id 0. The footer position goes through the
		// same item-click path, which is how its next-page load is triggered.
		_list.performItemClick(_list.getAdapter().getView(_position, null, _list), _position, 0);
		waitUntil(() -> true);
	}

	/** The visible texts under the view, each followed by "|". */
	static String texts(View _view) {
		String result = "";
		// A hidden view drops its whole subtree, so GONE or INVISIBLE children add nothing even if
		// they hold text.
		if (_view.getVisibility() != View.VISIBLE)
			return result;
		// Empty TextViews are skipped. The order is depth-first child order, e.g. a row gives
		// "title|author|date|".
		if (_view instanceof TextView && ((TextView) _view).getText().length() > 0)
			result += ((TextView) _view).getText() + "|";
		if (_view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) _view).getChildCount(); i++)
				result += texts(((ViewGroup) _view).getChildAt(i));
		return result;
	}

	/** A date as the screens show it, in that string ("Sent on %1$s"...). */
	static String when(int _resId, Date _date) {
		// The app's locale is used so month names match what the screens print.
		SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", AppManager.getInstance().getLocale());
		String day = format.format(_date);
		// The same formatter is reused with the time pattern. The day and time are joined through
		// text_datetime, then wrapped in the caller's resource string.
		format.applyPattern("HH:mm");
		return text(_resId, text(R.string.text_datetime, day, format.format(_date)));
	}

	/** Opens the context menu of a row of the sent list through its status button. */
	private static AlertDialog contextMenu(ListView _list, int _position) throws Exception {
		// Rows must be laid out before getChildAt can reach the row's status button.
		shadowOf(_list).populateItems();
		_list.getChildAt(_position).findViewById(R.id.right_fragment).performClick();
		waitUntil(() -> true);
		// The menu is whatever dialog was shown last, so any earlier dialog must be dismissed
		// first.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The items of the menu, each followed by "|". */
	private static String items(AlertDialog _menu) {
		String items = "";
		// Each adapter item's string form is a menu label.
		for (int i = 0; i < _menu.getListView().getAdapter().getCount(); i++)
			items += _menu.getListView().getAdapter().getItem(i) + "|";
		return items;
	}

	/** Picks the item of that label in the context menu of the row. */
	private static void pick(ListView _list, int _position, int _labelId) throws Exception {
		AlertDialog menu = contextMenu(_list, _position);
		// Splitting on "|" restores the labels in menu order, so the label's index is its position
		// in the menu.
		int index = Arrays.asList(items(menu).split("\\|")).indexOf(text(_labelId));
		menu.getListView().performItemClick(null, index, 0);
		waitUntil(() -> true);
	}

	private static void back() throws Exception {
		// Goes through the activity group's own back handling, which returns to the group's
		// previous screen.
		MessageActivityGroup.getInstance().onBackPressed();
		waitUntil(() -> true);
	}

	/** The detail screen that the Messages tab shows now, once it shows the record's preview. */
	static Activity loadedDetail() throws Exception {
		// The screen is captured before waiting, so the wait checks that same instance.
		final Activity detail = current(MessageActivityGroup.getInstance());
		waitUntil(() -> detail.findViewById(R.id.fragment_message_rec_preview) != null);
		return detail;
	}

	/** Whether the Messages tab shows that screen now. */
	static boolean shows(Activity _screen) {
		// A screen counts as shown when its decor view is the first child of the group's content
		// frame; comparison is by identity.
		return ((ViewGroup) MessageActivityGroup.getInstance().findViewById(android.R.id.content)).getChildAt(0) == _screen.getWindow().getDecorView();
	}

	// TESTS

	@Test
	public void sentListShowsStatusAndDateTenAPageAndOpensEachMessage() throws Exception {
		logIn("ann@x.y");
		// Twelve messages are created below; the paid plan is needed because the unpaid one allows
		// ten.
		paid(server, "ann@x.y");
		String bob = contact("bob@x.y");
		for (int i = 0; i < 10; i++)
			message("Sent " + i, new Date(), bob);
		// 3600000 ms is one hour ahead, so this message stays scheduled rather than sent.
		Message scheduled = message("Later", new Date(System.currentTimeMillis() + 3600000), bob);
		Message draft = message("Draft", null);
		Activity screen = open(R.id.button_message_list_sent);
		assertTrue(screen instanceof MessageListSentActivity);
		// Twelve messages make a first page of ten rows plus the footer.
		ListView list = rows(screen, R.id.listView_message_list, 11);
		// Being-written messages come first, then scheduled ones, then sent ones, newest first.
		assertEquals("Draft|Ann Lee|" + when(R.string.text_message_sent_date_created, draft.getDateInsert()) + "|", texts(list.getChildAt(0)));
		assertEquals("Later|Ann Lee|" + when(R.string.text_message_sent_date_scheduled, scheduled.getDateToSend()) + "|", texts(list.getChildAt(1)));
		// The exact send time is unknown, so only the text before the date (the format string with
		// an empty argument) is matched.
		assertTrue(texts(list.getChildAt(2)).startsWith("Sent 9|Ann Lee|" + text(R.string.text_message_sent_date_sent, "")));
		assertEquals("Load more|", texts(list.getChildAt(10)));

		// The footer loads the second page, the last
		tap(list, 10);
		// The second page adds the last two sent messages; it is the last page, so the footer
		// goes.
		list = rows(screen, R.id.listView_message_list, 12);
		assertEquals(0, list.getFooterViewsCount());
		assertTrue(texts(list.getChildAt(11)).startsWith("Sent 0|"));

		// A sent one and a scheduled one open the detail, one being written the create screen
		for (int position : new int[] { 2, 1 }) {
			tap(list, position);
			assertTrue(loadedDetail() instanceof MessageDetailSentActivity);
			back();
			assertTrue(shows(screen));
		}
		// Row 0 is the message still being written.
		tap(list, 0);
		assertTrue(current(MessageActivityGroup.getInstance()) instanceof MessageCreateActivity);
	}

	@Test
	public void contextMenuDuplicatesSchedulesDeletesAndOpens() throws Exception {
		// No paid plan here, so the ten-message quota applies.
		logIn("ann@x.y");
		Message hello = message("Hello", new Date(), contact("bob@x.y"));
		message("Draft", null);
		message("Note", null);
		Activity screen = open(R.id.button_message_list_sent);
		// Rows are "Note", "Draft" and the sent "Hello", in that order.
		ListView list = rows(screen, R.id.listView_message_list, 3);
		assertEquals("Edit|Schedule|Delete|", items(contextMenu(list, 0)));
		// Dismissing first makes sure the next getLatestDialog returns the new menu.
		ShadowDialog.getLatestDialog().dismiss();
		waitUntil(() -> true);
		assertEquals("Open|Duplicate|Delete|", items(contextMenu(list, 2)));
		ShadowDialog.getLatestDialog().dismiss();
		waitUntil(() -> true);

		// Duplicate the sent one: a copy being written, on top
		pick(list, 2, R.string.contextMenu_action_duplicate);
		// The copy is inserted at position 0, pushing the others down by one.
		list = rows(screen, R.id.listView_message_list, 4);
		assertTrue(texts(list.getChildAt(0)).startsWith("Hello|Ann Lee|" + text(R.string.text_message_sent_date_created, "")));
		assertEquals(4, server.customer("ann@x.y").messages.size());
		// Four messages are now held on the server, so 10 − 4 leaves 6 on the unpaid quota.
		assertEquals(6, AppManager.getInstance().getLoggedCustomer().getCustomerRights().getRemainingMessage().intValue());

		// Schedule the copy now: it is sent
		pick(list, 0, R.string.contextMenu_action_schedule);
		// The negative button of the schedule alert sends at once, as the next wait confirms.
		click(waitForAlert(null), DialogInterface.BUTTON_NEGATIVE);
		// The copy is the fourth server message, index 3.
		waitUntil(() -> "SENDED".equals(server.customer("ann@x.y").messages.get(3).status));
		assertTrue(texts(list.getChildAt(0)).startsWith("Hello|Ann Lee|" + text(R.string.text_message_sent_date_sent, "")));
		// The copy kept the original's recipient, so there are two deliveries: the original and
		// the copy.
		assertEquals(2, server.deliveriesTo("bob@x.y").size());

		// Delete "Note" after the confirmation
		pick(list, 1, R.string.contextMenu_action_delete);
		AlertDialog confirm = waitForAlert(null);
		assertEquals(text(R.string.alert_delete_request_confirmation, "message"), messageOf(confirm));
		click(confirm, DialogInterface.BUTTON_POSITIVE);
		// Deleting it brings the list back to three rows.
		list = rows(screen, R.id.listView_message_list, 3);
		assertEquals(text(R.string.toast_message_successfully_deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(3, server.customer("ann@x.y").messages.size());
		assertTrue(texts(list.getChildAt(1)).startsWith("Draft|"));

		// Edit opens the one being written, Open the sent one
		pick(list, 1, R.string.contextMenu_action_edit);
		assertTrue(current(MessageActivityGroup.getInstance()) instanceof MessageCreateActivity);
		back();
		pick(list, 2, R.string.contextMenu_action_open);
		Activity detail = current(MessageActivityGroup.getInstance());
		// The detail screen gets its message wrapped in a Mixed under the "mixed" extra.
		assertEquals(hello.getId(), ((Message) ((Mixed) detail.getIntent().getSerializableExtra("mixed")).get()).getId());
	}

	@Test
	public void noMessageShowsNoResultAndDuplicateIsRefusedWhenNoMessageIsLeft() throws Exception {
		logIn("ann@x.y");
		Activity screen = open(R.id.button_message_list_sent);
		ListView list = (ListView) screen.findViewById(R.id.listView_message_list);
		// With no messages, position 0 is the footer itself.
		final View footer = list.getAdapter().getView(0, null, list);
		waitUntil(() -> footer.findViewById(R.id.textView_noresult).getVisibility() == View.VISIBLE);
		assertEquals("No results|", texts(footer));
		// A long press on it opens no menu
		shadowOf(list).populateItems();
		// No assertion follows; the call only has to pass without a menu appearing.
		list.getChildAt(0).showContextMenu();
		// A page whose empty results the server leaves out is an empty page
		MixedList page = new MixedList(new JSONObject("{\"results_count\":0,\"pages_count\":0,\"current_page\":1}"));
		assertTrue(page.isEmpty() && !page.hasResults() && !page.hasNextPage());

		// Ten messages: none left on the unpaid plan; the refresh shows them
		message("Hello", new Date(), contact("bob@x.y"));
		for (int i = 0; i < 9; i++)
			message("Draft " + i, null);
		// Logging in again refreshes the rights, so the app sees that no message is left.
		AppManager.getInstance().setLoggedCustomer(CustomerService.getInstance().login("ann@x.y", "secret"));
		shadowOf((Activity) MainActivity.getInstance()).clickMenuItem(R.id.menu_icon_refresh);
		// The count is ten with no footer, so a footer appears only when another page exists. The
		// sent "Hello" is last, at row 9.
		list = rows(screen, R.id.listView_message_list, 10);
		pick(list, 9, R.string.contextMenu_action_duplicate);
		AlertDialog alert = waitForAlert(null);
		assertEquals(text(R.string.alert_message_create_limit_exceded), messageOf(alert));
		assertEquals(text(R.string.alert_upgrade), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Declining the upgrade must leave both the server and the list at ten messages.
		click(alert, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(10, server.customer("ann@x.y").messages.size());
		assertEquals(10, list.getAdapter().getCount());
	}

	@Test
	public void sentDetailShowsTheMessageSharesItsLinkDuplicatesAndDeletes() throws Exception {
		logIn("ann@x.y");
		paid(server, "ann@x.y");
		// Built by hand rather than with message(), so that an attachment and two recipients can
		// be added.
		String id = MessageService.getInstance().createMessage("Hello", "About Hello", null).getKey().getId();
		upload("record", "file", "rec.mp3", "audio/mpeg", "id_message", id, "id_message_type", "2", "duration", "5");
		upload("attachment", "attachment_file", "doc.pdf", "application/pdf", "id_message", id);
		MessageRecipientService.getInstance().addMessageRecipients(id, new ArrayList<String>(Arrays.asList(contact("bob@x.y"), contact("cy@x.y"))),
				new ArrayList<String>());
		// Scheduling with the current date sends it at once.
		Message sent = MessageService.getInstance().scheduleMessage(id, new Date());
		Activity listScreen = open(R.id.button_message_list_sent);
		tap(rows(listScreen, R.id.listView_message_list, 1), 0);
		Activity detail = loadedDetail();
		String shown = "";
		// Visible texts of the six views, joined in this order.
		for (int view : new int[] { R.id.text_message_detail_title, R.id.text_message_detail_author, R.id.text_message_detail_date,
				R.id.text_message_detail_description, R.id.text_message_detail_recipients, R.id.textView_message_attachment })
			shown += texts(detail.findViewById(view));
		assertEquals("Hello|Ann Lee|" + when(R.string.text_message_sent_date_sent, sent.getDateSendEnd()) + "|About Hello|"
				+ text(R.string.text_message_detail_sent_contacts, 2) + "|doc.pdf|", shown);
		final View preview = detail.findViewById(R.id.fragment_message_rec_preview);
		waitUntil(() -> preview.getVisibility() == View.VISIBLE);

		// The attachment opens in a viewer
		detail.findViewById(R.id.layout_message_attachment).performClick();
		// Clicking the attachment starts a chooser; the ACTION_VIEW intent is wrapped in its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.customer("ann@x.y").messages.get(0).attachmentUrl, view.getDataString());

		// Share hands the message's link to the share provider
		ShareActionProvider provider = (ShareActionProvider) shadowOf((Activity) MainActivity.getInstance()).getOptionsMenu()
				.findItem(R.id.menu_item_share).getActionProvider();
		// The provider's share intent is read back from the ActivityChooserModel that
		// setShareIntent fills. That model is looked up by the provider's private context and
		// history file name, through reflection.
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, ReflectionHelpers.getField(provider, "mContext")),
				ClassParameter.from(String.class, ReflectionHelpers.getField(provider, "mShareHistoryFileName")));
		Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(server.customer("ann@x.y").messages.get(0).shareLink, share.getStringExtra(Intent.EXTRA_TEXT));

		// Duplicate: back to the list, which shows the copy on top
		detail.findViewById(R.id.button_message_detail_sent_duplicate).performClick();
		// Duplicating from the detail returns to the list, which is awaited before reading it.
		waitUntil(() -> shows(listScreen));
		assertEquals(text(R.string.toast_message_successfully_duplicated), ShadowToast.getTextOfLatestToast());
		ListView list = rows(listScreen, R.id.listView_message_list, 2);
		assertTrue(texts(list.getChildAt(0)).startsWith("Hello|Ann Lee|" + text(R.string.text_message_sent_date_created, "")));
		assertEquals(2, server.customer("ann@x.y").messages.size());

		// Delete the sent one from its detail: the list no longer shows it
		tap(list, 1);
		// The delete goes through without a confirmation step in this flow.
		loadedDetail().findViewById(R.id.button_message_detail_delete).performClick();
		waitUntil(() -> shows(listScreen));
		list = rows(listScreen, R.id.listView_message_list, 1);
		assertTrue(texts(list.getChildAt(0)).contains(text(R.string.text_message_sent_date_created, "")));
		assertEquals(1, server.customer("ann@x.y").messages.size());
		// The remaining message is the copy, whose id differs from the original's.
		assertFalse(server.customer("ann@x.y").messages.get(0).id.equals(id));
	}

	@Test
	public void statisticsShowTheServerCountsAndTheRecipientsPageOnThePaidPlan() throws Exception {
		logIn("ann@x.y");
		paid(server, "ann@x.y");
		// Eleven contacts, one more than a recipients page holds.
		String[] ids = new String[11];
		for (int i = 0; i < 11; i++)
			ids[i] = contact("r" + i + "@x.y");
		message("Hello", new Date(), ids);
		// r0 opens and plays it, r1 opens it
		String read = server.deliveriesTo("r0@x.y").get(0).readIdentifier;
		MessageService.getInstance().getMessagesReceivedDetail(read);
		MessageService.getInstance().recordMessagePlayed(read);
		MessageService.getInstance().getMessagesReceivedDetail(server.deliveriesTo("r1@x.y").get(0).readIdentifier);

		tap(rows(open(R.id.button_message_list_sent), R.id.listView_message_list, 1), 0);
		loadedDetail().findViewById(R.id.button_message_detail_sent_statistics).performClick();
		waitUntil(() -> true);
		Activity stats = current(MessageActivityGroup.getInstance());
		// getRootView walks up to the window, so every statistic is collected. The regex drops
		// each segment containing a letter, leaving numbers, percentages and "-". With 11
		// recipients, 2 openers show as 18% and 1 player as 9%.
		assertEquals("11|11|-|2|18%|1|9%|18%|", texts(stats.findViewById(R.id.layout_message_sent_statistics_various).getRootView())
				.replaceAll("[^|]*[a-zA-Z][^|]*\\|", ""));
		// The upgrade button is hidden on the paid plan.
		assertEquals(View.GONE, stats.findViewById(R.id.button_message_sent_statistics_upgrade).getVisibility());
		// r2 opens it: the refresh shows it
		MessageService.getInstance().getMessagesReceivedDetail(server.deliveriesTo("r2@x.y").get(0).readIdentifier);
		shadowOf((Activity) MainActivity.getInstance()).clickMenuItem(R.id.menu_icon_refresh);
		final TextView openers = (TextView) stats.findViewById(R.id.text_message_sent_statistics_opener_value);
		// The statistics were loaded before r2 opened, so only the refresh raises the openers
		// count from 2 to 3.
		waitUntil(() -> openers.getText().toString().equals("3"));

		// The recipients, ten a page, with their dates
		stats.findViewById(R.id.layout_message_sent_statistics_various).performClick();
		// Robolectric records started activities instead of launching them, so the recipients
		// screen is built from the recorded intent.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity recipients = Robolectric.buildActivity(MessageDetailSentRecipientsActivity.class, intent).setup().get();
		// Eleven recipients make ten rows plus the footer; after the footer is tapped, there are
		// eleven rows and no footer.
		ListView list = rows(recipients, R.id.listView_message_sent_recipients, 11);
		WebServiceStandIn.Delivery r0 = server.deliveriesTo("r0@x.y").get(0);
		assertEquals("Bob Ray|r0@x.y|" + when(R.string.text_message_sent_statistics_detail_open_date, r0.dateOpened) + "|"
				+ when(R.string.text_message_sent_statistics_detail_read_date, r0.dateRead) + "|", texts(list.getChildAt(0)));
		assertEquals("Bob Ray|r3@x.y|" + text(R.string.text_message_sent_statistics_detail_open_date, "-") + "|"
				+ text(R.string.text_message_sent_statistics_detail_read_date, "-") + "|", texts(list.getChildAt(3)));
		tap(list, 10);
		list = rows(recipients, R.id.listView_message_sent_recipients, 11);
		assertEquals(0, list.getFooterViewsCount());
		assertTrue(texts(list.getChildAt(10)).startsWith("Bob Ray|r10@x.y|"));
	}

	@Test
	public void statisticsOfTheUnpaidPlanOfferTheUpgradeInsteadOfTheRatesAndDates() throws Exception {
		logIn("ann@x.y");
		// This test stays on the unpaid plan.
		message("Hello", new Date(), contact("bob@x.y"));
		MessageService.getInstance().getMessagesReceivedDetail(server.deliveriesTo("bob@x.y").get(0).readIdentifier);
		tap(rows(open(R.id.button_message_list_sent), R.id.listView_message_list, 1), 0);
		loadedDetail().findViewById(R.id.button_message_detail_sent_statistics).performClick();
		waitUntil(() -> true);
		Activity stats = current(MessageActivityGroup.getInstance());
		for (int id : new int[] { R.id.layout_message_sent_statistics_row1, R.id.layout_message_sent_statistics_row2, R.id.layout_message_sent_statistics_row3 })
			assertEquals(View.GONE, stats.findViewById(id).getVisibility());
		// The people count is still shown.
		assertEquals("1", ((TextView) stats.findViewById(R.id.text_message_sent_statistics_various_people)).getText().toString());
		assertEquals(View.VISIBLE, stats.findViewById(R.id.button_message_sent_statistics_upgrade).getVisibility());

		stats.findViewById(R.id.layout_message_sent_statistics_various).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity recipients = Robolectric.buildActivity(MessageDetailSentRecipientsActivity.class, intent).setup().get();
		ListView list = rows(recipients, R.id.listView_message_sent_recipients, 1);
		// On the unpaid plan, both dates read as not available, even though this recipient opened
		// the message.
		assertEquals("Bob Ray|bob@x.y|" + text(R.string.text_message_sent_statistics_detail_open_date, text(R.string.not_available)) + "|"
				+ text(R.string.text_message_sent_statistics_detail_read_date, text(R.string.not_available)) + "|", texts(list.getChildAt(0)));
	}
}
