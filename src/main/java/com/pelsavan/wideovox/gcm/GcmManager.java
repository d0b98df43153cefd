package com.pelsavan.wideovox.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets the GCM registration id, cached in preferences for the app version
 */
public class GcmManager {
	private static final String TAG = "GcmManager";
	private static final String PREFS_NAME = "GcmPrefsFile";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "app_version";

	/**
	 * Called on the main thread with a non-empty registration id
	 */
	public interface OnRegisterFinished {
		void registrationIdReceived(String regid);
	}

	private final Context context;
	private final String senderId;

	public GcmManager(Context _context, String _senderId) {
		this.context = _context;
		this.senderId = _senderId;
	}

	/**
	 * Gets the registration id in the background, then calls back if there is one
	 */
	public void registerInBackground(final OnRegisterFinished _callback) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... _params) {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				int appVersion = getAppVersion();
				String regid = prefs.getString(PROPERTY_REG_ID, "");
				if (!TextUtils.isEmpty(regid) && prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) == appVersion) {
					return regid;
				}
				try {
					regid = GoogleCloudMessaging.getInstance(context).register(senderId);
				} catch (IOException e) {
					Log.e(TAG, "GCM registration failed: " + e.getMessage());
					return null;
				}
				prefs.edit().putString(PROPERTY_REG_ID, regid).putInt(PROPERTY_APP_VERSION, appVersion).commit();
				return regid;
			}

			@Override
			protected void onPostExecute(String _regid) {
				if (!TextUtils.isEmpty(_regid) && _callback != null) {
					_callback.registrationIdReceived(_regid);
				}
			}
		}.execute();
	}

	private int getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}
}
