/*
 * Abstract TabActivity base that owns a TabHost and forwards options-menu preparation, item
 * selection and activity results to whichever activity group the subclass reports through
 * getCurrentActivityGroup. A subclass must call setTabHost before adding tabs or preparing menus,
 * since both use the tabHost field. The menu handed to onPrepareOptionsMenu is stored so the
 * no-argument overload can run preparation again. Each tab change invalidates the options menu so
 * the newly current group rebuilds it.
 */
package com.pelsavan.wideovox.ui.tabActivity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.ui.activityGroup.BaseActivityGroup;

abstract public class BaseTabActivity extends TabActivity implements TabHost.OnTabChangeListener {
	// For instance of TabActivity
	protected TabHost tabHost = null;
	// Tab menu
	protected Menu tabHostMenu = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Stays false when there is no menu or no current group, and in that case Android does not
		// display the menu.
		boolean result = false;
		
		if (menu != null) {
			// A null stored menu marks the first preparation, so the tab-change listener is
			// registered exactly once.
			if (getTabHostMenu() == null) {	// Set listener at first time setting menu
				tabHost.setOnTabChangedListener(this);
			}
			
			setTabHostMenu(menu);
			
			BaseActivityGroup baseActivityGroup = getCurrentActivityGroup();
			if (baseActivityGroup != null) {
				result = baseActivityGroup.onPrepareOptionsMenu(menu);
			}
		}
		
		return result;
	}

	/**
	 * Re-runs preparation with the stored menu; before any menu has been stored it passes null and
	 * returns false.
	 */
	public boolean onPrepareOptionsMenu() {
		return onPrepareOptionsMenu(getTabHostMenu());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		if (item != null) {
			BaseActivityGroup baseActivityGroup = getCurrentActivityGroup();
			
			if (baseActivityGroup != null) {
				result = baseActivityGroup.onOptionsItemSelected(item);
			}
		}
		
		return result;
	}
	
	@Override
	public void onTabChanged(String tabId) {		
		// Invalidating makes Android call onPrepareOptionsMenu again, so the newly selected tab's
		// group fills the menu.
		invalidateOptionsMenu();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BaseActivityGroup baseActivityGroup = getCurrentActivityGroup();

		// The result is not passed to super; only the current group receives it.
		if (baseActivityGroup != null) {	// Propagates the request
			baseActivityGroup.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// Getter
	@Override
	public final TabHost getTabHost() {
		// Null until a subclass calls setTabHost.
		return tabHost;
	}	
	
	protected void setTabHost(TabHost tabHost) {
		// TabHost.setup() is required before adding tabs to a host obtained with findViewById.
		tabHost.setup();
		this.tabHost = tabHost;
	}
	
	private final Menu getTabHostMenu() {
		return tabHostMenu;
	}	

	private void setTabHostMenu(Menu tabHostMenu) {
		this.tabHostMenu = tabHostMenu;
	}

	/**
	 * Tab Hosting
	 */
	protected void addIconTab(final String tag, final int imageResourceId, final int titleResourceId, final Intent contentIntent) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// tab_bg is inflated without a parent because the TabHost attaches it as the indicator.
		View view = inflater.inflate(R.layout.tab_bg, null);
		initTabUI(view, tag, imageResourceId);
		((TextView)view.findViewById(R.id.tab_title)).setText(titleResourceId);
		TabHost.TabSpec tabSpec = initTabSpec(view, tag, contentIntent);
		tabHost.addTab(tabSpec);		
	}

	private void initTabUI(View view, final String tag, final int imageResourceId) {
		ImageView imageViewTab = (ImageView)view.findViewById(R.id.tab_icon);
		imageViewTab.setImageResource(imageResourceId);
		imageViewTab.setContentDescription(tag);
	}
	
	private TabHost.TabSpec initTabSpec(View view, final String tag, final Intent contentIntent) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		// The content is an Intent, so the tab hosts the activity that intent starts.
		tabSpec.setIndicator(view).setContent(contentIntent);
		return tabSpec;
	}
	
	/**
	 * Abstract Methods
	 */
	abstract protected BaseActivityGroup getCurrentActivityGroup();
}
