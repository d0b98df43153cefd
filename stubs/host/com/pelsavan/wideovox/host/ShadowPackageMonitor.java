// Stands in for nothing: Robolectric does not implement IPackageManager.registerPackageMonitorCallback, which the
// framework's share button (ShareActionProvider, through ActivityChooserModel) calls when the share item is shown.
// This shadow of PackageMonitor registers nothing. Listed in robolectric.properties "shadows=".
package com.pelsavan.wideovox.host;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * PackageMonitor whose registration does nothing (no package changes reach it under Robolectric)
 */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

	/**
	 * Registers nothing, unlike PackageMonitor, which reports package changes.
	 */
	@Implementation
	protected void register(Context _context, UserHandle _user, Handler _handler) {
	}
}
