/*
 * Handles incoming cloud-messaging intents on the IntentService worker thread. onHandleIntent
 * parses the "message" extra as JSON, and when that object has both "msg" and "url",
 * sendNotification posts a notification that opens SplashScreenActivity with those values as
 * extras. Every intent ends with GcmBroadcaster.completeWakefulIntent, whether or not a
 * notification was shown.
 */
package com.pelsavan.wideovox.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.ui.activity.SplashScreenActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmService extends IntentService {
	/**
	 * A single fixed id, so each new notification replaces the one already shown instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String tag = "GcmService";
	private NotificationManager mNotificationManager;

	public GcmService() {
		super(tag);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(tag, "onHandleIntent");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// Only non-empty extras of type "gcm" are handled. A malformed "message" string leaves jso
		// null, and nothing is posted.
		if (!extras.isEmpty() && "gcm".equals(messageType)) {
			JSONObject jso = null;
			try {
				jso = new JSONObject(extras.getString("message"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// the two keys msg & url are mandatory
			if (jso != null) {
				// send notification only if it has msg & url keys
				if (jso.has("msg") && jso.has("url"))
					sendNotification(jso);
			}
		}
		// Runs on every path, including ignored or unparsable messages, so the broadcaster's
		// completion step is reached for each intent.
		GcmBroadcaster.completeWakefulIntent(intent);
	}

	private void sendNotification(final JSONObject jso) {
		String msg = jso.optString("msg");
		String url = jso.optString("url");
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(this, SplashScreenActivity.class);
		notificationIntent.putExtra("origin_notification", true);
		notificationIntent.putExtra("message", msg);
		notificationIntent.putExtra("url", url);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, so a tap opens the latest msg and url.
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The vibration pattern alternates off and on milliseconds: no delay, then three 300 ms
		// pulses separated by 100 and 50 ms pauses. Auto-cancel removes the notification once it
		// is tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle("WideoVox").setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg).setVibrate(new long[] { 0, 300, 100, 300, 50, 300 }).setAutoCancel(true);

		mBuilder.setContentIntent(pIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
