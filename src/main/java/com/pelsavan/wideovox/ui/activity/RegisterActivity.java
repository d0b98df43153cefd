/*
 * Collects first name, last name, company, email and password, checks them locally, and only when
 * every check passes sends them to the register web service on a background task. The field views
 * are looked up once in initViewItems, and the register button drives processRegister. A
 * successful call stores the returned customer as the logged customer, sets RESULT_OK and closes,
 * which is what the launching activity checks before moving on.
 */
package com.pelsavan.wideovox.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelsavan.wideovox.core.Constants;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.model.Customer;
import com.pelsavan.wideovox.webservice.CustomerService;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseAsyncActivity {

	static final String TAG = "RegisterActivity";

	private EditText txtFirstname;
	private EditText txtLastname;
	private EditText txtCompany;
	private EditText txtEmail;
	private EditText txtPassword;

	private Button btnRegister;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_register);

		this.initViewItems();
	}

	private void initViewItems() {
		this.txtFirstname = (EditText) findViewById(R.id.text_firstname);
		this.txtLastname = (EditText) findViewById(R.id.text_lastname);
		// The company value is read from the text_job view and later sent under the "society" key.
		this.txtCompany = (EditText) findViewById(R.id.text_job);
		this.txtEmail = (EditText) findViewById(R.id.text_email);
		this.txtPassword = (EditText) findViewById(R.id.text_password);

		this.btnRegister = (Button) findViewById(R.id.button_register);
		this.btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				RegisterActivity.this.processRegister();
			}
		});
	}

	private void processRegister() {
		// Holds the last failing field. Checks run from password up to first name and each failure
		// overwrites this, so focus ends on the topmost invalid field: an empty first name
		// together with a bad email focuses first name.
		View focusView = null;
		// Errors left from an earlier attempt are cleared so only the current failures are shown.
		this.txtFirstname.setError(null);
		this.txtLastname.setError(null);
		this.txtCompany.setError(null);
		this.txtEmail.setError(null);
		this.txtPassword.setError(null);

		final String firstname = this.txtFirstname.getText().toString().trim();
		final String lastname = this.txtLastname.getText().toString().trim();
		final String company = this.txtCompany.getText().toString().trim();
		final String email = this.txtEmail.getText().toString().trim();
		// The password is not trimmed, so spaces count toward its length, unlike the other fields.
		final String password = this.txtPassword.getText().toString();

		// An empty password shows the required message, and one to three characters show the
		// invalid password message; for example "abc" fails with length 3.
		if (TextUtils.isEmpty(password) || password.length() < 4) {
			this.txtPassword.setError(getString(TextUtils.isEmpty(password) ? R.string.error_field_required
					: R.string.error_invalid_password));
			focusView = this.txtPassword;
		}

		// When the pattern rejects the email, an empty value gets the required message and any
		// other value gets the invalid email message.
		if (!Constants.EMAIL_PATTERN.matcher(email).matches()) {
			this.txtEmail
					.setError(getString(TextUtils.isEmpty(email) ? R.string.error_field_required
							: R.string.error_invalid_email));
			focusView = this.txtEmail;
		}

		if (TextUtils.isEmpty(lastname)) {
			this.txtLastname
					.setError(getString(R.string.error_field_required));
			focusView = this.txtLastname;
		}

		if (TextUtils.isEmpty(firstname)) {
			this.txtFirstname
					.setError(getString(R.string.error_field_required));
			focusView = this.txtFirstname;
		}

		if (focusView != null) {
			focusView.requestFocus();
		} else {
			// The request is built only when no field failed; the values captured above are final
			// so the background callback can read them.
			this.task = new CallbackAsyncTask<Void, Void, Customer>(
					this,
					new IWebServiceCallback<Void, Customer>() {

						@Override
						public Customer run(final Void... params)
								throws JSONRPCException {
							final JSONObject _params = new JSONObject();
							try {
								_params.put("firstname", firstname);
								_params.put("lastname", lastname);
								_params.put("society", company);
								_params.put("email", email);
								_params.put("password", password);
							} catch (final JSONException e) {
								Log.e(RegisterActivity.TAG,
										"Error while creating register webservice params : "
												+ e.getLocalizedMessage());
							}
							return CustomerService.getInstance().register(
									_params);
						}

						@Override
						public void success(final Customer result) {
							RegisterActivity.this.registerSuccess(result);
						}

						@Override
						public void error(final JSONRPCException e) {

						}
					}, true, true);
			((CallbackAsyncTask<Void, Void, Customer>) this.task).execute();
		}
	}

	private void registerSuccess(final Customer customer) {
		// The customer is placed in the shared AppManager so the caller can detect the new session
		// through hasLoggedCustomer.
		AppManager.getInstance().setLoggedCustomer(customer);
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}
}
