/*
 * Account menu screen: three buttons lead to personal data, subscription and language, and the
 * options menu offers logout. Both sub-screens are started as children through the
 * AccountActivityGroup singleton, tagged with their class names, instead of as standalone
 * activities. Logout and language change each go through a two-button alert before acting. A
 * language choice sets the app locale through AppManager and then goes to the home screen.
 */
package com.pelsavan.wideovox.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.belrato.core.ICallback;
import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.AlertHelper;
import com.pelsavan.wideovox.core.AppManager;
import com.pelsavan.wideovox.core.BaseActivity;
import com.pelsavan.wideovox.ui.activityGroup.AccountActivityGroup;

import java.util.Locale;

public class AccountActivity extends BaseActivity {
	
	private Button personalDataButton = null;
	private Button subscriptionButton = null;
	private Button languageButton = null;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {	
		super.onCreate(_savedInstanceState);
		this.setContentView(R.layout.activity_account);		
		this.activityTitle = this.getString(R.string.title_account);
		
		this.initUI(_savedInstanceState);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu _menu) {
		// The menu is rebuilt on each prepare; clearing it first keeps the account items from
		// being added again every time.
		_menu.clear();
		this.getMenuInflater().inflate(R.menu.account, _menu);		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem _item) {
		boolean returnValue = true;

		// Only the yes button gets a callback; no has null attached, so logout happens only on
		// yes.
		if(_item.getItemId() == R.id.menu_action_logout) {

			ICallback callbackConfirm = new ICallback() {

				@Override
				public void call(Object... params) {
					//Logout
					activityHelper.returnToSplashScreen();
				} //end call
			};

			activityHelper.displayTwoButtonAlert(R.string.alert_logout_request_confirmation, R.string.alert_yes, callbackConfirm , R.string.alert_no, null);

		} else {
			returnValue = super.onOptionsItemSelected(_item);
		}
		return returnValue;
	}
	
	//================================================================================
	// UI
	//================================================================================
	
	private void initUI(Bundle _savedInstanceState) {
		
		this.personalDataButton = (Button)this.findViewById(R.id.button_account_personal_data);
		this.subscriptionButton = (Button)this.findViewById(R.id.button_account_subscription);
		this.languageButton = (Button)this.findViewById(R.id.button_account_language);
		this.personalDataButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(AccountActivity.this, AccountPersonalDataActivity.class);
				AccountActivityGroup.getInstance().startChildActivity("AccountPersonalDataActivity", intent);
			}
		});
		this.subscriptionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View _view) {
				Intent intent = new Intent(AccountActivity.this, AccountSubscriptionActivity.class);
				AccountActivityGroup.getInstance().startChildActivity("AccountSubscriptionActivity", intent);				
			}
		});
		this.languageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View _view) {

				// The two choices are labelled with the French and English language names as
				// written in the current default locale; under an English default they read French
				// and English. Each choice stores its locale through AppManager and then calls
				// startHome.
				AlertHelper.displayTwoButtonAlert(activityHelper.getParentActivity(), AccountActivity.this.getString(R.string.alert_change_language_message), Locale.FRENCH.getDisplayName(Locale.getDefault()), new ICallback() {
					@Override
					public final void call(final Object... _params) {
						AppManager.getInstance().setLocale(Locale.FRENCH);
						activityHelper.startHome();
					} //end call(_params)
				}, Locale.ENGLISH.getDisplayName(Locale.getDefault()), new ICallback() {
					@Override
					public final void call(final Object... _params) {
						AppManager.getInstance().setLocale(Locale.ENGLISH);
						activityHelper.startHome();
					} //end call(_params)
				}, true);
			}
		});
	}
}
