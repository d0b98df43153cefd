/*
 * Loads the page named by the "url" intent extra into a WebView and stores the "title" extra as
 * the activity title. The back handler walks back through the WebView's own history first.
 */
package com.pelsavan.wideovox.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseActivity;

/**
 * Shows a web page (legal notice, terms) of the information tab
 */
public class InformationWebActivity extends BaseActivity {

	private WebView webView = null;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.activity_information_web);

		activityTitle = getIntent().getStringExtra("title");

		webView = (WebView) findViewById(R.id.webView_information);
		// Follow links inside the view
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public Boolean myOnBackPressed() {
		// Returns true only when it stepped back one page; with no page history it returns false
		// and does nothing.
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

}
