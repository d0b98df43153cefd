// Stands in for nothing: it replaces Robolectric's own shadow of android.widget.TabHost.TabSpec so that the real
// TabSpec runs (its Intent content reaches the LocalActivityManager). Listed in robolectric.properties "shadows=".
package com.pelsavan.wideovox.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Pass-through shadow of TabHost.TabSpec
 */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
