/*
 * Checks the email and password typed into the login form and then runs the login web-service call
 * in a CallbackAsyncTask. On success it stores the returned Customer in AppManager, sets RESULT_OK
 * and finishes, so the activity that started it for result gets an OK result. A failed call is
 * only logged; the form stays open with no result set.
 */
package com.pelsavan.wideovox.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.core.Constants;
import com.pelsavan.wideovox.model.Customer;
import com.pelsavan.wideovox.webservice.CustomerService;

/**
 * Login form, started for result by the splash screen
 */
public class LoginActivity extends BaseAsyncActivity {

	static final String TAG = "LoginActivity";

	private EditText txtEmail;
	private EditText txtPassword;

	private Button btnLogin;

	@Override
	protected void onCreate(final Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);

		setContentView(R.layout.activity_login);

		this.initViewItems();
	}

	private void initViewItems() {
		this.txtEmail = (EditText) findViewById(R.id.text_email);
		this.txtPassword = (EditText) findViewById(R.id.text_password);

		this.btnLogin = (Button) findViewById(R.id.button_login);
		this.btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View _v) {
				LoginActivity.this.processLogin();
			}
		});
	}

	/**
	 * Clears old errors first so that only the current problems are shown. The password is checked
	 * before the email, so when both are invalid the focus ends on the email field. For example,
	 * email "" and password "ab" mark the password with error_invalid_password and the email with
	 * error_field_required, and focus the email. The email is trimmed and the password is not, so
	 * spaces count toward the 4-character minimum.
	 */
	@SuppressWarnings("unchecked")
	private void processLogin() {
		View focusView = null;
		this.txtEmail.setError(null);
		this.txtPassword.setError(null);

		final String email = this.txtEmail.getText().toString().trim();
		final String password = this.txtPassword.getText().toString();

		if (TextUtils.isEmpty(password) || password.length() < 4) {
			this.txtPassword.setError(getString(TextUtils.isEmpty(password) ? R.string.error_field_required
					: R.string.error_invalid_password));
			focusView = this.txtPassword;
		}

		if (!Constants.EMAIL_PATTERN.matcher(email).matches()) {
			this.txtEmail.setError(getString(TextUtils.isEmpty(email) ? R.string.error_field_required
					: R.string.error_invalid_email));
			focusView = this.txtEmail;
		}

		if (focusView != null) {
			focusView.requestFocus();
		} else {
			// The task is kept in the inherited task field. run executes off the UI thread, and
			// success or error then hands the outcome back to this activity.
			this.task = new CallbackAsyncTask<Void, Void, Customer>(
					this,
					new IWebServiceCallback<Void, Customer>() {

						@Override
						public Customer run(final Void... _params)
								throws JSONRPCException {
							return CustomerService.getInstance().login(email, password);
						}

						@Override
						public void success(final Customer _result) {
							LoginActivity.this.loginSuccess(_result);
						}

						@Override
						public void error(final JSONRPCException _err) {
							Log.e(LoginActivity.TAG, "login error: " + _err.getLocalizedMessage());
						}
					}, true, true);
			((CallbackAsyncTask<Void, Void, Customer>) this.task).execute();
		}
	}

	/**
	 * The customer must be stored before finish so that the screen receiving RESULT_OK already
	 * sees a logged customer.
	 */
	private void loginSuccess(final Customer _customer) {
		AppManager.getInstance().setLoggedCustomer(_customer);
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}
}
