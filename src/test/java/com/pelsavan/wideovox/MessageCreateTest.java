package com.pelsavan.wideovox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alexbbb.uploadservice.UploadService;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.host.WebServiceStandIn;
import com.pelsavan.wideovox.ui.activity.MessageActivity;
import com.pelsavan.wideovox.ui.activity.MessageCreateActivity;
import com.pelsavan.wideovox.ui.activity.RecordAudioActivity;
import com.pelsavan.wideovox.ui.activity.RecordVideoActivity;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;
import com.pelsavan.wideovox.webservice.UtilsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class MessageCreateTest extends WideoVoxTestCase {

	private static final String EMAIL = "ann@x.y";

	private final Application app = RuntimeEnvironment.getApplication();
	private MessageActivityGroup group;
	private MessageCreateActivity create;
	private AlertDialog lastAlert = null;

	/** Logged in (with the configuration the splash screen loads), on the Messages tab, then on a new message */
	private void openNewMessage(boolean _paid) throws Exception {
		AppManager.getInstance().setAppConfig(UtilsService.getInstance().getAppInfos());
		logIn(EMAIL);
		if (_paid) {
			server.setPaidPlan(EMAIL);
			AppManager.getInstance().invalidateLoggedCustomer();
		}
		startHome("MessageActivityGroup");
		group = MessageActivityGroup.getInstance();
		current(group).findViewById(R.id.button_message_create).performClick();
		create = (MessageCreateActivity) current(group);
		waitUntil(() -> true);
	}

	private WebServiceStandIn.Message stored() {
		return server.customer(EMAIL).messages.get(0);
	}

	private String shown(int _id) {
		return ((TextView) create.findViewById(_id)).getText().toString();
	}

	/** The next alert (not a loading dialog) */
	private AlertDialog alert() throws Exception {
		waitUntil(() -> {
			AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
			return a != null && a != lastAlert && !(a instanceof ProgressDialog) && a.isShowing();
		});
		return lastAlert = ShadowAlertDialog.getLatestAlertDialog();
	}

	private void waitForTask() throws Exception {
		waitUntil(() -> !create.isLoading());
	}

	/** The text dialog: types a title and a description and saves */
	private void saveText(String _title, String _description) throws Exception {
		create.findViewById(R.id.layout_message_create_content).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text_title)).setText(_title);
		((EditText) dialog.findViewById(R.id.text_description)).setText(_description);
		dialog.findViewById(R.id.button_save).performClick();
		waitUntil(() -> true);
		waitForTask();
	}

	/** Hands a result of an activity the group started back to the group, as Android does */
	private void handBack(IntentForResult _started, Activity _finished) throws Exception {
		assertTrue(_finished.isFinishing());
		shadowOf((Activity) group).receiveResult(_started.intent, shadowOf(_finished).getResultCode(), shadowOf(_finished).getResultIntent());
		waitUntil(() -> true);
		waitForTask();
	}

	/** Runs the upload that the screen started */
	private void runUpload() throws Exception {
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
		out.write(new byte[_size]);
		out.close();
		return file;
	}

	/** Records audio with RecordAudioActivity (the media player gives every file _seconds) and hands it back */
	private void recordAudio(final int _seconds) throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(_seconds * 1000, 0));
		create.findViewById(R.id.Ibutton_message_create_rec_audio).performClick();
		IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class, new Intent(started.intent)).setup().get();
		assertEquals(text(R.string.alert_message_create_rec_duration_limit, "1 minute"), messageOf(alert()));
		click(lastAlert, DialogInterface.BUTTON_NEGATIVE);
		recorder.findViewById(R.id.button_record).performClick();
		recorder.findViewById(R.id.button_record).performClick();
		recorder.findViewById(R.id.button_upload).performClick();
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
		assertEquals(9, (int) AppManager.getInstance().getLoggedCustomer().getCustomerRights().getRemainingMessage());

		saveText("Hello again", "");
		assertEquals(1, server.customer(EMAIL).messages.size());
		assertEquals("Hello again", stored().title);
		assertEquals("Hello again", shown(R.id.text_message_create_content_title));
		assertEquals("-", shown(R.id.text_message_create_content_description));
	}

	@Test
	public void recordedAudioIsUploadedShownAndDeleted() throws Exception {
		openNewMessage(false);
		recordAudio(30);
		// the message was created first, the upload shows its progress
		assertEquals(1, server.customer(EMAIL).messages.size());
		assertEquals(View.VISIBLE, create.findViewById(R.id.layout_message_create_progress).getVisibility());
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
		assertNotNull(create.findViewById(R.id.fragment_message_rec));
		assertEquals(View.GONE, create.findViewById(R.id.upload_delete).getVisibility());
	}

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
		RecordVideoActivity recorder = Robolectric.buildActivity(RecordVideoActivity.class, new Intent(started.intent)).setup().get();
		click(alert(), DialogInterface.BUTTON_NEGATIVE);
		recorder.findViewById(R.id.button_record).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		recorder.findViewById(R.id.button_record).performClick();
		file(shadowOf(recorder).getResultIntent().getData().getPath(), 8000);
		handBack(started, recorder);
		assertEquals(View.VISIBLE, create.findViewById(R.id.layout_message_create_progress).getVisibility());
		runUpload();
		assertTrue(stored().recordUrl.endsWith(".mp4"));
		assertEquals(1, stored().type);
		assertNotNull(create.findViewById(R.id.fragment_message_rec_preview));
	}

	@Test
	public void pickedMediaOfAWrongTypeOrTooLongIsRefused() throws Exception {
		openNewMessage(false);
		saveText("Picked", "");
		String storage = app.getExternalFilesDir(null).getPath();
		for (String name : new String[] { "clip.3gp", "long.mp3", "song.mp3" }) {
			final int millis = name.startsWith("long") ? 300000 : 40000;
			ShadowMediaPlayer.setMediaInfoProvider(_source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
			create.findViewById(R.id.Ibutton_message_create_rec_audio).performClick();
			IntentForResult started = shadowOf((Activity) group).getNextStartedActivityForResult();
			RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class, new Intent(started.intent)).setup().get();
			click(alert(), DialogInterface.BUTTON_NEGATIVE);
			recorder.findViewById(R.id.button_library).performClick();
			IntentForResult pick = shadowOf(recorder).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
			assertEquals("audio/*", pick.intent.getType());
			shadowOf(recorder).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(storage + "/" + name, 2000))));
			handBack(started, recorder);
			if (!name.startsWith("song"))
				assertNull(shadowOf(app).peekNextStartedService());
			if (name.startsWith("clip")) {
				assertEquals(text(R.string.alert_message_create_media_video_uncompatible_mime_message), messageOf(alert()));
				click(lastAlert, DialogInterface.BUTTON_POSITIVE);
			} else if (name.startsWith("long")) {
				assertEquals(text(R.string.alert_message_create_rec_too_long), messageOf(alert()));
				click(lastAlert, DialogInterface.BUTTON_POSITIVE);
				assertEquals(WebServiceStandIn.BASE_URL + "/en/subscribe", shadowOf(app).getNextStartedActivity().getDataString());
			}
		}
		runUpload();
		assertTrue(stored().recordUrl.endsWith(".mp3"));
		assertEquals(40, stored().recordDuration);
		assertNotNull(create.findViewById(R.id.fragment_message_rec_preview));
	}
}
