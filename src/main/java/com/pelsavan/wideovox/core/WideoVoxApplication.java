package com.pelsavan.wideovox.core;

import android.app.Application;

import com.belrato.core.ActivityLifecycleHandler;

/**
 * Specific application class registering the activity lifecycle handler
 */
public class WideoVoxApplication extends Application {

    /**
     * Lifecycle callbacks are registered before AppManager is initialised.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // register activity lifecycle callbacks
        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());

        // init software
        AppManager.getInstance().initWithContext(getApplicationContext());
    }
}
