package com.pelsavan.wideovox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.belrato.jsonrpc.JSONRPCHttpClient;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.host.WebServiceStandIn;
import com.pelsavan.wideovox.model.AddressBook;
import com.pelsavan.wideovox.model.Customer;
import com.pelsavan.wideovox.ui.tabActivity.MainActivity;
import com.pelsavan.wideovox.webservice.CustomerService;
import com.pelsavan.wideovox.webservice.UtilsService;

import org.junit.Before;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * Base of the app's tests: a fresh app state (AppManager, session) for each test, and the web-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WideoVoxTestCase {

	protected WebServiceStandIn server;

	@Before
	public void setUpApp() {
		server = WebServiceStandIn.start();
		server.reset();
		resetApp();
	}

	/** Forgets the app's singleton state, as a new process would, and initializes it as WideoVoxApplication does. */
	protected static void resetApp() {
		// The singletons are dropped before initWithContext, since getInstance would otherwise
		// return the old state; clearing session_id keeps an earlier test's server session from
		// being sent.
		ReflectionHelpers.setStaticField(AppManager.class, "instance", null);
		ReflectionHelpers.setStaticField(AddressBook.class, "instance", null);
		JSONRPCHttpClient.session_id = null;
		AppManager.getInstance().initWithContext(RuntimeEnvironment.getApplication());
	}

	/**
	 * Loads the app's configuration as the splash screen does, then registers an account (password "secret") through
	 * the app's own service and logs it in, as the register screen does.
	 */
	protected static Customer logIn(String _email) throws Exception {
		// The configuration is loaded first, as in the app, where registering only follows the
		// splash screen.
		AppManager.getInstance().setAppConfig(UtilsService.getInstance().getAppInfos());
		JSONObject params = new JSONObject().put("firstname", "Ann").put("lastname", "Lee").put("society", "ACME")
				.put("email", _email).put("password", "secret");
		Customer customer = CustomerService.getInstance().register(params);
		AppManager.getInstance().setLoggedCustomer(customer);
		return customer;
	}

	/** Shows the home screen on the tab of that tag ("MessageActivityGroup", "ContactActivityGroup"...). */
	protected static MainActivity startHome(String _tabTag) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getTabHost().setCurrentTabByTag(_tabTag);
		// Runs once what the tab change posted on the main looper.
		waitUntil(() -> true);
		return main;
	}

	/** The screen that a tab's group shows now. */
	protected static Activity current(ActivityGroup _group) {
		return _group.getLocalActivityManager().getCurrentActivity();
	}

	/** Runs the main looper until the condition holds (web-service calls run on background threads). */
	protected static void waitUntil(Callable<Boolean> _condition) throws Exception {
		// 10 s at most. The condition is checked before each round, and a last idle runs what was
		// posted meanwhile; with () -> true this is a single idle.
		long end = System.currentTimeMillis() + 10000;
		while (!_condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for an alert dialog that is not the one given (null for any), and returns it. */
	protected static AlertDialog waitForAlert(final AlertDialog _previous) throws Exception {
		// _previous lets a caller wait for the next alert, since the latest alert stays the old
		// one until another is shown.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != _previous
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String messageOf(AlertDialog _alert) {
		return ((TextView) _alert.findViewById(android.R.id.message)).getText().toString();
	}

	/** Clicks a button of the alert (DialogInterface.BUTTON_POSITIVE...) and runs what it posts. */
	protected static void click(AlertDialog _alert, int _which) throws Exception {
		_alert.getButton(_which).performClick();
		waitUntil(() -> true);
	}

	protected static String text(int _resId, Object... _args) {
		return RuntimeEnvironment.getApplication().getString(_resId, _args);
	}
}
