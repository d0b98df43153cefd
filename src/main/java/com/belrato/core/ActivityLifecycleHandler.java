package com.belrato.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks registered by the application; does nothing yet.
 */
public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	@Override
	public void onActivityCreated(Activity _activity, Bundle _savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity _activity) {
	}

	@Override
	public void onActivityResumed(Activity _activity) {
	}

	@Override
	public void onActivityPaused(Activity _activity) {
	}

	@Override
	public void onActivityStopped(Activity _activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity _activity, Bundle _outState) {
	}

	@Override
	public void onActivityDestroyed(Activity _activity) {
	}
}
