package com.pelsavan.wideovox;

import static com.pelsavan.wideovox.MessageSentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.host.WebServiceStandIn;
import com.pelsavan.wideovox.model.Message;
import com.pelsavan.wideovox.ui.activity.MessageDetailReceivedActivity;
import com.pelsavan.wideovox.ui.activity.MessageListReceivedActivity;
import com.pelsavan.wideovox.webservice.CustomerService;
import com.pelsavan.wideovox.webservice.MessageRecipientService;
import com.pelsavan.wideovox.webservice.MessageService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MessageReceivedTest extends WideoVoxTestCase {

	/** Logs in as another customer, as a new start of the app would. */
	private static void switchTo(String _email) throws Exception {
		resetApp();
		if (WebServiceStandIn.start().customer(_email) == null)
			logIn(_email);
		else
			AppManager.getInstance().setLoggedCustomer(CustomerService.getInstance().login(_email, "secret"));
	}

	@Test
	public void receivedListShowsAuthorAndDatePagesAndDeletesAfterTheConfirmation() throws Exception {
		logIn("ann@x.y");
		MessageSentTest.paid(server, "ann@x.y");
		String bob = contact("bob@x.y");
		// Eleven messages are one more than a page: the first load shows ten rows plus a "Load
		// more" footer, eleven children in all.
		for (int i = 0; i < 11; i++)
			message("Hello " + i, new Date(), bob);
		switchTo("bob@x.y");
		Activity screen = open(R.id.button_message_list_received);
		assertTrue(screen instanceof MessageListReceivedActivity);
		ListView list = rows(screen, R.id.listView_message_list, 11);
		List<WebServiceStandIn.Delivery> deliveries = server.deliveriesTo("bob@x.y");
		// Row 0 holds the newest message, Hello 10, the eleventh delivery, so its expected date
		// comes from deliveries.get(10). texts ends each view's text with "|", and the empty last
		// field leaves a trailing "|".
		assertEquals("Hello 10|Ann Lee|" + when(R.string.text_message_received_date, deliveries.get(10).dateReceived) + "|", texts(list.getChildAt(0)));
		assertEquals("Load more|", texts(list.getChildAt(10)));
		// Tapping the footer at index 10 loads the last message. The list then has eleven message
		// rows, no footer, and Hello 0 at the bottom.
		tap(list, 10);
		list = rows(screen, R.id.listView_message_list, 11);
		assertEquals(0, list.getFooterViewsCount());
		assertTrue(texts(list.getChildAt(10)).startsWith("Hello 0|Ann Lee|"));
		// A message whose author the server sends as null is built, with an empty author
		assertNotNull(new Message(new JSONObject("{\"message\":{\"title\":\"Hi\",\"customer_author\":null}}")).getAuthor());

		// Delete: "No" keeps it, "Yes" deletes it
		list.getChildAt(0).findViewById(R.id.right_fragment).performClick();
		AlertDialog confirm = waitForAlert(null);
		assertEquals(text(R.string.alert_delete_request_confirmation, "message"), messageOf(confirm));
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(deliveries.get(10).deleted);
		// After "No", the same row is tapped again, so the confirmation must appear a second time.
		list.getChildAt(0).findViewById(R.id.right_fragment).performClick();
		click(waitForAlert(confirm), DialogInterface.BUTTON_POSITIVE);
		// After "Yes", the list shrinks from eleven rows to ten, and Hello 9 becomes the top row.
		list = rows(screen, R.id.listView_message_list, 10);
		assertEquals(text(R.string.toast_message_successfully_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(deliveries.get(10).deleted);
		assertTrue(texts(list.getChildAt(0)).startsWith("Hello 9|"));
	}

	@Test
	public void receivedDetailMarksItOpenedAndReadOpensTheAttachmentAndDeletes() throws Exception {
		logIn("ann@x.y");
		MessageSentTest.paid(server, "ann@x.y");
		// One message with a record, an attachment and a single recipient is built through the
		// services and scheduled for now, so bob receives exactly one delivery.
		String id = MessageService.getInstance().createMessage("Hello", "About Hello", null).getKey().getId();
		upload("record", "file", "rec.mp4", "video/mp4", "id_message", id, "id_message_type", "1", "duration", "5");
		upload("attachment", "attachment_file", "doc.pdf", "application/pdf", "id_message", id);
		MessageRecipientService.getInstance().addMessageRecipients(id, new ArrayList<String>(Arrays.asList(contact("bob@x.y"))), new ArrayList<String>());
		MessageService.getInstance().scheduleMessage(id, new Date());
		switchTo("bob@x.y");
		Activity listScreen = open(R.id.button_message_list_received);
		tap(rows(listScreen, R.id.listView_message_list, 1), 0);
		Activity detail = loadedDetail();
		assertTrue(detail instanceof MessageDetailReceivedActivity);
		final WebServiceStandIn.Delivery delivery = server.deliveriesTo("bob@x.y").get(0);
		// Opening the detail stamps dateOpened on the delivery but leaves dateRead empty. Only
		// playing the record sets dateRead.
		assertNotNull(delivery.dateOpened);
		assertNull(delivery.dateRead);
		String shown = "";
		for (int view : new int[] { R.id.text_message_detail_title, R.id.text_message_detail_author, R.id.text_message_detail_date,
				R.id.text_message_detail_description, R.id.textView_message_attachment })
			shown += texts(detail.findViewById(view));
		assertEquals("Hello|" + text(R.string.text_message_received_author, "Ann Lee") + "|"
				+ when(R.string.text_message_received_date, delivery.dateReceived) + "|About Hello|doc.pdf|", shown);

		// Playing the record opens the player and marks it read
		detail.findViewById(R.id.imageView_upload_preview_play).performClick();
		// The started activity carries the player intent in EXTRA_INTENT, and that player intent
		// is the one checked here.
		Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(delivery.message.recordUrl, player.getDataString());
		assertEquals("video/*", player.getType());
		// The read mark is polled for, because the click does not set it before performClick
		// returns.
		waitUntil(() -> delivery.dateRead != null);

		// The attachment opens in a viewer
		detail.findViewById(R.id.layout_message_attachment).performClick();
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(delivery.message.attachmentUrl, viewer.getDataString());

		// Delete: back to the list, empty
		detail.findViewById(R.id.button_message_detail_delete).performClick();
		// Deleting from the detail screen ends on the list screen, which is then empty.
		waitUntil(() -> shows(listScreen));
		assertEquals(text(R.string.toast_message_successfully_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(delivery.deleted);
		rows(listScreen, R.id.listView_message_list, 0);

		// The sender's statistics count it opened and read
		switchTo("ann@x.y");
		// The detail is fetched as ann, the sender. Bob's open and his playback each count once,
		// giving one opener and one reader.
		Message sent = MessageService.getInstance().getMessageSentDetail(id);
		assertEquals(1, sent.getOpenersCount().intValue());
		assertEquals(1, sent.getReadersCount().intValue());
	}
}
