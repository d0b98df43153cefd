package com.pelsavan.wideovox.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belrato.core.ICallback;
import com.belrato.jsonrpc.JSONRPCException;
import com.belrato.webservice.CallbackAsyncTask;
import com.belrato.webservice.IWebServiceCallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseAsyncActivity;
import com.pelsavan.wideovox.core.Constants;
import com.pelsavan.wideovox.model.AddressBook;
import com.pelsavan.wideovox.model.Contact;
import com.pelsavan.wideovox.model.Group;
import com.pelsavan.wideovox.model.Mixed;
import com.pelsavan.wideovox.webservice.ContactService;
import com.pelsavan.wideovox.webservice.GroupService;

/**
 * Creates a contact or a group; a created contact is returned as "CONTACT"
 */
public class ContactCreateActivity extends BaseAsyncActivity {

	/**
	 * Type of the item to create (Contact or Group)
	 */
	private Mixed.TYPE mixedType = null;

	//UI
	private EditText firstnameEditText = null;
	private EditText lastnameEditText = null;
	private EditText emailEditText = null;
	private EditText jobEditText = null;
	private EditText nameEditText = null;
	private Button saveButton = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_contact_create);

		mixedType = (Mixed.TYPE) getIntent().getSerializableExtra("mixed_type");
		if (mixedType != Mixed.TYPE.GROUP) {
			mixedType = Mixed.TYPE.CONTACT;
		}
		activityTitle = getString((mixedType == Mixed.TYPE.GROUP) ? R.string.button_add_group : R.string.button_add_contact);

		initUI(_savedInstanceState);
	}

	/**
	 * Initialize Interface
	 * 
	 * @param _savedInstanceState
	 */
	private void initUI(Bundle _savedInstanceState) {
		firstnameEditText = (EditText) findViewById(R.id.text_firstname);
		lastnameEditText = (EditText) findViewById(R.id.text_lastname);
		emailEditText = (EditText) findViewById(R.id.text_email);
		jobEditText = (EditText) findViewById(R.id.text_job);
		nameEditText = (EditText) findViewById(R.id.text_name);
		saveButton = (Button) findViewById(R.id.button_save);

		findViewById(R.id.layout_contact_fields).setVisibility((mixedType == Mixed.TYPE.CONTACT) ? View.VISIBLE : View.GONE);
		findViewById(R.id.layout_group_fields).setVisibility((mixedType == Mixed.TYPE.GROUP) ? View.VISIBLE : View.GONE);

		// Prefill with the search text
		CharSequence constraint = getIntent().getCharSequenceExtra("constraint");
		if (constraint != null) {
			if (mixedType == Mixed.TYPE.CONTACT) {
				emailEditText.setText(constraint.toString());
			} else {
				nameEditText.setText(constraint.toString());
			}
		}

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				activityHelper.hideKeyboard(_view);
				attemptSave();
			}
		});
	}

	/**
	 * Check the form, then save
	 */
	private void attemptSave() {
		if (mixedType == Mixed.TYPE.CONTACT) {
			emailEditText.setError(null);
			String email = emailEditText.getText().toString().trim();
			if (!Constants.EMAIL_PATTERN.matcher(email).matches()) {
				emailEditText.setError(getString(TextUtils.isEmpty(email) ? R.string.error_field_required : R.string.error_invalid_email));
				emailEditText.requestFocus();
				return;
			}
			Contact contact = new Contact(firstnameEditText.getText().toString().trim(), lastnameEditText.getText().toString().trim(), email);
			contact.setJob(jobEditText.getText().toString().trim());
			saveTask(new Mixed(contact));
		} else {
			nameEditText.setError(null);
			String name = nameEditText.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				nameEditText.setError(getString(R.string.error_field_required));
				nameEditText.requestFocus();
				return;
			}
			saveTask(new Mixed(new Group(name)));
		}
	}

	//---------- Task Save

	@SuppressWarnings("unchecked")
	private void saveTask(final Mixed _mixed) {
		task = new CallbackAsyncTask<Void, Void, Mixed>(activityHelper.getParentActivity(), new IWebServiceCallback<Void, Mixed>() {
			@Override
			public Mixed run(Void... _params) throws JSONRPCException {
				Mixed saved = (_mixed.getType() == Mixed.TYPE.CONTACT)
						? new Mixed(ContactService.getInstance().saveContact((Contact) _mixed.get(), null))
						: new Mixed(GroupService.getInstance().saveGroup((Group) _mixed.get(), null));
				if (saved.get() == null) {
					throw new JSONRPCException();
				}
				return saved;
			}

			@Override
			public void success(Mixed _saved) {
				saveTaskSuccess(_saved);
			}

			@Override
			public void error(JSONRPCException _err) {
				saveTaskError(_err, _mixed);
			}
		}, true, false);
		((CallbackAsyncTask<Void, Void, Mixed>) task).execute();
	}

	private void saveTaskSuccess(Mixed _saved) {
		AddressBook.getInstance().invalidate();
		if (_saved.getType() == Mixed.TYPE.CONTACT) {
			setResult(Activity.RESULT_OK, new Intent().putExtra("CONTACT", _saved));
		} else {
			setResult(Activity.RESULT_OK);
		}
		finish();
	}

	private void saveTaskError(JSONRPCException _err, final Mixed _mixed) {
		Log.e(toString() + ": saveTaskError: ", _err.getLocalizedMessage());
		ICallback callbackRetry = new ICallback() {
			@Override
			public void call(Object... _params) {
				saveTask(_mixed);
			}
		};
		if (!super.parseTaskError(_err, callbackRetry, null)) {
			activityHelper.displayTwoButtonAlert(_err.getLocalizedMessage(), getString(R.string.alert_retry), callbackRetry, getString(R.string.alert_cancel), null);
		}
	}

}
