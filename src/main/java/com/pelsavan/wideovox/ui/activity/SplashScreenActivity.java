/*
 * Runs the startup sequence. On resume, if no application configuration is held, it shows a
 * loading view with the version and downloads the configuration, then chains a version check, a
 * server alert check and authentication. Authentication either logs in automatically with a stored
 * login hash or reveals the login, register and Facebook buttons. Login and register run in their
 * own activities started for result, while Facebook login goes through a FacebookConnect helper
 * that reports back through facebookConnectResponse. Configuration and auto-login calls go into
 * the shared task field and are refused with a toast while isLoading reports a task in progress.
 */
package com.pelsavan.wideovox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.ActivityHelper;
import com.pelsavan.wideovox.core.AlertHelper;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.core.FacebookConnect;
import com.pelsavan.wideovox.model.ApplicationConfiguration;
import com.pelsavan.wideovox.model.Customer;
import com.pelsavan.wideovox.webservice.CustomerService;
import com.pelsavan.wideovox.webservice.UtilsService;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseAsyncActivity implements
		FacebookConnect.IFacebookConnectCallback {

	protected static final int REQUEST_FACEBOOK_CONNECT = 3;
	protected static final int REQUEST_LOGIN = 1;
	protected static final int REQUEST_REGISTER = 2;

	/**
	 * Shared session state read throughout: configuration, login hash and logged customer.
	 */
	private AppManager appManager = null;
	private ActivityHelper activityHelper = null;
	private LinearLayout buttonsLayout = null;
	private LinearLayout loadingLayout = null;
	private TextView loadingTextView = null;

	/**
	 * Created on each Facebook button tap and cleared once a response arrives; while it is set,
	 * activity results not handled as login or register are forwarded to it.
	 */
	private FacebookConnect facebookConnect;

	/**
	 * OnCreate
	 */
	@Override
	protected void onCreate(final Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);

		this.appManager = AppManager.getInstance();

		this.setContentView(R.layout.activity_splash_screen);

		this.activityHelper = ActivityHelper.createInstance(this);

		this.initViewItems();
	}

	/**
	 * OnResume
	 */
	@Override
	public void onResume() {
		super.onResume();

		// When a configuration is already held, for example on returning from login, loading is
		// skipped and only the notification check runs.
		if (!this.appManager.hasAppConfiguration()) {
			this.buttonsLayout.setVisibility(View.GONE);
			// A trailing ".0" is cut from the version shown: "1.0.5" has none, so it appears
			// whole, whereas "1.1.0" would appear as "1.1".
			this.loadingTextView.setText(this.getString(
					R.string.version,
					"1.0.5".endsWith(".0") ? "1.0.5".substring(
							0,
							"1.0.5".lastIndexOf(".0"))
							: "1.0.5"));
			this.loadingLayout.setVisibility(View.VISIBLE);
			this.loadApplicationConfiguration();
		} else {
			this.checkNotification();
			this.buttonsLayout.setVisibility(View.VISIBLE);
			this.loadingLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * OnPause
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * OnActivityResult
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Login and register results lead home only when a customer is now stored and the result
		// is RESULT_OK. Any other result, including those two codes when no customer is stored,
		// goes to the Facebook helper if one exists.
		if ((requestCode == SplashScreenActivity.REQUEST_LOGIN
				|| requestCode == SplashScreenActivity.REQUEST_REGISTER)
				&& this.appManager.hasLoggedCustomer()) {
			if (resultCode == Activity.RESULT_OK) {
				this.activityHelper.startHome();
			}
		} else if (this.facebookConnect != null) {
			this.facebookConnect.onActivityResult(requestCode, resultCode,
					data);
		}
	}

	/**
	 * Local methods
	 */

	private void checkNotification() {
		this.checkNotification(false);
	}

	/**
	 * afterLogin is true when called from loginSuccess, which has already started home, so neither
	 * a second home start nor a finish happens then.
	 */
	private void checkNotification(final Boolean afterLogin) {
		if (this.getIntent()
				.getBooleanExtra("origin_notification", false)) {
			// The flag is reset on the intent so a later resume does not open the same
			// notification again.
			this.getIntent().putExtra("origin_notification",
					false);
			final Intent i = new Intent(this,
					NotificationActivity.class);
			i.putExtra("message", this.getIntent()
					.getStringExtra("message"));
			i.putExtra("url",
					this.getIntent().getStringExtra("url"));
			this.startActivity(i);

			// With a logged customer the splash screen closes behind the notification; without one
			// it stays so the user can still sign in.
			if (AppManager.getInstance().getLoggedCustomer() != null
					&& !afterLogin) {
				this.finish();
			}
		} else {
			// Without a notification, an already logged customer is sent home and a guest stays on
			// the buttons.
			if (AppManager.getInstance().getLoggedCustomer() != null
					&& !afterLogin) {
				this.activityHelper.startHome();
			}
		}
	}

	/**
	 * Initializes the View Items
	 */
	private void initViewItems() {
		this.buttonsLayout = (LinearLayout) this
				.findViewById(R.id.splash_buttons);
		this.loadingLayout = (LinearLayout) this
				.findViewById(R.id.splash_screen_loading);
		this.loadingTextView = (TextView) this
				.findViewById(R.id.loading_status_message);

		this.findViewById(R.id.button_login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View _v) {
						final Intent loginIntent = new Intent(
								SplashScreenActivity.this.activityHelper
										.getActivity(), LoginActivity.class);
						SplashScreenActivity.this.startActivityForResult(
								loginIntent, SplashScreenActivity.REQUEST_LOGIN);
					}
				});
		this.findViewById(R.id.button_register).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View _v) {
						final Intent registerIntent = new Intent(
								SplashScreenActivity.this.activityHelper
										.getActivity(), RegisterActivity.class);
						SplashScreenActivity.this.startActivityForResult(
								registerIntent,
								SplashScreenActivity.REQUEST_REGISTER);
					}
				});
		this.findViewById(R.id.button_facebook_connect).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(final View _v) {
						SplashScreenActivity.this.clickFacebookConnect();
					}
				});

	}

	private void clickFacebookConnect() {
		// A new helper is made for each tap and given this activity as the target of
		// facebookConnectResponse.
		this.facebookConnect = new FacebookConnect(this);
		this.facebookConnect.setCallback(this);
		this.facebookConnect.connectToFacebook();
	}

	/**
	 * Loads the Application configuration
	 */
	private void loadApplicationConfiguration() {
		this.loadConfigTask();
	}

	/**
	 * Marks the app as initialized, then logs in automatically if a login
	 * hash is stored or shows the buttons otherwise
	 */
	private void anthenticate() {
		// Reached only after the configuration, version and alert checks have passed.
		this.appManager.setAppInitialized(true);

		if (this.appManager.hasLoginHash()) {
			this.userAutoLoginTask(this.appManager.getLoginHash());
		} else {
			this.showButtons();
		}
	}

	/**
	 * Show the buttons and hide the loading screen
	 */
	private void showButtons() {
		this.buttonsLayout.setVisibility(View.VISIBLE);
		this.loadingLayout.setVisibility(View.GONE);

		this.checkNotification();
	}

	/**
	 * Downloads the App Configuration
	 */
	private void loadConfigTask() {
		// Refused while another task runs, so only one of these web calls at a time occupies the
		// shared task field.
		if (this.isLoading()) {
			// The task cannot be performed for the moment
			this.activityHelper.displayToast(R.string.toast_cannot_be_performed,
					Toast.LENGTH_SHORT);
		} else {
			// Start the task
			this.task = new CallbackAsyncTask<Void, Void, ApplicationConfiguration>(
					this.activityHelper.getActivity(),
					new IWebServiceCallback<Void, ApplicationConfiguration>() {

						@Override
						public ApplicationConfiguration run(
								final Void... _params) throws JSONRPCException {
							return UtilsService.getInstance().getAppInfos();
						}

						@Override
						public void success(
								final ApplicationConfiguration _resultingAppConfig) {
							SplashScreenActivity.this
									.loadConfigTaskSuccess(_resultingAppConfig);
						}

						@Override
						public void error(final JSONRPCException _err) {
							SplashScreenActivity.this.loadConfigTaskError(_err);
						}
					}, false, false);
			((CallbackAsyncTask<Void, Void, ApplicationConfiguration>) this.task)
					.execute();
		}
	}

	private void loadConfigTaskSuccess(
			final ApplicationConfiguration _appConfig) {
		// Sets the Application Config
		this.appManager.setAppConfig(_appConfig);
		// The finished task is dropped before the chain may start the auto-login task in the same
		// field.
		this.task = null;

		this.checkAppVersion();
	}

	private void loadConfigTaskError(final JSONRPCException _err) {
		// Logs the error and displays the error alert
		Log.e(this.toString() + ": loadConfigTaskError: ",
				_err.getLocalizedMessage());
		// The stored configuration is cleared before retry or quit is offered.
		this.appManager.setAppConfig(null);

		final ICallback callbackRetry = new ICallback() {
			@Override
			public void call(final Object... _params) {
				SplashScreenActivity.this.loadConfigTask();
			}
		};
		final ICallback callbackCancel = new ICallback() {
			@Override
			public void call(final Object... _params) {
				SplashScreenActivity.this.finish();
			}
		};

		// parseTaskError gets the first chance to handle the error with the same retry and quit
		// actions; only when it returns false is the generic two-button alert shown with the error
		// text.
		if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			this.activityHelper.displayTwoButtonAlert(
					_err.getLocalizedMessage(),
					this.getString(R.string.alert_retry), callbackRetry,
					this.getString(R.string.alert_quit), callbackCancel);
		}
	}

	private void checkAppVersion() {

		// Checks the App Version
		if (this.appManager.getAppConfig().hasNewVersion()) {
			if (this.appManager.getAppConfig().forceUpdate()) {
				AlertHelper.displayOneButtonAlert(
						this.activityHelper.getActivity(),
						R.string.alert_update_title,
						R.string.alert_force_new_version_message,
						R.string.alert_ok, new ICallback() {
							@Override
							public final void call(final Object... _params) {
								final Intent browserIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse(AppManager.getInstance()
												.getAppConfig()
												.getAppStoreURL()));
								SplashScreenActivity.this.activityHelper
										.getActivity().startActivity(
												browserIntent);
								SplashScreenActivity.this.activityHelper
										.finish();
							}
						});
			} else {
				AlertHelper
						.displayTwoButtonAlert(
								this.activityHelper.getActivity(),
								R.string.alert_new_version_message,
								R.string.alert_update,
								new ICallback() {
									@Override
									public final void call(
											final Object... _params) {
										SplashScreenActivity.this.activityHelper
												.openBrowser(Uri
														.parse(AppManager
																.getInstance()
																.getAppConfig()
																.getAppStoreURL()));
										SplashScreenActivity.this.activityHelper
												.finish();
									}
								},
								R.string.alert_continue,
								new ICallback() {
									@Override
									public final void call(
											final Object... _params) {
										// Continuing resumes the chain only when the helper's
										// activity is this splash screen; otherwise it logs the
										// mismatch and returns to the splash screen.
										if (SplashScreenActivity.this.activityHelper
												.getActivity() instanceof SplashScreenActivity) {
											SplashScreenActivity.this
													.checkAlert();
										} else {
											Log.e("SplashScreen: LoadingFragment: checkAppVersion: User chose to not update: ",
													"getActivity() doesn't return an instance of SplashScreenActivity as expected.");
											SplashScreenActivity.this.activityHelper
													.returnToSplashScreen();
										}
									}
								});
			}
		} else {
			this.checkAlert();
		}
	}

	private void checkAlert() {
		// Checks alert message
		if (this.appManager.getAppConfig()
				.hasMessageToDeliver()) {
			AlertHelper
					.displayOneButtonAlert(
							this.activityHelper
									.getActivity(),
							this.appManager
									.getAppConfig().getAlertTitle(),
							this.appManager
									.getAppConfig()
									.getAlertMessage(),
							this.getString(R.string.alert_ok),
							new ICallback() {

								@Override
								public final void call(
										final Object... _params) {
									// Kill alert: the app closes
									if (SplashScreenActivity.this.appManager
											.getAppConfig().isKillAlert()) {
										SplashScreenActivity.this.activityHelper
												.finish();
									}
									// Normal alert
									else {
										if (SplashScreenActivity.this.activityHelper
												.getActivity() instanceof SplashScreenActivity) {
											((SplashScreenActivity) SplashScreenActivity.this.activityHelper
													.getActivity())
													.anthenticate();
										} else {
											Log.e("SplashScreen: LoadingFragment: checkAlert: ",
													"getActivity() doesn't return an instance of SplashScreenActivity as expected.");
											SplashScreenActivity.this.activityHelper
													.returnToSplashScreen();
										}
									}
								}
							});
		} else {
			if (this.activityHelper.getActivity() instanceof SplashScreenActivity) {
				((SplashScreenActivity) this.activityHelper.getActivity())
						.anthenticate();
			} else {
				Log.e("SplashScreen: LoadingFragment: checkAlert: ",
						"getActivity() doesn't return an instance of SplashScreenActivity as expected.");
				this.activityHelper.returnToSplashScreen();
			}
		}
	}

	/**
	 * The hash is captured so the retry callback in userAutoLoginTaskError can resend the same
	 * value.
	 */
	private void userAutoLoginTask(final String _loginHash) {
		if (this.isLoading()) {
			// The task cannot be performed for the moment
			this.activityHelper.displayToast(R.string.toast_cannot_be_performed,
					Toast.LENGTH_SHORT);
		} else {
			// Start the task
			this.task = new CallbackAsyncTask<Void, Void, Customer>(
					this.activityHelper.getActivity(),
					new IWebServiceCallback<Void, Customer>() {

						@Override
						public Customer run(final Void... _params)
								throws JSONRPCException {
							return CustomerService.getInstance()
									.getLoggedCustomer(_loginHash);
						}

						@Override
						public void success(final Customer _resultingCustomer) {
							SplashScreenActivity.this
									.loginSuccess(_resultingCustomer);
						}

						@Override
						public void error(final JSONRPCException _err) {
							SplashScreenActivity.this.userAutoLoginTaskError(
									_err, _loginHash);
						}
					}, false, false);
			((CallbackAsyncTask<Void, Void, Customer>) this.task).execute();
		}
	}

	private void loginSuccess(final Customer _resultingCustomer) {
		// Sets the current customer in the App Manager
		this.appManager.setLoggedCustomer(_resultingCustomer);
		// Navigates from the Splash Screen to the home screen
		Log.d("LoginFragment: userLoginTaskSuccess: ",
				"The Customer has been retrieved successfully.");
		// Home is started before checkNotification(true), which may still open
		// NotificationActivity but neither finishes nor starts home again.
		this.activityHelper.startHome();

		this.checkNotification(true);
	}

	private void userAutoLoginTaskError(final JSONRPCException _err,
			final String _loginHash) {
		// Logs the error and displays the error alert
		Log.e(this.toString() + ": getMessageDetailTaskError: ",
				_err.getLocalizedMessage());
		// A failed auto login clears any logged customer before retry or quit is offered.
		this.appManager.setLoggedCustomer(null);

		final ICallback callbackRetry = new ICallback() {
			@Override
			public void call(final Object... _params) {
				SplashScreenActivity.this.userAutoLoginTask(_loginHash);
			}
		};
		final ICallback callbackCancel = new ICallback() {
			@Override
			public void call(final Object... _params) {
				SplashScreenActivity.this.finish();
			}
		};

		if (!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			this.activityHelper.displayTwoButtonAlert(
					_err.getLocalizedMessage(),
					this.getString(R.string.alert_retry), callbackRetry,
					this.getString(R.string.alert_quit), callbackCancel);
		}
	}

	@Override
	public void facebookConnectResponse(final GraphUser user,
			final Response response) {

		// A null user means the Facebook login failed, and only an error alert is shown.
		if (user != null) {
			this.task = new CallbackAsyncTask<Void, Void, Customer>(
					this,
					new IWebServiceCallback<Void, Customer>() {

						@Override
						public Customer run(final Void... params)
								throws JSONRPCException {
							final JSONObject _params = new JSONObject();
							try {
								_params.put("firstname", user.getFirstName());
								_params.put("lastname", user.getLastName());
								// The email is taken from the graph response's properties rather
								// than from the user object.
								_params.put("email",
										response.getGraphObject().getProperty(
												"email"));
								_params.put("facebook_id", user.getId());
							} catch (final JSONException e) {
							}
							return CustomerService.getInstance()
									.registerByFacebook(_params);
						}

						@Override
						public void success(final Customer result) {
							SplashScreenActivity.this.loginSuccess(result);
						}

						@Override
						public void error(final JSONRPCException e) {
							// A failed Facebook registration leaves no logged customer and nothing
							// further is shown here.
							SplashScreenActivity.this.appManager
									.setLoggedCustomer(null);
						}
					}, true, true);
			((CallbackAsyncTask<Void, Void, Customer>) this.task).execute();

		} else {
			AlertHelper.displayOneButtonAlert(this, R.string.error_application,
					R.string.error_facebook_login, R.string.alert_ok, null);
		}

		// Cleared in both branches, so later activity results are no longer forwarded to the
		// helper.
		this.facebookConnect = null;
	}
}
