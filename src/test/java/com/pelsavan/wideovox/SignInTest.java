/*
 * Checks the four ways into the app from the splash screen: registering, logging in, logging in by
 * itself from a stored login hash, and Facebook connect. Each form test goes through the same
 * chain: startSplash waits for the buttons, open clicks one and builds the form from the intent
 * the splash started, submit fills and sends it, and homeAfter hands the form's result back to the
 * splash before home checks the home screen it started. The tests share the AppManager singleton
 * and the server, which the base class resets before each test.
 */
package com.pelsavan.wideovox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.host.WebServiceStandIn;
import com.pelsavan.wideovox.ui.activity.LoginActivity;
import com.pelsavan.wideovox.ui.activity.RegisterActivity;
import com.pelsavan.wideovox.ui.activity.SplashScreenActivity;
import com.pelsavan.wideovox.ui.tabActivity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Register, log in, automatic login and Facebook connect, from the splash screen.
 */
public class SignInTest extends WideoVoxTestCase {

	/**
	 * Runs after every test so that a Facebook test user set by one test is not seen by the next.
	 */
	@After
	public void noFacebookUser() {
		Session.clearTestUser();
	}

	private SplashScreenActivity startSplash() throws Exception {
		final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// The buttons show only once the configuration has loaded, so clicking them any earlier
		// would test nothing.
		waitUntil(() -> splash.findViewById(R.id.splash_buttons).getVisibility() == View.VISIBLE);
		return splash;
	}

	/** Clicks a splash button and shows the form it starts for result. */
	private <T extends Activity> T open(SplashScreenActivity _splash, int _buttonId, Class<T> _class) {
		_splash.findViewById(_buttonId).performClick();
		// Peeks rather than takes, so the request stays queued for homeAfter, which needs its
		// intent to deliver the result.
		Intent started = shadowOf(_splash).peekNextStartedActivityForResult().intent;
		assertEquals(_class.getName(), started.getComponent().getClassName());
		// Built from the started intent, so the form gets the same extras it would get on a
		// device.
		return Robolectric.buildActivity(_class, started).setup().get();
	}

	/** Fills the fields of the form (id, text pairs) and clicks the button. */
	private static void submit(Activity _form, int _buttonId, Object... _fields) throws Exception {
		// Pairs are read two at a time: (text_email, "a", text_password, "b") sets two fields, and
		// an odd count fails on the missing text. With no pairs only the button is clicked, and
		// fields not listed keep their earlier text.
		for (int i = 0; i < _fields.length; i += 2)
			((EditText) _form.findViewById((Integer) _fields[i])).setText((String) _fields[i + 1]);
		_form.findViewById(_buttonId).performClick();
		// One idle pass runs only what the click posted; a web-service reply that comes later
		// needs its own wait, such as waitForRefusal.
		waitUntil(() -> true);
	}

	private static String errorOf(Activity _form, int _fieldId) {
		CharSequence error = ((EditText) _form.findViewById(_fieldId)).getError();
		// Null when the field has no error, so tests can assert that a valid field stays unmarked.
		return error == null ? null : error.toString();
	}

	/** Waits for the form to finish, hands its result to the splash screen as Android would, and shows the home screen. */
	private static MainActivity homeAfter(final Activity _form, SplashScreenActivity _splash) throws Exception {
		waitUntil(() -> _form.isFinishing());
		// Takes the request queued by open; its intent carries the request, so the splash's result
		// handler sees the form's code and data as on a device.
		shadowOf(_splash).receiveResult(shadowOf(_splash).getNextStartedActivityForResult().intent,
				shadowOf(_form).getResultCode(), shadowOf(_form).getResultIntent());
		return home(_splash);
	}

	/** The home screen that the splash screen started, with its four tabs. */
	private static MainActivity home(SplashScreenActivity _splash) throws Exception {
		// Taking the intent from the queue lets a later check find the queue empty.
		Intent started = shadowOf(_splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(_splash.isFinishing());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
		assertEquals(4, main.getTabHost().getTabWidget().getTabCount());
		return main;
	}

	/** Waits for the alert that reports a server's refusal (not the progress dialog). */
	private static AlertDialog waitForRefusal() throws Exception {
		// A ProgressDialog is an AlertDialog too, so the latest dialog may still be the one shown
		// during the call; waiting past it reaches the refusal.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void registerLandsOnTheHomeScreen() throws Exception {
		SplashScreenActivity splash = startSplash();
		RegisterActivity register = open(splash, R.id.button_register, RegisterActivity.class);
		submit(register, R.id.button_register, R.id.text_firstname, "Ann", R.id.text_lastname, "Lee", R.id.text_job, "ACME",
				R.id.text_email, "ann@x.y", R.id.text_password, "secret");
		homeAfter(register, splash);
		// The server must hold the account with the form's names, and the app's login hash must be
		// the server's.
		WebServiceStandIn.Account account = server.customer("ann@x.y");
		assertEquals("Ann Lee ACME", account.firstname + " " + account.lastname + " " + account.firmName);
		assertEquals(account.loginHash, AppManager.getInstance().getLoggedCustomer().getLoginHash());
		// Exactly one session shows that registering also logged the user in.
		assertEquals(1, server.sessionCount("ann@x.y"));
	}

	@Test
	public void registerShowsFieldErrorsAndTheServersRefusal() throws Exception {
		logIn("ann@x.y");
		AppManager.getInstance().setLoggedCustomer(null);
		SplashScreenActivity splash = startSplash();
		RegisterActivity register = open(splash, R.id.button_register, RegisterActivity.class);
		// First name is left empty and "ann@" is not a valid address, while the last name is valid
		// and must get no error.
		submit(register, R.id.button_register, R.id.text_lastname, "Lee", R.id.text_email, "ann@", R.id.text_password, "secret");
		assertEquals(text(R.string.error_field_required), errorOf(register, R.id.text_firstname));
		assertEquals(text(R.string.error_invalid_email), errorOf(register, R.id.text_email));
		assertEquals(null, errorOf(register, R.id.text_lastname));
		// Only the first name and email are refilled; last name and password keep their earlier
		// text.
		submit(register, R.id.button_register, R.id.text_firstname, "Ann", R.id.text_email, "ann@x.y");
		assertEquals("This e-mail is already used.", messageOf(waitForRefusal()));
		assertFalse(register.isFinishing());
		assertFalse(AppManager.getInstance().hasLoggedCustomer());
	}

	@Test
	public void loginLandsOnTheHomeScreen() throws Exception {
		// The account has the password "secret", which the form then sends.
		logIn("ann@x.y");
		AppManager.getInstance().setLoggedCustomer(null);
		SplashScreenActivity splash = startSplash();
		LoginActivity login = open(splash, R.id.button_login, LoginActivity.class);
		submit(login, R.id.button_login, R.id.text_email, "ann@x.y", R.id.text_password, "secret");
		homeAfter(login, splash);
		assertEquals("ann@x.y", AppManager.getInstance().getLoggedCustomer().getEmail());
		assertEquals(server.customer("ann@x.y").loginHash, AppManager.getInstance().getLoginHash());
	}

	@Test
	public void loginShowsFieldErrorsAndTheServersRefusal() throws Exception {
		logIn("ann@x.y");
		AppManager.getInstance().setLoggedCustomer(null);
		SplashScreenActivity splash = startSplash();
		LoginActivity login = open(splash, R.id.button_login, LoginActivity.class);
		// An empty submit must flag both required fields without calling the server.
		submit(login, R.id.button_login);
		assertEquals(text(R.string.error_field_required), errorOf(login, R.id.text_email));
		assertEquals(text(R.string.error_field_required), errorOf(login, R.id.text_password));
		submit(login, R.id.button_login, R.id.text_email, "ann@x.y", R.id.text_password, "wrong");
		assertEquals("Wrong e-mail or password.", messageOf(waitForRefusal()));
		assertFalse(login.isFinishing());
		assertFalse(AppManager.getInstance().hasLoggedCustomer());
	}

	@Test
	public void storedLoginHashLogsInByItself() throws Exception {
		// Keeps the hash from registering; after resetApp clears the singletons, a login can come
		// only from what the app stored.
		String hash = logIn("ann@x.y").getLoginHash();
		resetApp();
		assertFalse(AppManager.getInstance().hasLoggedCustomer());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		waitUntil(() -> AppManager.getInstance().hasLoggedCustomer());
		home(splash);
		// No other screen was started, so no login or register form appeared.
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertEquals(hash, AppManager.getInstance().getLoggedCustomer().getLoginHash());
	}

	@Test
	public void facebookConnectRegistersTheUserOrReportsTheFailure() throws Exception {
		SplashScreenActivity splash = startSplash();
		splash.findViewById(R.id.button_facebook_connect).performClick();
		// With no Facebook user, connecting fails and the error alert shows.
		assertEquals(text(R.string.error_facebook_login), messageOf(waitForAlert(null)));

		Session.setTestUser("fb42", "Bob", "Ray", "bob@x.y");
		splash.findViewById(R.id.button_facebook_connect).performClick();
		waitUntil(() -> AppManager.getInstance().hasLoggedCustomer());
		home(splash);
		WebServiceStandIn.Account account = server.customer("bob@x.y");
		assertNotNull(account);
		// The Facebook id and names reach the server's account.
		assertEquals("fb42 Bob Ray", account.facebookId + " " + account.firstname + " " + account.lastname);
	}
}
