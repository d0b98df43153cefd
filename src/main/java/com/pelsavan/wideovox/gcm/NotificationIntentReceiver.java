package com.pelsavan.wideovox.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavan.wideovox.router.core.BaseRoute;
import com.pelsavan.wideovox.router.core.Router;

/**
 * Hands the "url" extra of a notification intent to the Router route that matches it.
 */
public class NotificationIntentReceiver extends BroadcastReceiver {
	private static final String tag = "NotificationIntentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(tag, "receive intent notification : " + intent.getStringExtra("url"));
		
		// get url from the intent
		String url = intent.getStringExtra("url");
		// A missing or empty url has nothing to route.
		if (url == null || url.isEmpty()) {
			return;
		}

		// Use the Router system to instantiate the best Activity to answer to this url
		// if a route matches
		BaseRoute route = Router.getInstance().match(url);
		// When no route matches, the intent is dropped without feedback.
		if (null != route) {
			route.process(context);
		}
	}
}
