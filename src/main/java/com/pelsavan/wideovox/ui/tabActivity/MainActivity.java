/*
 * Main tab screen that inflates activity_main, records itself in a static instance and adds four
 * icon tabs, each hosting one activity group started by intent. getCurrentActivityGroup maps the
 * current tab tag to that group's static instance, which BaseTabActivity uses to route menus and
 * activity results. gotoMainTab switches to the message tab. The tag strings passed to addIconTab
 * must match the ones compared in the lookup and in gotoMainTab.
 */
package com.pelsavan.wideovox.ui.tabActivity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.ui.activityGroup.AccountActivityGroup;
import com.pelsavan.wideovox.ui.activityGroup.BaseActivityGroup;
import com.pelsavan.wideovox.ui.activityGroup.ContactActivityGroup;
import com.pelsavan.wideovox.ui.activityGroup.InformationActivityGroup;
import com.pelsavan.wideovox.ui.activityGroup.MessageActivityGroup;

public class MainActivity extends BaseTabActivity {

	// Instance of MainActivity
	protected static MainActivity instance = null;
	
	// Getter
	public final static MainActivity getInstance() {
		// Null until onCreate has run for the first time.
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// Set instance variable.
		instance = this;
		
		initUI(savedInstanceState);
	}

	private void initUI(Bundle savedInstanceState) {
		// The host must be set up before any addIconTab call, because addIconTab reads the tabHost
		// field.
		setTabHost((TabHost)findViewById(android.R.id.tabhost));
		
		// Each tag here is repeated as a literal in getCurrentActivityGroup and gotoMainTab, so
		// renaming a tag means changing all three places.
		addIconTab("MessageActivityGroup", 
				R.drawable.tab_icon_selector_nav_message, R.string.title_message, 
				new Intent(MainActivity.this, MessageActivityGroup.class));
		addIconTab("ContactActivityGroup", 
				R.drawable.tab_icon_selector_nav_contact, R.string.title_contact, 
				new Intent(MainActivity.this, ContactActivityGroup.class));
		addIconTab("AccountActivityGroup", 
				R.drawable.tab_icon_selector_nav_account, R.string.title_account, 
				new Intent(MainActivity.this, AccountActivityGroup.class));
		addIconTab("InformationActivityGroup", 
				R.drawable.tab_icon_selector_nav_information, R.string.title_information, 
				new Intent(MainActivity.this, InformationActivityGroup.class));
	}
	
	/**
	 * Implement Methods
	 */
	@Override
	protected final BaseActivityGroup getCurrentActivityGroup() {
		// An unmatched tag leaves this null, which BaseTabActivity treats as having no group to
		// forward to.
		BaseActivityGroup currentActivityGroup = null;
		String currentTabTag = getTabHost().getCurrentTabTag();
		if (currentTabTag.equals("MessageActivityGroup")) {
			currentActivityGroup = MessageActivityGroup.getInstance();
		} else if (currentTabTag.equals("ContactActivityGroup")) {
			currentActivityGroup = ContactActivityGroup.getInstance();
		} else if (currentTabTag.equals("AccountActivityGroup")) {
			currentActivityGroup = AccountActivityGroup.getInstance();
		} else if (currentTabTag.equals("InformationActivityGroup")) {
			currentActivityGroup = InformationActivityGroup.getInstance();
		}
		return currentActivityGroup;
	}

	/**
	 * Methods 
	 */
	public final Boolean gotoMainTab() {
		// Returns true only when the tab actually switched, and false if the message tab was
		// already current.
		Boolean gotoFlag = false;
		String currentTabTag = getTabHost().getCurrentTabTag();
		if (!currentTabTag.equals("MessageActivityGroup")) {
			getTabHost().setCurrentTabByTag("MessageActivityGroup");
			gotoFlag = true;
		}
		return gotoFlag;
	}

}
