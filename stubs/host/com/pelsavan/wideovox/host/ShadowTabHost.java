// Stands in for nothing: it replaces Robolectric's own shadow of android.widget.TabHost (which never starts a tab's
// Intent) so that the real TabHost runs. Listed in robolectric.properties "shadows=".
package com.pelsavan.wideovox.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Pass-through shadow of TabHost (it must extend ShadowViewGroup, or view inflation fails)
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
