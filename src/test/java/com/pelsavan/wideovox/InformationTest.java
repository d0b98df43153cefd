/*
 * Checks both web pages of the Information tab. Each button opens a web screen inside the tab's
 * group, with its own title in the action bar and its own URL loaded. Back must destroy that
 * screen, put the tab's own view back as the group's content and restore the tab's title.
 */
package com.pelsavan.wideovox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelsavan.wideovox.core.Constants;
import com.pelsavan.wideovox.ui.activity.InformationWebActivity;
import com.pelsavan.wideovox.ui.activityGroup.InformationActivityGroup;
import com.pelsavan.wideovox.ui.tabActivity.MainActivity;

import org.junit.Test;

public class InformationTest extends WideoVoxTestCase {

	@Test
	public void legalNoticeAndTermsShowTheirPageAndBackReturnsToTheTab() throws Exception {
		logIn("ann@example.com");
		MainActivity main = startHome("InformationActivityGroup");
		InformationActivityGroup group = InformationActivityGroup.getInstance();
		Activity information = current(group);
		int[] buttons = { R.id.button_information_legal_notice, R.id.button_information_cgv };
		int[] titles = { R.string.title_information_web_legal_notice, R.string.title_information_web_cgv };
		String[] urls = { Constants.getWebsiteLegalsUri(), Constants.getWebsiteTermsUri() };
		// buttons[i], titles[i] and urls[i] belong together, and each pass runs one open-and-back
		// cycle.
		for (int i = 0; i < 2; i++) {
			information.findViewById(buttons[i]).performClick();
			waitUntil(() -> true);
			Activity web = current(group);
			assertEquals(InformationWebActivity.class, web.getClass());
			assertEquals(text(titles[i]), main.getActionBar().getTitle().toString());
			assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.webView_information)).getLastLoadedUrl());

			group.onBackPressed();
			waitUntil(() -> true);
			// The web screen must be removed from the manager, not merely hidden.
			assertNull(group.getLocalActivityManager().getActivity("InformationWeb"));
			// The group's content is again the information screen's own decor view.
			assertSame(information.getWindow().getDecorView(), ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0));
			assertEquals(text(R.string.title_information), main.getActionBar().getTitle().toString());
		}
	}
}
