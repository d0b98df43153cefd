/*
 * Offers two buttons, legal notice and terms. Each opens InformationWebActivity inside
 * InformationActivityGroup, passing a title string and a URL from Constants.
 */
package com.pelsavan.wideovox.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseActivity;
import com.pelsavan.wideovox.core.Constants;
import com.pelsavan.wideovox.ui.activityGroup.InformationActivityGroup;

public class InformationActivity extends BaseActivity {

	private Button legalNoticeButton = null;
	private Button CGVButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);
		
		activityTitle = getString(R.string.title_information);
		
		initUI(savedInstanceState);
	}
	
	private void initUI(Bundle savedInstanceState) {
		legalNoticeButton = (Button) findViewById(R.id.button_information_legal_notice);
		CGVButton = (Button) findViewById(R.id.button_information_cgv);

		legalNoticeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startWeb(R.string.title_information_web_legal_notice, Constants.getWebsiteLegalsUri());
			}
		});
		CGVButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startWeb(R.string.title_information_web_cgv, Constants.getWebsiteTermsUri());
			}
		});
		
	}
	
	/**
	 * The title resource is resolved to text here, so the web screen receives a ready string in
	 * "title". The child activity is started under the id "InformationWeb" within the activity
	 * group.
	 */
	private void startWeb(int _titleResId, String _url) {
		Intent newIntent = new Intent(this, InformationWebActivity.class);
		newIntent.putExtra("title", getString(_titleResId));
		newIntent.putExtra("url", _url);
		InformationActivityGroup.getInstance().startChildActivity("InformationWeb", newIntent);
	}
	
}
