// Stand-in for the Facebook SDK 3.x class com.facebook.AppEventsLogger (analytics only: records nothing).
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	/**
	 * Marks the app as active; there is no Facebook here, so nothing is recorded
	 */
	public static void activateApp(Context _context, String _applicationId) {
	}
}
