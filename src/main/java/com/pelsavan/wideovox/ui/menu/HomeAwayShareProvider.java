package com.pelsavan.wideovox.ui.menu;

import android.content.Context;
import android.widget.ShareActionProvider;

/**
 * Share provider of the message share menu item (R.menu.icon_share); the item shows R.drawable.ic_share
 */
public class HomeAwayShareProvider extends ShareActionProvider {

	/**
	 * Adds nothing to ShareActionProvider. Only the class is distinct.
	 */
	public HomeAwayShareProvider(Context _context) {
		super(_context);
	}
}
