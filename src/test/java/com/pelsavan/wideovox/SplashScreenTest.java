/*
 * Checks what the splash screen does on start with the configuration the server returns. It covers
 * loading it and showing the buttons, a failed connection with retry and quit, an optional update,
 * a forced update, and a server alert that closes the app. Each test sets the server's answer
 * before starting the splash, which fetches it on start.
 */
package com.pelsavan.wideovox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.host.WebServiceStandIn;
import com.pelsavan.wideovox.ui.activity.SplashScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenTest extends WideoVoxTestCase {

	/**
	 * No wait here, since some tests expect an alert instead of the buttons.
	 */
	private SplashScreenActivity startSplash() {
		return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
	}

	@Test
	public void startLoadsTheConfigurationAndShowsTheButtons() throws Exception {
		final SplashScreenActivity splash = startSplash();
		waitUntil(() -> splash.findViewById(R.id.splash_buttons).getVisibility() == View.VISIBLE);
		assertTrue(AppManager.getInstance().hasAppConfiguration());
		assertEquals("WideoVox", AppManager.getInstance().getAppConfig().getAppName());
		assertEquals(View.GONE, splash.findViewById(R.id.splash_screen_loading).getVisibility());
		// The version line is the version string filled with "1.0.5".
		assertEquals(text(R.string.version, "1.0.5"), ((TextView) splash.findViewById(R.id.loading_status_message)).getText().toString());
		for (int id : new int[] { R.id.button_login, R.id.button_register, R.id.button_facebook_connect })
			assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
	}

	@Test
	public void noServerShowsTheNetworkFailureAlertWithRetryAndQuit() throws Exception {
		// With the server stopped the configuration call fails; the finally block restarts it and
		// stores the new one in the field the other tests use.
		WebServiceStandIn.stop();
		try {
			SplashScreenActivity splash = startSplash();
			AlertDialog alert = waitForAlert(null);
			assertEquals(text(R.string.alert_network_failure_message), messageOf(alert));
			assertEquals(text(R.string.alert_retry), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			assertEquals(text(R.string.alert_quit), alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			// The negative button is Quit, so the splash finishes.
			click(alert, DialogInterface.BUTTON_NEGATIVE);
			assertTrue(splash.isFinishing());
		} finally {
			server = WebServiceStandIn.start();
		}
	}

	@Test
	public void newerStoreVersionOffersTheUpdateAndContinueShowsTheButtons() throws Exception {
		// Store version 1.0.10 must count as newer than 1.0.5, comparing 10 with 5 by number even
		// though "1.0.10" sorts first as text; the minimum 1.0.5 is not above it, so the update is
		// only offered.
		server.setAppInfos("1.0.10", "1.0.5", "", "", "");
		final SplashScreenActivity splash = startSplash();
		AlertDialog alert = waitForAlert(null);
		assertEquals(text(R.string.alert_new_version_message), messageOf(alert));
		// Declining carries on to the buttons and leaves the splash open.
		click(alert, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_buttons).getVisibility());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void newerMinimumVersionForcesTheUpdate() throws Exception {
		server.setAppInfos("1.0.6", "1.0.6", "", "", "");
		SplashScreenActivity splash = startSplash();
		AlertDialog alert = waitForAlert(null);
		assertEquals(text(R.string.alert_force_new_version_message), messageOf(alert));
		// With a minimum of 1.0.6 above 1.0.5 there is no way to decline, so the negative button
		// is hidden.
		assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(alert, DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(splash).getNextStartedActivity();
		// The positive button opens the store through a view intent and closes the splash.
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void alertMessageIsShownAndAKillAlertClosesTheApp() throws Exception {
		// The versions match, so no update is offered; the title and message come from the server,
		// and "1" is the value under which OK closes the app.
		server.setAppInfos("1.0.5", "1.0.5", "Maintenance", "Back soon", "1");
		SplashScreenActivity splash = startSplash();
		AlertDialog alert = waitForAlert(null);
		assertEquals("Back soon", messageOf(alert));
		click(alert, DialogInterface.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
	}
}
