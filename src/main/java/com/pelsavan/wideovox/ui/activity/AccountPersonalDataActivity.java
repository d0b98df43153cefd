/*
 * Edit screen for the logged-in customer's first name, last name, job and password. Fields are
 * filled from AppManager's logged customer. Save validates the fields, writes the values into that
 * same customer object and sends it to CustomerService in a background task; refresh fetches the
 * customer again using the login hash. Either task's result replaces the logged customer and
 * refills the fields, and the inherited isLoading check allows only one task at a time. On a task
 * error the base class's parseTaskError is tried first; otherwise a retry/quit alert is shown,
 * where quit clears the logged customer and closes the screen.
 */
package com.pelsavan.wideovox.ui.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.model.Customer;
import com.pelsavan.wideovox.webservice.CustomerService;

public class AccountPersonalDataActivity extends BaseAsyncActivity {
	
	//UI
	private EditText firstnameEditText = null;
	private EditText lastnameEditText = null;
	private EditText jobEditText = null;
	private EditText passwordEditText = null;
	private EditText newPasswordEditText = null;
	private Button saveButton = null;

	//================================================================================
	// Activity life cycle
	//================================================================================
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {	
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_account_personal_data);		
		activityTitle = this.getString(R.string.title_account_personal_data);		
		initUI(_savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		// The menu is cleared before inflating so refresh and save are not added again each time
		// it is prepared.
		_menu.clear();
		getMenuInflater().inflate(R.menu.icon_refresh, _menu);
		getMenuInflater().inflate(R.menu.icon_save, _menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem _item) {
		boolean returnValue = true;

		switch(_item.getItemId()) {
		case R.id.menu_icon_refresh:
			getCustomerPersonalDataTask();
			break;

		case R.id.menu_icon_save:
			// Goes through the save button's own listener, so the menu action hides the keyboard
			// and validates exactly as a tap would.
			saveButton.callOnClick();

			break;

		default:
			returnValue = super.onOptionsItemSelected(_item);
			break;
		}

		return returnValue;
	}

	/**
	 * Closes at once only when both password fields are empty and the name and job texts equal the
	 * logged customer's values exactly. These texts are compared untrimmed, so an added trailing
	 * space counts as a change. Otherwise it asks whether to keep editing or quit without saving.
	 */
	public void onBackPressed() {
		Customer cutomer = AppManager.getInstance().getLoggedCustomer();
		if((passwordEditText.getText().toString().isEmpty()) && (newPasswordEditText.getText().toString().isEmpty()) && (firstnameEditText.getText().toString().equals(cutomer.getFirstname())) && (lastnameEditText.getText().toString().equals(cutomer.getLastname())) && (jobEditText.getText().toString().equals(cutomer.getJob()))) {
			//No change performed
			finish();
		} else {
			activityHelper.displayTwoButtonAlert(R.string.alert_info_not_saved, R.string.alert_continue, null, R.string.alert_quit, new ICallback() {
				@Override
				public final void call(final Object... _params) {
					AccountPersonalDataActivity.this.finish();
				} //end call(_params)
			});
		}
	}
			
	//================================================================================
	// UI
	//================================================================================

	private void initUI(final Bundle _savedInstanceState) {
		
		firstnameEditText = (EditText)findViewById(R.id.text_firstname);
		lastnameEditText = (EditText)findViewById(R.id.text_lastname);
		jobEditText = (EditText)findViewById(R.id.text_job);
		passwordEditText = (EditText)findViewById(R.id.text_password);
		newPasswordEditText = (EditText)findViewById(R.id.text_new_password);
		this.saveButton = (Button)findViewById(R.id.button_save);
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View _view) {
				activityHelper.hideKeyboard(_view);
				AccountPersonalDataActivity.this.attemptSave();
			}
		});
		// The editor action on the new-password field runs the same click path as tapping save.
		this.newPasswordEditText.setOnEditorActionListener(activityHelper.OnEditorActionListener(new ICallback() {
			@Override
			public void call(Object... _params) {
				AccountPersonalDataActivity.this.saveButton.performClick();
			}
		}));
		
		this.updateUI();
	}
	
	private void updateUI() {

		final Customer customer = AppManager.getInstance().getLoggedCustomer();
		// With no logged customer the fields keep whatever they hold.
		if(customer != null) {
			firstnameEditText.setText(customer.getFirstname());
			lastnameEditText.setText(customer.getLastname());
			jobEditText.setText(customer.getJob());
			// Password fields are always reset, so after a refresh or a successful save no
			// password text remains.
			passwordEditText.setText("");
			newPasswordEditText.setText("");
		} //end if(customer != null)
	}

	private boolean attemptSave() {
		boolean returnValue = true;
		View focusView = null;

		// Errors from an earlier attempt are cleared first so only the current problems are shown.
		this.firstnameEditText.setError(null);
		this.lastnameEditText.setError(null);
		this.jobEditText.setError(null);
		this.passwordEditText.setError(null);
		this.newPasswordEditText.setError(null);

		// Names and job are trimmed, while passwords are taken as typed, so spaces count toward a
		// password's length; job may be left empty, as it is not validated.
		final String firstname = this.firstnameEditText.getText().toString().trim();
		final String lastname = this.lastnameEditText.getText().toString().trim();
		final String job = this.jobEditText.getText().toString().trim();
		final String password = this.passwordEditText.getText().toString();
		final String newPassword = this.newPasswordEditText.getText().toString();

		//Password checking
		if(!newPassword.isEmpty() || !password.isEmpty()) {
			if(newPassword.isEmpty() || (newPassword.length() < 4)) {
				this.newPasswordEditText.setError(this.getString((newPassword.isEmpty()) ? R.string.error_field_required : R.string.error_invalid_password));
				focusView = this.newPasswordEditText;
			}
			if(password.isEmpty() || (password.length() < 4)) {
				this.passwordEditText.setError(this.getString((password.isEmpty()) ? R.string.error_field_required : R.string.error_invalid_password));
				focusView = this.passwordEditText;
			}
		} //end if(!newPassword.isEmpty() || !password.isEmpty())

		//Lastname checking
		if(lastname.isEmpty()) {
			this.lastnameEditText.setError(this.getString((lastname.isEmpty()) ? R.string.error_field_required : R.string.error_invalid_lastname));
			focusView = this.lastnameEditText;
		}

		//Firstname checking
		if(firstname.isEmpty()) {
			this.firstnameEditText.setError(this.getString((firstname.isEmpty()) ? R.string.error_field_required : R.string.error_invalid_firstname));
			focusView = this.firstnameEditText;
		}

		// Each failing check overwrites focusView, and the checks run from new password up to
		// first name, so focus lands on the highest failing field. Example: an empty first name
		// plus a 3-character new password shows both errors and focuses the first name.
		if(focusView != null) {
			returnValue = false;
			focusView.requestFocus();
		} else {
			// The logged customer is changed in place before the task starts, because
			// customerSaveTask sends that same object; these changes stay in it even if the save
			// then fails.
			final Customer customer = AppManager.getInstance().getLoggedCustomer();
			customer.setFirstname(firstname);
			customer.setLastname(lastname);
			customer.setJob(job);
			// By the checks above, a non-empty new password implies a valid current password too,
			// so both are passed together.
			if(!newPassword.isEmpty()) {
				customer.setEditPassword(password, newPassword);
			} //end if(!newPassword.isEmpty())
			this.customerSaveTask();
		}

		// True once validation passed, even if the save is then refused because another task is
		// running; false when a field failed validation.
		return returnValue;
	}

	private void getCustomerPersonalDataTask() {
		// this.task is shared with the save task, so a refresh is refused with a toast while any
		// task is loading.
		if(this.isLoading()) {
			this.activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
		} else {
			this.task = new CallbackAsyncTask<String, Void, Customer>(this.activityHelper.getParentActivity(), new IWebServiceCallback<String, Customer>() {
				@Override
				public Customer run(String... _params) throws JSONRPCException {
					// _params[0] is the login hash given to execute below.
					return CustomerService.getInstance().getLoggedCustomer(_params[0]);
				} //end run(_params)

				@Override
				public void success(Customer _resultingCustomer) {
					AccountPersonalDataActivity.this.getCustomerPersonalDataTaskSuccess(_resultingCustomer);
				}

				@Override
				public void error(JSONRPCException _err) {
					AccountPersonalDataActivity.this.getCustomerPersonalDataTaskError(_err);
				}
			}, true, false);
			((CallbackAsyncTask<String, Void, Customer>)this.task).execute(AppManager.getInstance().getLoginHash());
		} //end if(!this.isLoading())
	}

	private void getCustomerPersonalDataTaskSuccess(Customer _resultingCustomer) {
		// The fetched customer replaces the logged one, and updateUI then refills the fields,
		// discarding any unsaved edits.
		AppManager.getInstance().setLoggedCustomer(_resultingCustomer);
		updateUI();
	} //end getCustomerPersonalDataTaskSuccess(_resultingCustomer)

	private void getCustomerPersonalDataTaskError(JSONRPCException _err) {
		Log.e(this.toString()+ ": getCustomerPersonalDataTaskError: ", _err.getLocalizedMessage());

		// Retry restarts the same fetch; quit clears the logged customer in AppManager and closes
		// the screen.
		ICallback callbackRetry = new ICallback() {

			@Override
			public void call(Object... _params) {
				getCustomerPersonalDataTask();
			} //end call(_params)
		};
		final ICallback callbackCancel = new ICallback() {

			@Override
			public void call(Object... _params) {
				AppManager.getInstance().setLoggedCustomer(null);
				AccountPersonalDataActivity.this.finish();
			} //end call(_params)
		};

		// parseTaskError gets the error first with the same callbacks; only when it returns false
		// is the generic alert shown with the error's own message.
		if(!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), this.getString(R.string.alert_retry), callbackRetry , this.getString(R.string.alert_quit), callbackCancel);
		} //end if(!parseTaskError(_err, callbackRetry, callbackCancel))
	} //end getCustomerPersonalDataTaskError(_err)
	
	private void customerSaveTask() {
		if(this.isLoading()) {
			this.activityHelper.displayToast(R.string.toast_cannot_be_performed, Toast.LENGTH_SHORT);
		} else {
			// Sends AppManager's current logged customer, which attemptSave has just updated; a
			// retry resends that object as it is, without validating again.
			this.task = new CallbackAsyncTask<Customer, Void, Customer>(this.activityHelper.getParentActivity(), new IWebServiceCallback<Customer, Customer>() {
				@Override
				public Customer run(Customer... _params) throws JSONRPCException {
					return CustomerService.getInstance().saveCustomer(_params[0]);
				} //end run(_params)

				@Override
				public void success(final Customer _resultingCustomer) {
					AccountPersonalDataActivity.this.customerSaveTaskSuccess(_resultingCustomer);
				} //end success(_resultingCustomer)

				@Override
				public void error(final JSONRPCException _err) {
					AccountPersonalDataActivity.this.customerSaveTaskError(_err);
				} //end error(_err)

			}, true, false);
			((CallbackAsyncTask<Customer, Void, Customer>)this.task).execute(AppManager.getInstance().getLoggedCustomer());
		} //end if(!this.isLoading())
	} //end customerSaveTask()

	private void customerSaveTaskSuccess(Customer _resultingCustomer) {
		// The returned customer replaces the edited local one; the toast confirms the save and
		// updateUI clears the password fields.
		AppManager.getInstance().setLoggedCustomer(_resultingCustomer);
		activityHelper.displayToast(R.string.info_data_saved, Toast.LENGTH_SHORT);
		this.updateUI();
	} //end customerSaveTaskSuccess(_resultingCustomer)

	private void customerSaveTaskError(final JSONRPCException _err) {
		Log.e(this.toString() + ": customerSaveTaskError: ", _err.getLocalizedMessage());

		ICallback callbackRetry = new ICallback() {

			@Override
			public void call(Object... _params) {
				customerSaveTask();
			} //end call(_params)
		};
		final ICallback callbackCancel = new ICallback() {

			@Override
			public void call(Object... _params) {
				// As with a failed fetch, quitting drops the logged customer from AppManager, not
				// only this screen.
				AppManager.getInstance().setLoggedCustomer(null);
				AccountPersonalDataActivity.this.finish();
			} //end call(_params)
		};

		if(!super.parseTaskError(_err, callbackRetry, callbackCancel)) {
			activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), this.getString(R.string.alert_retry), callbackRetry , this.getString(R.string.alert_quit), callbackCancel);
		} //end if(!parseTaskError(_err, callbackRetry, callbackCancel))
	} //end customerSaveTaskError(_err)
}
