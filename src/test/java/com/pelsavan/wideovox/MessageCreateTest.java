/*
 * Exercises the message creation screen inside the Messages tab: the text dialog, the audio and
 * video recorders, picked media, attachments, recipients, scheduling and deletion. Each part is
 * checked on screen and in the server's stored message. Every test starts with openNewMessage,
 * which logs in, can move the account to the paid plan, and opens the create screen from the tab.
 * Recorders, the picker and file choosers are started for result by the tab's group. The tests
 * build them with Robolectric, act in them, and hand their result back with the tabs paused around
 * it. Uploads are started as an UploadService intent and run in place by runUpload.
 */
package com.pelsavan.wideovox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alexbbb.uploadservice.UploadService;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.host.WebServiceStandIn;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.ContactList;
import com.pelsavan.wideovox.model.Group;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.ui.activity.AddActivity;
import com.pelsavan.wideovox.ui.activity.MessageCreateRecipientListActivity;
import com.pelsavan.wideovox.ui.activity.MessageCreateActivity;
import com.pelsavan.wideovox.ui.activity.RecordAudioActivity;
import com.pelsavan.wideovox.ui.activity.RecordVideoActivity;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;
import com.pelsavan.wideovox.ui.tabActivity.MainActivity;
import com.pelsavan.wideovox.webservice.ContactService;
import com.pelsavan.wideovox.webservice.MessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;

public class MessageCreateTest extends WideoVoxTestCase {

	private static final String EMAIL = "ann@x.y";

	/**
	 * Used to take started services and activities, send upload broadcasts and locate storage
	 * folders.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;
	private MessageActivityGroup group;
	private MessageCreateActivity create;
	/**
	 * The alert that alert() returned last. alert() skips it so each call waits for a newly shown
	 * one, and tests click it after reading its message.
	 */
	private AlertDialog lastAlert = null;

	/** Logged in (with the configuration the splash screen loads), on the Messages tab, then on a new message */
	private void openNewMessage(boolean _paid) throws Exception {
		logIn(EMAIL);
		if (_paid) {
			server.setPaidPlan(EMAIL);
			// Only the server's plan changes. Invalidating the app's logged customer makes it pick
			// up the paid rights that attachments and scheduling later depend on.
			AppManager.getInstance().invalidateLoggedCustomer();
		}
		main = startHome("MessageActivityGroup");
		group = MessageActivityGroup.getInstance();
		// The create button lives on the tab's current screen, and the create screen then replaces
		// it in the group.
		current(group).findViewById(R.id.button_message_create).performClick();
		create = (MessageCreateActivity) current(group);
		waitUntil(() -> true);
	}

	private WebServiceStandIn.Message stored() {
		// Each test makes at most one message through the screen, so the account's first stored
		// message is the one under test.
		return server.customer(EMAIL).messages.get(0);
	}

	private String shown(int _id) {
		return ((TextView) create.findViewById(_id)).getText().toString();
	}

	/** The newest alert on screen that is not the last one taken (nor a loading dialog) */
	private AlertDialog alert() throws Exception {
		final AlertDialog[] found = new AlertDialog[1];
		// Every shown dialog is scanned and the last match kept, so the newest one wins.
		// ProgressDialog extends AlertDialog, hence its explicit exclusion.
		waitUntil(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
				if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog != lastAlert && dialog.isShowing())
					found[0] = (AlertDialog) dialog;
			return found[0] != null;
		});
		// Stored before being returned, so the next call waits for a different alert.
		return lastAlert = found[0];
	}

	private void waitForTask() throws Exception {
		// isLoading covers the screen's web task. Waiting for it lets the server checks see that
		// task's effect.
		waitUntil(() -> !create.isLoading());
	}

	/** The text dialog: types a title and a description and saves */
	private void saveText(String _title, String _description) throws Exception {
		// Clicking the content area opens the text dialog, which is then the latest dialog.
		create.findViewById(R.id.layout_message_create_content).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text_title)).setText(_title);
		((EditText) dialog.findViewById(R.id.text_description)).setText(_description);
		dialog.findViewById(R.id.button_save).performClick();
		waitUntil(() -> true);
		// Saving starts a web task: the first save creates the message, and later saves update it.
		waitForTask();
	}

	/** Pauses or resumes the tab host (and the screen it shows), as Android does around another activity */
	private void pauseTabs(boolean _pause) {
		// The private mInstrumentation field is read by reflection so that the lifecycle calls go
		// through Instrumentation, as they do on a device.
		Instrumentation instrumentation = ReflectionHelpers.getField(main, "mInstrumentation");
		if (_pause)
			instrumentation.callActivityOnPause(main);
		else
			instrumentation.callActivityOnResume(main);
	}

	/** Hands a result of an activity the group started back to the group, as Android does: the tabs were paused
	 * while it showed, get the result, then resume */
	private void handBack(IntentForResult _started, Activity _finished) throws Exception {
		assertTrue(_finished.isFinishing());
		pauseTabs(true);
		// The result reaches the group, which started the activity, between pause and resume.
		// Android delivers onActivityResult in that same order.
		shadowOf((Activity) group).receiveResult(_started.intent, shadowOf(_finished).getResultCode(), shadowOf(_finished).getResultIntent());
		pauseTabs(false);
		// Once back, the screen may start a web task with the result, which waitForTask waits out.
		waitUntil(() -> true);
		waitForTask();
	}

	/** Runs the upload that the screen started */
	private void runUpload() throws Exception {
		// The next service started from the application must be the upload. Building the
		// IntentService and calling handleIntent runs it within the test.
		Intent upload = shadowOf(app).getNextStartedService();
		assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
		Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
		waitUntil(() -> true);
	}

	/** Writes a file of that size, as the recorder or the phone's storage holds it */
	private static File file(String _path, int _size) throws Exception {
		File file = new File(_path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// The content is _size zero bytes. The tests check only sizes, for example 5000 bytes for
		// the attachment.
		out.write(new byte[_size]);
		out.close();
		return file;
	}

	/** Records audio with RecordAudioActivity (the media player gives every file _seconds) and hands it back */
	private void recordAudio(final int _seconds) throws Exception {
		// Every source the player opens reports _seconds, for example 30 gives 30000 ms, later
		// stored as recordDuration 30.
		ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(_seconds * 1000, 0));
		create.findViewById(R.id.Ibutton_message_create_rec_audio).performClick();
		IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
		// Request codes: 2 for the audio recorder, 1 for the video recorder, 3 for the attachment
		// chooser.
		assertEquals(2, started.requestCode);
		RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class, new Intent(started.intent)).setup().get();
		// The recorder opens with its duration-limit alert, which must be dismissed before
		// recording.
		click(alert(), DialogInterface.BUTTON_NEGATIVE);
		// The first click starts recording and the second stops it. Upload then sets the result,
		// whose data URI names the record's file.
		recorder.findViewById(R.id.button_record).performClick();
		recorder.findViewById(R.id.button_record).performClick();
		recorder.findViewById(R.id.button_upload).performClick();
		// A 4000-byte file is written at the path of the result's URI, so the upload that follows
		// has a file to read.
		file(shadowOf(recorder).getResultIntent().getData().getPath(), 4000);
		handBack(started, recorder);
	}

	@Test
	public void textDialogCreatesThenEditsTheMessage() throws Exception {
		openNewMessage(false);
		assertEquals("-", shown(R.id.text_message_create_content_title));
		saveText("Hello", "First words");
		assertEquals("Hello", shown(R.id.text_message_create_content_title));
		assertEquals("First words", shown(R.id.text_message_create_content_description));
		assertEquals("Hello", stored().title);
		// The new message takes one of the plan's 10, leaving 9.
		assertEquals(9, (int) AppManager.getInstance().getLoggedCustomer().getCustomerRights().getRemainingMessage());

		// A second save updates the same message, still 1 stored. An empty description shows as
		// "-".
		saveText("Hello again", "");
		assertEquals(1, server.customer(EMAIL).messages.size());
		assertEquals("Hello again", stored().title);
		assertEquals("Hello again", shown(R.id.text_message_create_content_title));
		assertEquals("-", shown(R.id.text_message_create_content_description));
	}

	/**
	 * A 30-second record creates the message first and uploads with a shown progress. A completion
	 * whose body is not JSON offers a retry, which uploads again. The stored record has type 2, an
	 * .mp3 URL and duration 30. Deleting it brings the record fragment back.
	 */
	@Test
	public void recordedAudioIsUploadedShownAndDeleted() throws Exception {
		openNewMessage(false);
		recordAudio(30);
		// lastAlert here is the recorder's opening alert; on this plan its limit reads "1 minute".
		assertEquals(text(R.string.alert_message_create_rec_duration_limit, "1 minute"), messageOf(lastAlert));
		// the message was created first, the upload shows its progress
		assertEquals(1, server.customer(EMAIL).messages.size());
		assertEquals(View.VISIBLE, create.findViewById(R.id.layout_message_create_progress).getVisibility());
		// An answer of the upload that is not JSON offers the retry, which uploads the record again
		shadowOf(app).getNextStartedService();
		// The broadcast has the shape UploadService sends on completion: status completed, HTTP
		// 200, but a body that is not JSON.
		app.sendBroadcast(new Intent(UploadService.BROADCAST_ACTION).putExtra(UploadService.STATUS, UploadService.STATUS_COMPLETED)
				.putExtra(UploadService.SERVER_RESPONSE_CODE, 200).putExtra(UploadService.RESPONSE_BODY, "<html>Bad gateway</html>"));
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		runUpload();
		assertEquals(View.GONE, create.findViewById(R.id.layout_message_create_progress).getVisibility());
		assertTrue(stored().recordUrl.endsWith(".mp3"));
		assertEquals(2, stored().type);
		assertEquals(30, stored().recordDuration);
		assertNotNull(create.findViewById(R.id.fragment_message_rec_preview));
		assertEquals(View.VISIBLE, create.findViewById(R.id.upload_delete).getVisibility());

		create.findViewById(R.id.upload_delete).performClick();
		assertEquals(text(R.string.alert_delete_request_confirmation, text(R.string.record)), messageOf(alert()));
		click(lastAlert, DialogInterface.BUTTON_POSITIVE);
		waitForTask();
		assertNull(stored().recordUrl);
		// After the delete the preview fragment gives way to the record fragment, and the delete
		// icon hides.
		assertNotNull(create.findViewById(R.id.fragment_message_rec));
		assertEquals(View.GONE, create.findViewById(R.id.upload_delete).getVisibility());

		// A limit of ninety minutes is told in hours and minutes
		ReflectionHelpers.setField(AppManager.getInstance().getLoggedCustomer().getCustomerRights(), "max_message_duration", 90);
		openRecorder(R.id.Ibutton_message_create_rec_audio, RecordAudioActivity.class);
		assertEquals(text(R.string.alert_message_create_rec_duration_limit, "1 hour 30 minutes"), messageOf(lastAlert));
	}

	/** Opens a recorder with the create screen's button, past its duration alert */
	private <T extends Activity> T openRecorder(int _buttonId, Class<T> _class) throws Exception {
		create.findViewById(_buttonId).performClick();
		// Unlike recordAudio, the started intent is not kept, so nothing is handed back to the
		// group.
		IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
		T recorder = Robolectric.buildActivity(_class, new Intent(started.intent)).setup().get();
		click(alert(), DialogInterface.BUTTON_NEGATIVE);
		return recorder;
	}

	@Test
	public void recordersReportWhatFailsAndCanRecordAgain() throws Exception {
		openNewMessage(false);
		RuntimeEnvironment.setQualifiers("+land");
		// No camera opens: record does nothing
		RecordVideoActivity video = openRecorder(R.id.Ibutton_message_create_rec_video, RecordVideoActivity.class);
		// No camera info exists yet, so record leaves the recorder open without any result.
		video.findViewById(R.id.button_record).performClick();
		assertFalse(video.isFinishing());

		// The app's media folders cannot be made (their places lead into a file): the recorders say so
		File full = file(app.getCacheDir() + "/full", 1);
		Path[] folders = new Path[2];
		// Index 0 is the Music folder, used by audio, and 1 is the Movies folder, used by video;
		// each entry is named after the app.
		for (int i = 0; i < 2; i++)
			folders[i] = Files.createSymbolicLink(new File(Environment.getExternalStoragePublicDirectory(i == 0 ? Environment.DIRECTORY_MUSIC
					: Environment.DIRECTORY_MOVIES), AppManager.getInstance().getAppConfig().getAppName()).toPath(), new File(full, "" + i).toPath());
		RecordAudioActivity audio = openRecorder(R.id.Ibutton_message_create_rec_audio, RecordAudioActivity.class);
		audio.findViewById(R.id.button_record).performClick();
		assertEquals(text(R.string.error_application), messageOf(alert()));
		click(lastAlert, DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, audio.findViewById(R.id.button_library).getVisibility());
		// The private recording flag, read by reflection, shows that the failed start left the
		// recorder idle, with the library button still offered.
		assertFalse((Boolean) ReflectionHelpers.getField(audio, "recording"));
		// A camera now exists, so the video recorder reaches its folder and fails there; its
		// recorder field stays null.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		video = openRecorder(R.id.Ibutton_message_create_rec_video, RecordVideoActivity.class);
		video.findViewById(R.id.button_record).performClick();
		assertEquals(text(R.string.error_application), messageOf(alert()));
		assertNull(ReflectionHelpers.getField(video, "recorder"));

		// With its folder back, the audio recorder records again; a record that the player cannot open is reported
		Files.delete(folders[0]);
		// No media info makes the player unable to open the record. EMULATE has the shadow player
		// treat calls in a wrong state as a device player would, so play fails and is reported as
		// an application error.
		ShadowMediaPlayer.setMediaInfoProvider(_source -> null);
		ShadowMediaPlayer.setCreateListener((_player, _shadow) -> _shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		audio.findViewById(R.id.button_record).performClick();
		audio.findViewById(R.id.button_record).performClick();
		audio.findViewById(R.id.button_play).performClick();
		assertEquals(text(R.string.error_application), messageOf(alert()));
	}

	/**
	 * A video recorded with a camera present is handed back and uploaded, and is stored with type
	 * 1 and an .mp4 URL. Going to the background in mid-recording ends that recording, and record
	 * afterwards starts a new one.
	 */
	@Test
	public void videoRecordedWithTheCameraIsUploaded() throws Exception {
		openNewMessage(false);
		saveText("Clip", "");
		ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		RuntimeEnvironment.setQualifiers("+land");
		create.findViewById(R.id.Ibutton_message_create_rec_video).performClick();
		IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		ActivityController<RecordVideoActivity> controller = Robolectric.buildActivity(RecordVideoActivity.class, new Intent(started.intent)).setup();
		RecordVideoActivity recorder = controller.get();
		click(alert(), DialogInterface.BUTTON_NEGATIVE);
		recorder.findViewById(R.id.button_record).performClick();
		// Moves the main looper's clock 2 seconds on, so the recording runs for a while before the
		// next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The app goes to the background, which ends that recording; back, record starts a new one
		controller.pause().stop().restart().start().resume();
		recorder.findViewById(R.id.button_record).performClick();
		assertFalse(recorder.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		recorder.findViewById(R.id.button_record).performClick();
		// The record's file at the result's path is 8000 bytes.
		file(shadowOf(recorder).getResultIntent().getData().getPath(), 8000);
		handBack(started, recorder);
		assertEquals(View.VISIBLE, create.findViewById(R.id.layout_message_create_progress).getVisibility());
		runUpload();
		assertTrue(stored().recordUrl.endsWith(".mp4"));
		assertEquals(1, stored().type);
		assertNotNull(create.findViewById(R.id.fragment_message_rec_preview));
	}

	/**
	 * Four files come from the phone's storage through the audio recorder's library. clip.3gp is
	 * refused as a video type. long.mp3, at 300000 ms (5 minutes), is refused as too long and
	 * offers the subscribe page. broken.mp3, with no media info, is refused as an audio type. Only
	 * song.mp3, at 40000 ms, is uploaded.
	 */
	@Test
	public void pickedMediaOfAWrongTypeOrTooLongIsRefused() throws Exception {
		openNewMessage(false);
		saveText("Picked", "");
		String storage = app.getExternalFilesDir(null).getPath();
		for (String name : new String[] { "clip.3gp", "long.mp3", "broken.mp3", "song.mp3" }) {
			final int millis = name.startsWith("long") ? 300000 : 40000;
			final boolean broken = name.startsWith("broken");
			// The lambda captures this pass's broken and millis, so each file gets its own
			// duration.
			ShadowMediaPlayer.setMediaInfoProvider(_source -> broken ? null : new ShadowMediaPlayer.MediaInfo(millis, 0));
			create.findViewById(R.id.Ibutton_message_create_rec_audio).performClick();
			IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
			RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class, new Intent(started.intent)).setup().get();
			click(alert(), DialogInterface.BUTTON_NEGATIVE);
			recorder.findViewById(R.id.button_library).performClick();
			IntentForResult pick = shadowOf(recorder).getNextStartedActivityForResult();
			// The library button asks for any audio content, through ACTION_GET_CONTENT.
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
			assertEquals("audio/*", pick.intent.getType());
			// The chooser's answer is a 2000-byte file in the app's external files folder, named
			// as in this pass.
			shadowOf(recorder).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(storage + "/" + name, 2000))));
			handBack(started, recorder);
			// A refused file must not start an upload.
			if (!name.startsWith("song"))
				assertNull(shadowOf(app).peekNextStartedService());
			if (name.startsWith("clip")) {
				assertEquals(text(R.string.alert_message_create_media_video_uncompatible_mime_message), messageOf(alert()));
				click(lastAlert, DialogInterface.BUTTON_POSITIVE);
			} else if (broken) {
				assertEquals(text(R.string.alert_message_create_media_audio_uncompatible_mime_message), messageOf(alert()));
				click(lastAlert, DialogInterface.BUTTON_POSITIVE);
			} else if (name.startsWith("long")) {
				assertEquals(text(R.string.alert_message_create_rec_too_long), messageOf(alert()));
				click(lastAlert, DialogInterface.BUTTON_POSITIVE);
				// Closing the too-long alert opens the subscribe page under the server's base URL.
				assertEquals(WebServiceStandIn.BASE_URL + "/en/subscribe", shadowOf(app).getNextStartedActivity().getDataString());
			}
		}
		// The upload started for song.mp3, the last pass.
		runUpload();
		assertTrue(stored().recordUrl.endsWith(".mp3"));
		// 40000 ms gives a stored duration of 40.
		assertEquals(40, stored().recordDuration);
		assertNotNull(create.findViewById(R.id.fragment_message_rec_preview));
	}

	/**
	 * On the free plan the attachment is refused with an alert. Its negative button, labelled
	 * upgrade, opens the subscribe page.
	 */
	@Test
	public void attachmentNeedsThePaidPlan() throws Exception {
		openNewMessage(false);
		saveText("No attachment", "");
		create.findViewById(R.id.layout_message_attachment).performClick();
		assertEquals(text(R.string.alert_message_create_attachement_insufficient_rights), messageOf(alert()));
		assertEquals(text(R.string.alert_upgrade), lastAlert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(lastAlert, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(WebServiceStandIn.BASE_URL + "/en/subscribe", shadowOf(app).getNextStartedActivity().getDataString());
	}

	/** Clicks the attachment, and that item of its context menu */
	private void attachmentMenu(String _item) throws Exception {
		create.findViewById(R.id.layout_message_attachment).performClick();
		// The menu is an AlertDialog titled with the stored attachment's name.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(stored().attachmentName, shadowOf(menu).getTitle().toString());
		// Items are matched by their text and clicked by position.
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (_item.equals(menu.getListView().getAdapter().getItem(i).toString()))
				shadowOf(menu).clickOnItem(i);
		waitUntil(() -> true);
	}

	/**
	 * On the paid plan a chosen file is uploaded and stored under its name with its 5000 bytes.
	 * Open starts a chooser for its URL, and delete clears it after confirmation. A document
	 * picked on the SD card is uploaded from the card's path.
	 */
	@Test
	public void attachmentOnThePaidPlanIsUploadedOpenedAndDeleted() throws Exception {
		openNewMessage(true);
		saveText("With attachment", "");
		create.findViewById(R.id.layout_message_attachment).performClick();
		// The alert's positive button opens the file chooser, with request code 3.
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
		assertEquals(3, started.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		File pdf = file(app.getExternalFilesDir(null) + "/offer.pdf", 5000);
		// The chooser is not built here, so its result is given to the group by hand, with the
		// same pause and resume as in handBack.
		pauseTabs(true);
		shadowOf((Activity) group).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
		pauseTabs(false);
		waitUntil(() -> true);
		assertEquals(View.VISIBLE, create.findViewById(R.id.layout_message_create_progress).getVisibility());
		runUpload();
		assertEquals("offer.pdf", stored().attachmentName);
		// The part of attachmentUrl after its last '/' is the key of the stored media, whose
		// length must be the 5000 bytes written.
		assertEquals(5000, server.media(stored().attachmentUrl.substring(stored().attachmentUrl.lastIndexOf('/') + 1)).length);
		assertEquals("offer.pdf", shown(R.id.textView_message_attachment));

		attachmentMenu(text(R.string.contextMenu_action_open));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps a view intent whose data is the stored attachment URL.
		assertEquals(stored().attachmentUrl, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		attachmentMenu(text(R.string.contextMenu_action_delete));
		assertEquals(text(R.string.alert_delete_request_confirmation, text(R.string.attachment)), messageOf(alert()));
		click(lastAlert, DialogInterface.BUTTON_POSITIVE);
		waitForTask();
		assertNull(stored().attachmentUrl);
		assertEquals(text(R.string.button_message_create_attachment), shown(R.id.textView_message_attachment));

		// A document picked on the SD card is uploaded from that card
		ProviderInfo documents = new ProviderInfo();
		documents.authority = "com.android.externalstorage.documents";
		documents.packageName = "com.android.externalstorage";
		documents.name = "ExternalStorageProvider";
		shadowOf(app.getPackageManager()).addOrUpdateProvider(documents);
		shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(documents.packageName, documents.name),
				new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		create.findViewById(R.id.layout_message_attachment).performClick();
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		started = shadowOf((Activity) group).getNextStartedActivityForResult();
		pauseTabs(true);
		shadowOf((Activity) group).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://" + documents.authority + "/document/1234-5678%3ADocs%2Freport.pdf")));
		pauseTabs(false);
		waitUntil(() -> true);
		// The volume before the colon becomes /storage/1234-5678 and the rest the path on it. The
		// upload service receives that path as filePath.
		assertEquals("/storage/1234-5678/Docs/report.pdf", shadowOf(app).getNextStartedService().getStringExtra("filePath"));
	}

	/** Adds contacts of those names (e-mail name@x.y) to the address book, the last two also in a group when _group */
	private static void addressBook(String _group, String... _names) throws Exception {
		// Example: addressBook("Team", "bob", "cat", "dan", "eve", "fay") saves five contacts and
		// puts eve and fay in Team. When _group is null, members is filled but never used.
		ContactList members = new ContactList();
		for (int i = 0; i < _names.length; i++) {
			Contact contact = new Contact(_names[i], "Doe", _names[i] + "@x.y");
			ContactService.getInstance().saveContact(contact, null);
			// The index test keeps the last two names: with 5 names, indexes 3 and 4.
			if (i >= _names.length - 2)
				members.add(contact);
		}
		if (_group != null)
			ContactService.getInstance().importAddressBook(members, _group);
	}

	/** The row of a list that shows the contact (e-mail name@x.y) or group of that name */
	private static int position(ListView _list, String _name) {
		for (int i = 0; i < _list.getAdapter().getCount(); i++) {
			Object item = ((Mixed) _list.getAdapter().getItem(i)).get();
			// Contacts match by their e-mail without "@x.y", and groups by name. Any other kind of
			// item fails the cast.
			if (_name.equals((item instanceof Contact) ? ((Contact) item).getEmail().replace("@x.y", "") : ((Group) item).getName()))
				return i;
		}
		// Thrown as an AssertionError, so a missing row fails the test like any assertion.
		throw new AssertionError(_name + " is not listed");
	}

	/** In AddActivity (started by the group for result), checks the items of those names and accepts */
	private void pick(String... _names) throws Exception {
		IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
		assertEquals(AddActivity.class.getName(), started.intent.getComponent().getClassName());
		AddActivity add = Robolectric.buildActivity(AddActivity.class, new Intent(started.intent)).setup().get();
		final ListView list = (ListView) add.findViewById(R.id.listView_add);
		// The picker loads its rows asynchronously, so at least one row must be there before names
		// are looked up.
		waitUntil(() -> list.getAdapter().getCount() > 0);
		for (String name : _names)
			list.performItemClick(list.getAdapter().getView(position(list, name), null, list), position(list, name), 0);
		// Accepting through the menu sets the picker's result and finishes it, as handBack
		// asserts.
		shadowOf(add).clickMenuItem(R.id.menu_icon_accept);
		handBack(started, add);
	}

	/**
	 * Picking bob, cat and Team (holding eve and fay) counts 4 recipients: 2 contact ids and 1
	 * group id. Removing cat from the recipient list leaves 3. Adding dan through the same picker
	 * makes 4 again, which the create screen shows once back.
	 */
	@Test
	public void recipientsAreAddedListedRemovedAndCounted() throws Exception {
		openNewMessage(false);
		addressBook("Team", "bob", "cat", "dan", "eve", "fay");
		saveText("To friends", "");
		assertEquals(text(R.string.button_message_create_recipients, 0), shown(R.id.button_message_create_recipients));
		create.findViewById(R.id.button_message_create_recipients).performClick();
		pick("bob", "cat", "Team");
		waitForTask();
		assertEquals(text(R.string.button_message_create_recipients, 4), shown(R.id.button_message_create_recipients));
		assertEquals(2, stored().contactIds.size());
		assertEquals(1, stored().groupIds.size());

		create.findViewById(R.id.button_message_create_recipients).performClick();
		final MessageCreateRecipientListActivity recipients = (MessageCreateRecipientListActivity) current(group);
		final ListView list = (ListView) recipients.findViewById(R.id.listView_message_create_recipient_list);
		// 3 rows: the two contacts and the group, which counts as one row.
		waitUntil(() -> list.getAdapter().getCount() == 3);
		position(list, "bob"); // listed
		position(list, "Team");
		// The row's right_fragment is its delete icon; the alert that follows confirms the
		// removal.
		list.getAdapter().getView(position(list, "cat"), null, list).findViewById(R.id.right_fragment).performClick();
		click(alert(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals(1, stored().contactIds.size());
		assertEquals(text(R.string.button_message_create_recipients, 3), shown(R.id.button_message_create_recipients));

		recipients.findViewById(R.id.button_add).performClick();
		pick("dan");
		// The new row appears only after the list's own task has ended.
		waitUntil(() -> !recipients.isLoading() && list.getAdapter().getCount() == 3);
		position(list, "dan");
		assertEquals(2, stored().contactIds.size());
		// Back from the recipient list to the create screen, whose button shows the updated count.
		group.onBackPressed();
		waitUntil(() -> true);
		assertEquals(text(R.string.button_message_create_recipients, 4), shown(R.id.button_message_create_recipients));
	}

	/**
	 * Six contacts where the free plan allows 5: the server's refusal is shown, nothing is stored,
	 * and the count stays 0.
	 */
	@Test
	public void recipientsBeyondThePlanAreRefused() throws Exception {
		openNewMessage(false);
		addressBook(null, "bob", "cat", "dan", "eve", "fay", "gus");
		saveText("To many", "");
		create.findViewById(R.id.button_message_create_recipients).performClick();
		pick("bob", "cat", "dan", "eve", "fay", "gus");
		assertEquals("Your plan allows at most 5 recipients a message.", messageOf(alert()));
		assertEquals(text(R.string.button_message_create_recipients, 0), shown(R.id.button_message_create_recipients));
		assertTrue(stored().contactIds.isEmpty());
	}

	/** A message with a title, an uploaded audio record and the contacts bob and cat as recipients */
	private void openReadyMessage(boolean _paid) throws Exception {
		// Order matters: the text creates the message, then the record is uploaded to it, then
		// recipients are added.
		openNewMessage(_paid);
		addressBook(null, "bob", "cat");
		saveText("Ready", "");
		recordAudio(30);
		runUpload();
		create.findViewById(R.id.button_message_create_recipients).performClick();
		pick("bob", "cat");
		waitForTask();
	}

	/** Clicks the schedule button and, in its alert, "later" or "now" */
	private void schedule(boolean _later) throws Exception {
		// The button must already be clickable, which the ready message allows.
		assertTrue(create.findViewById(R.id.button_message_create_schedule).isClickable());
		create.findViewById(R.id.button_message_create_schedule).performClick();
		assertEquals(text(R.string.alert_message_create_schedule), messageOf(alert()));
		// Positive is "later" and negative is "now".
		click(lastAlert, _later ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
	}

	@Test
	public void scheduleNowSendsTheMessageAndLaterNeedsThePaidPlan() throws Exception {
		logIn("bob@x.y");
		openReadyMessage(false);
		schedule(true);
		// On the free plan "later" is refused with an alert, dismissed with its negative button.
		assertEquals(text(R.string.alert_message_create_schedule_insufficient_rights), messageOf(alert()));
		click(lastAlert, DialogInterface.BUTTON_NEGATIVE);

		schedule(false);
		waitUntil(() -> create.isDestroyed());
		assertEquals(text(R.string.toast_message_successfully_sent), ShadowToast.getTextOfLatestToast());
		// Sending now marks the message "SENDED" and delivers it once each to bob and cat.
		assertEquals("SENDED", stored().status);
		assertEquals(1, server.deliveriesTo("bob@x.y").size());
		assertEquals(1, server.deliveriesTo("cat@x.y").size());
	}

	/**
	 * On the paid plan "later" opens a date and time dialog. The current minute counts as before
	 * now: a toast appears and the dialog stays open. Two hours ahead is accepted and stored as
	 * scheduled at that hour.
	 */
	@Test
	public void scheduleLaterOnThePaidPlanRefusesThePast() throws Exception {
		openReadyMessage(true);
		Calendar now = Calendar.getInstance();
		schedule(true);
		Dialog dialog = ShadowDialog.getLatestDialog();
		DatePicker date = (DatePicker) dialog.findViewById(R.id.datePicker_schedule);
		TimePicker time = (TimePicker) dialog.findViewById(R.id.timePicker_schedule);
		// Pickers set to the current minute of today.
		time.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(now.get(Calendar.MINUTE));
		date.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		dialog.findViewById(R.id.button_save).performClick();
		assertEquals(text(R.string.toast_cannot_schedule_before_now), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		now.add(Calendar.HOUR_OF_DAY, 2);
		// The date is set again, because adding 2 hours can cross midnight.
		date.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		time.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
		dialog.findViewById(R.id.button_save).performClick();
		waitUntil(() -> create.isDestroyed());
		assertEquals(text(R.string.toast_message_successfully_scheduled), ShadowToast.getTextOfLatestToast());
		assertEquals("SCHEDULED", stored().status);
		// The stored send time has the chosen hour.
		assertEquals(now.get(Calendar.HOUR_OF_DAY), stored().dateToSend.getHours());
	}

	/**
	 * Deleting the message closes the screen with a toast, removes it on the server and gives back
	 * its place: remaining messages go from 9 back to 10.
	 */
	@Test
	public void deletingTheMessageGivesBackItsPlace() throws Exception {
		openNewMessage(false);
		saveText("Short-lived", "");
		assertEquals(9, (int) AppManager.getInstance().getLoggedCustomer().getCustomerRights().getRemainingMessage());
		create.findViewById(R.id.button_message_create_post_create_delete).performClick();
		assertEquals(text(R.string.alert_delete_request_confirmation, "message"), messageOf(alert()));
		click(lastAlert, DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> create.isDestroyed());
		assertEquals(text(R.string.toast_message_successfully_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(server.customer(EMAIL).messages.isEmpty());
		assertEquals(10, (int) AppManager.getInstance().getLoggedCustomer().getCustomerRights().getRemainingMessage());
	}

	@Test
	public void noMessageLeftRefusesTheNewOne() throws Exception {
		openNewMessage(false);
		// Ten messages made through the service use up the plan's 10. Saving the text then asks
		// for an eleventh, which is refused with the server's message; the count stays 10 and the
		// title stays "-".
		for (int i = 0; i < 10; i++)
			MessageService.getInstance().createMessage("Old " + i, "", null);
		saveText("One too many", "");
		assertEquals("You have no message left: delete messages or upgrade your plan.", messageOf(alert()));
		assertEquals(10, server.customer(EMAIL).messages.size());
		assertEquals("-", shown(R.id.text_message_create_content_title));
	}
}
