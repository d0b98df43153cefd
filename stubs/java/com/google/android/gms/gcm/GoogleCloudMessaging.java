// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (no push service here).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private final Context context;

	private GoogleCloudMessaging(Context _context) {
		context = _context;
	}

	public static GoogleCloudMessaging getInstance(Context _context) {
		return new GoogleCloudMessaging(_context.getApplicationContext() != null ? _context.getApplicationContext() : _context);
	}

	/**
	 * The intent's "message_type" extra, or "gcm" when there is none
	 */
	public String getMessageType(Intent _intent) {
		String type = _intent.getStringExtra("message_type");
		return (type != null) ? type : MESSAGE_TYPE_MESSAGE;
	}

	/**
	 * A registration id made from the sender id and the app's package
	 */
	public String register(String... _senderIds) throws IOException {
		if (_senderIds == null || _senderIds.length == 0 || _senderIds[0] == null || _senderIds[0].isEmpty()) {
			throw new IOException("MISSING_SENDER");
		}
		// Built locally here; Play services instead gets the id from GCM servers.
		return "regid-" + _senderIds[0] + "-" + context.getPackageName();
	}
}
