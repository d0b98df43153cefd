package com.pelsavan.wideovox.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GcmService under a wake lock
 */
public class GcmBroadcaster extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context _context, Intent _intent) {
		ComponentName comp = new ComponentName(_context.getPackageName(), GcmService.class.getName());
		startWakefulService(_context, _intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
