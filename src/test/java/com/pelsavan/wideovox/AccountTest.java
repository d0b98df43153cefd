/*
 * Robolectric tests of the Account tab run against the test server from WideoVoxTestCase. Each
 * test logs in a customer, opens the tab's screens through AccountActivityGroup, and then checks
 * both the UI and the server's stored state. The small helpers below click buttons, fill fields
 * and read text that is shown, errors and alerts. The flows covered are logout, editing personal
 * data, the subscription display before and after a paid plan, switching the language both ways,
 * and reloading a customer whose data is more than a day old.
 */
package com.pelsavan.wideovox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.model.Customer;
import com.pelsavan.wideovox.ui.activity.AccountActivity;
import com.pelsavan.wideovox.ui.activity.AccountPersonalDataActivity;
import com.pelsavan.wideovox.ui.activity.AccountSubscriptionActivity;
import com.pelsavan.wideovox.ui.activity.SplashScreenActivity;
import com.pelsavan.wideovox.ui.activityGroup.AccountActivityGroup;
import com.pelsavan.wideovox.ui.tabActivity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The Account tab: log out, personal data, subscription, language, and the reload of a stale customer.
 */
public class AccountTest extends WideoVoxTestCase {

	/** Clicks a button of the Account screen and returns the screen it opens. */
	private static Activity open(int _buttonId) throws Exception {
		// The screen is read from the activity group's current child rather than by starting an
		// activity. After the click, that child is returned again.
		current(AccountActivityGroup.getInstance()).findViewById(_buttonId).performClick();
		// The condition is already true, so this waits for no state of its own before the new
		// current child is read.
		waitUntil(() -> true);
		return current(AccountActivityGroup.getInstance());
	}

	private static String shown(Activity _screen, int _viewId) {
		TextView view = (TextView) _screen.findViewById(_viewId);
		// Returns null for a view that is not VISIBLE, so assertNull on this means the field is
		// hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void type(Activity _screen, Object... _fields) {
		// _fields alternates view id and text. An odd count makes the last step read past the end
		// of the array and throw.
		for (int i = 0; i < _fields.length; i += 2)
			((EditText) _screen.findViewById((Integer) _fields[i])).setText((String) _fields[i + 1]);
	}

	private static String errorOf(Activity _screen, int _fieldId) {
		CharSequence error = ((EditText) _screen.findViewById(_fieldId)).getError();
		return error == null ? null : error.toString();
	}

	/** Waits for an alert that is neither the progress dialog nor the one given. */
	private static AlertDialog waitForMessage(final AlertDialog _previous) throws Exception {
		// A previous alert still showing, or the progress dialog of a running task, does not
		// count. Only a new message dialog ends the wait.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != _previous
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing() && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void logoutAfterTheConfirmationReturnsToTheSplashScreen() throws Exception {
		logIn("ann@x.y");
		// One server session exists after login, and the logout must remove it.
		assertEquals(1, server.sessionCount("ann@x.y"));
		MainActivity main = startHome("AccountActivityGroup");
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		MenuItem logout = menu.findItem(R.id.menu_action_logout);
		assertEquals(text(R.string.menu_action_logout), logout.getTitle().toString());
		main.onOptionsItemSelected(logout);
		AlertDialog alert = waitForAlert(null);
		assertEquals(text(R.string.alert_logout_request_confirmation), messageOf(alert));
		click(alert, DialogInterface.BUTTON_POSITIVE);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), started.getComponent().getClassName());
		assertFalse(AppManager.getInstance().hasLoggedCustomer());
		// Logging out must also delete the stored loginHash so the next launch does not log in
		// again.
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("WideoVoxPrefsFile", 0).getString("loginHash", null));
		// Polled rather than asserted, because the server session may close after the UI has
		// already moved on.
		waitUntil(() -> server.sessionCount("ann@x.y") == 0);
	}

	@Test
	public void personalDataShowsAndSavesTheCustomer() throws Exception {
		logIn("ann@x.y");
		startHome("AccountActivityGroup");
		Activity screen = open(R.id.button_account_personal_data);
		assertTrue(screen instanceof AccountPersonalDataActivity);
		assertEquals("Ann", shown(screen, R.id.text_firstname));
		assertEquals("Lee", shown(screen, R.id.text_lastname));
		assertEquals("ACME", shown(screen, R.id.text_job));
		type(screen, R.id.text_firstname, "Anna", R.id.text_lastname, "Lim", R.id.text_job, "Umbrella",
				R.id.text_password, "secret", R.id.text_new_password, "newpass");
		screen.findViewById(R.id.button_save).performClick();
		waitUntil(() -> text(R.string.info_data_saved).equals(ShadowToast.getTextOfLatestToast()));
		// The Job field is saved as the server's firmName. The new password replaces the stored
		// one.
		assertEquals("Anna Lim Umbrella newpass", server.customer("ann@x.y").firstname + " " + server.customer("ann@x.y").lastname
				+ " " + server.customer("ann@x.y").firmName + " " + server.customer("ann@x.y").password);
		Customer logged = AppManager.getInstance().getLoggedCustomer();
		assertEquals("Anna Lim Umbrella", logged.getFirstname() + " " + logged.getLastname() + " " + logged.getJob());
		// After a successful save, the current-password field is emptied.
		assertEquals("", shown(screen, R.id.text_password));
	}

	@Test
	public void personalDataChecksTheFieldsAndTheCurrentPassword() throws Exception {
		logIn("ann@x.y");
		startHome("AccountActivityGroup");
		Activity screen = open(R.id.button_account_personal_data);
		// Empty first name, a three-letter current password and no new password each give an error
		// before any call. The last name keeps its valid value, so it has no error.
		type(screen, R.id.text_firstname, "", R.id.text_password, "abc");
		screen.findViewById(R.id.button_save).performClick();
		assertEquals(text(R.string.error_field_required), errorOf(screen, R.id.text_firstname));
		assertEquals(text(R.string.error_invalid_password), errorOf(screen, R.id.text_password));
		assertEquals(text(R.string.error_field_required), errorOf(screen, R.id.text_new_password));
		assertNull(errorOf(screen, R.id.text_lastname));

		type(screen, R.id.text_firstname, "Anna", R.id.text_password, "wrong", R.id.text_new_password, "newpass");
		screen.findViewById(R.id.button_save).performClick();
		// The wrong current password is rejected by the server, whose message is shown in an
		// alert, and the stored data stays unchanged.
		assertEquals("The current password is wrong.", messageOf(waitForMessage(null)));
		assertEquals("secret", server.customer("ann@x.y").password);
		assertEquals("Ann", server.customer("ann@x.y").firstname);
	}

	@Test
	public void subscriptionShowsThePlanAndUpgradeOpensTheSubscribePage() throws Exception {
		logIn("ann@x.y");
		MainActivity main = startHome("AccountActivityGroup");
		final Activity screen = open(R.id.button_account_subscription);
		assertTrue(screen instanceof AccountSubscriptionActivity);
		// The subscription values load asynchronously. The plan without payment shows limits of 5
		// recipients, 10 messages and 1 minute, and hides the expiry and price rows.
		waitUntil(() -> "5".equals(shown(screen, R.id.text_account_subscription_recipient_limit_value)));
		assertEquals(text(R.string.text_account_subscription_current_default), shown(screen, R.id.text_account_subscription_current));
		assertNull(shown(screen, R.id.text_account_subscription_current_expire));
		assertNull(shown(screen, R.id.text_account_subscription_current_price));
		assertEquals("10", shown(screen, R.id.text_account_subscription_message_limit_value));
		assertEquals("1 minute", shown(screen, R.id.text_account_subscription_duration_limit_value));

		server.setPaidPlan("ann@x.y");
		// The refresh menu item must fetch the paid plan again, with its expiry date formatted as
		// "d MMM yyyy" in English.
		shadowOf((Activity) main).clickMenuItem(R.id.menu_icon_refresh);
		waitUntil(() -> "Pro".equals(shown(screen, R.id.text_account_subscription_current)));
		String expiry = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(server.customer("ann@x.y").paidUntil);
		assertEquals(text(R.string.text_account_subscription_current_expire, expiry), shown(screen, R.id.text_account_subscription_current_expire));
		assertEquals("9.90 / month", shown(screen, R.id.text_account_subscription_current_price));
		assertEquals("100", shown(screen, R.id.text_account_subscription_recipient_limit_value));
		assertEquals("10 minutes", shown(screen, R.id.text_account_subscription_duration_limit_value));

		screen.findViewById(R.id.button_account_subscription_upgrade).performClick();
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The upgrade button opens the subscribe page of the test server for the current language.
		assertEquals("http://localhost:8780/en/subscribe", browser.getDataString());
	}

	@Test
	public void frenchShowsTheScreensInFrenchAndCallsTheFrenchApi() throws Exception {
		logIn("ann@x.y");
		startHome("AccountActivityGroup");
		Activity screen = current(AccountActivityGroup.getInstance());
		// "fr" is chosen with the positive button and "en" with the negative one, so the second
		// pass also restores English for later tests.
		for (String lang : new String[] { "fr", "en" }) {
			// The previous alert is passed to waitForAlert so that the dialog from the last pass
			// is not mistaken for the new one.
			AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
			screen.findViewById(R.id.button_account_language).performClick();
			AlertDialog alert = waitForAlert(previous);
			click(alert, lang.equals("fr") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
			// The language change restarts MainActivity. The shadow only records the Intent, so
			// the test builds the activity from that Intent itself.
			MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
			main.getTabHost().setCurrentTabByTag("AccountActivityGroup");
			waitUntil(() -> true);
			assertEquals(lang.equals("fr") ? "Compte" : "Account", main.getActionBar().getTitle().toString());
			screen = current(AccountActivityGroup.getInstance());
			assertTrue(screen instanceof AccountActivity);
			assertEquals(lang.equals("fr") ? "Abonnement" : "Subscription",
					((TextView) screen.findViewById(R.id.button_account_subscription)).getText().toString());
			Activity data = open(R.id.button_account_personal_data);
			assertEquals(lang.equals("fr") ? "Nouveau mot de passe" : "New password",
					((TextView) data.findViewById(R.id.text_new_password)).getHint().toString());
			data.findViewById(R.id.button_save).performClick();
			waitUntil(() -> (lang.equals("fr") ? "Données enregistrées" : "Data saved").equals(ShadowToast.getTextOfLatestToast()));
			// The save must reach the server in the chosen language.
			assertEquals(lang, server.lastLang);
		}
	}

	@Test
	public void customerOlderThanADayReloadsTheSubscription() throws Exception {
		logIn("ann@x.y");
		server.setPaidPlan("ann@x.y");
		// loggedSince is private, so reflection sets it 25 hours back, past the one-day limit
		// checked by loggedCustomerIsUpToDate.
		ReflectionHelpers.setField(AppManager.getInstance(), "loggedSince", new Date(System.currentTimeMillis() - 25 * 3600 * 1000L));
		assertFalse(AppManager.getInstance().loggedCustomerIsUpToDate());
		startHome("AccountActivityGroup");
		// Opening the tab must reload the customer. Because the paid plan was set before the
		// reload, the reloaded customer has an active subscription and a limit of 100 recipients.
		waitUntil(() -> AppManager.getInstance().getLoggedCustomer().getSubscription() != null);
		Customer logged = AppManager.getInstance().getLoggedCustomer();
		assertTrue(logged.getSubscription().isActive());
		assertEquals(100, logged.getCustomerRights().getMaxRecipientsCount().intValue());
		assertTrue(AppManager.getInstance().loggedCustomerIsUpToDate());
	}
}
