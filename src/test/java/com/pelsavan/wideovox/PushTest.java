/*
 * Robolectric tests of GCM push handling, run against a WebServiceStandIn server. A sender
 * account, built through the app's services, delivers recorded messages to an address. push() then
 * broadcasts a JSON "message" extra, runs the GcmService the receiver started, and reads the
 * notification posted under GcmService.NOTIFICATION_ID. Tapping replays the notification's saved
 * intent into SplashScreenActivity, which starts NotificationActivity, which starts
 * MessageDetailReceivedActivity for the read URL. Robolectric only records started activities and
 * services, so each hop is rebuilt from its recorded intent.
 */
package com.pelsavan.wideovox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.belrato.jsonrpc.JSONRPCHttpClient;
import com.pelsavan.wideovox.core.Constants;
import com.pelsavan.wideovox.gcm.GcmService;
import com.pelsavan.wideovox.gcm.NotificationIntentReceiver;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.ui.activity.MessageDetailReceivedActivity;
import com.pelsavan.wideovox.ui.activity.NotificationActivity;
import com.pelsavan.wideovox.ui.activity.SplashScreenActivity;
import com.pelsavan.wideovox.webservice.ContactService;
import com.pelsavan.wideovox.webservice.MessageRecipientService;
import com.pelsavan.wideovox.webservice.MessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.FutureTask;

public class PushTest extends WideoVoxTestCase {

	private static final String BOB = "bob@example.com";
	private final Application app = RuntimeEnvironment.getApplication();

	/** A new sender account sends recorded messages of those titles to that e-mail now, one after the other; returns the last id. */
	private String send(String _to, String... _titles) throws Exception {
		// Clearing the session makes the sender's login start a new session rather than reuse the
		// previous account's.
		JSONRPCHttpClient.session_id = null;
		logIn("sender@example.com");
		Contact contact = ContactService.getInstance().saveContact(new Contact("Bob", "Ray", _to), null);
		String id = null;
		for (String title : _titles) {
			id = MessageService.getInstance().createMessage(title, "Hi there", null).getKey().getId();
			// Each upload sends a video record with duration 5; only the HTTP status is checked.
			HttpURLConnection upload = (HttpURLConnection) new URL(Constants.getWebserviceUploadRecordUri() + "?ak=" + Constants.API_KEY
					+ "&PHPSESSID=" + JSONRPCHttpClient.session_id).openConnection();
			upload.setDoOutput(true);
			upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
			OutputStream out = upload.getOutputStream();
			out.write(("--B\r\nContent-Disposition: form-data; name=\"id_message\"\r\n\r\n" + id + "\r\n--B\r\nContent-Disposition: form-data; "
					+ "name=\"duration\"\r\n\r\n5\r\n--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"r.mp4\"\r\n"
					+ "Content-Type: video/mp4\r\n\r\nvideo\r\n--B--\r\n").getBytes("UTF-8"));
			out.close();
			assertEquals(200, upload.getResponseCode());
			MessageRecipientService.getInstance().addMessageRecipients(id, new ArrayList<String>(Arrays.asList(contact.getId())), new ArrayList<String>());
			// Scheduled now, so each title is delivered at once, in creation order. With two
			// titles, the deliveries are at indexes 0 and 1.
			MessageService.getInstance().scheduleMessage(id, new Date());
		}
		return id;
	}

	private String readUrl(String _identifier) {
		return "wdvox://message/read/recipient/" + _identifier;
	}

	/** A GCM message with that "message" extra reaches the app; returns the notification it shows, or null. */
	private Notification push(String _message) {
		// The broadcast carries the category of the app's package. Idling the main looper runs the
		// receiver, whose started service is then built and run by hand.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", _message));
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildIntentService(GcmService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		// This is null when no notification was posted. Every push uses the same id, so a later
		// one replaces an earlier one.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmService.NOTIFICATION_ID);
	}

	/** Taps the notification: the splash screen starts with a copy of its intent (and the home), then the notification screen it opens. */
	private NotificationActivity tap(Notification _notification) throws Exception {
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
				new Intent(shadowOf(_notification.contentIntent).getSavedIntent())).setup().get();
		waitUntil(() -> splash.isFinishing());
		Intent started, notification = null;
		// All started activities are drained, and the last one aimed at NotificationActivity is
		// kept; the home screen and any others are discarded.
		while ((started = shadowOf(app).getNextStartedActivity()) != null)
			if (started.getComponent().getClassName().equals(NotificationActivity.class.getName()))
				notification = started;
		return Robolectric.buildActivity(NotificationActivity.class, notification).setup().get();
	}

	/** The received-message screen of that intent: its title and description. */
	private String detail(Intent _intent) throws Exception {
		assertEquals(MessageDetailReceivedActivity.class.getName(), _intent.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(MessageDetailReceivedActivity.class, _intent).setup().get();
		waitUntil(() -> true);
		// The result is "title / description".
		return ((TextView) detail.findViewById(R.id.text_message_detail_title)).getText() + " / "
				+ ((TextView) detail.findViewById(R.id.text_message_detail_description)).getText();
	}

	@Test
	public void theAppRegistersItsGcmIdAndMessagesToTheCustomerArePushed() throws Exception {
		logIn(BOB);
		// Registration runs asynchronously, so the token is awaited.
		waitUntil(() -> !server.customer(BOB).deviceTokens.isEmpty());
		assertEquals(Arrays.asList("regid-" + text(R.string.gcm_sender_id) + "-" + app.getPackageName()), server.customer(BOB).deviceTokens);
		// the app start and resetApp may both have registered: let every call in flight end before the sender logs in
		FutureTask<Void> registered = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(registered);
		registered.get();

		String id = send(BOB, "Hello");
		assertTrue(server.deliveriesTo(BOB).get(0).pushed);
		assertEquals(1, (int) MessageService.getInstance().getMessageSentDetail(id).getPushCount());
		// The sender logged in after the registrations ended, so no token went to the sender's
		// account.
		assertTrue(server.customer("sender@example.com").deviceTokens.isEmpty());
	}

	@Test
	public void tappingAPushShowsTheReceivedMessage() throws Exception {
		send(BOB, "Lunch on Friday", "Budget review");
		JSONRPCHttpClient.session_id = null;
		logIn(BOB);
		push("{\"msg\":\"Ann sent you: Lunch on Friday\",\"url\":\"" + readUrl(server.deliveriesTo(BOB).get(0).readIdentifier) + "\"}");
		// The second push replaces the first, so the notification checked is the one for "Budget
		// review".
		Notification notification = push("{\"msg\":\"Ann sent you: Budget review\",\"url\":\"" + readUrl(server.deliveriesTo(BOB).get(1).readIdentifier) + "\"}");
		assertEquals("WideoVox", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Ann sent you: Budget review", notification.extras.getString(Notification.EXTRA_TEXT));

		final NotificationActivity screen = tap(notification);
		// NotificationActivity finishes after starting the detail screen.
		waitUntil(() -> screen.isFinishing());
		assertEquals("Budget review / Hi there", detail(shadowOf(screen).getNextStartedActivity()));
		// Showing the detail marks the delivery opened on the server.
		assertTrue(server.deliveriesTo(BOB).get(1).dateOpened != null);
	}

	@Test
	public void aPushWithoutMsgOrUrlShowsNoNotification() throws Exception {
		// Each push lacks one of "msg" and "url", and neither posts a notification.
		assertNull(push("{\"msg\":\"Hello\"}"));
		assertNull(push("{\"url\":\"" + readUrl("abc") + "\"}"));
	}

	@Test
	public void anUnknownIdentifierShowsTheServerMessage() throws Exception {
		logIn(BOB);
		NotificationActivity screen = tap(push("{\"msg\":\"Hello\",\"url\":\"" + readUrl("unknown") + "\"}"));
		AlertDialog alert = waitForAlert(null);
		assertEquals("This message does not exist.", messageOf(alert));
		// The neutral button closes the screen without starting any activity.
		click(alert, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void theNotificationReceiverRoutesAUrlAndIgnoresABroadcastWithout() throws Exception {
		send(BOB, "Hello");
		// A broadcast without a "url" extra starts nothing.
		app.sendBroadcast(new Intent(app, NotificationIntentReceiver.class));
		waitUntil(() -> true);
		assertNull(shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(new Intent(app, NotificationIntentReceiver.class).putExtra("url", readUrl(server.deliveriesTo(BOB).get(0).readIdentifier)));
		// peekNextStartedActivity waits without consuming the intent; getNextStartedActivity then
		// takes it.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("Hello / Hi there", detail(shadowOf(app).getNextStartedActivity()));
	}
}
