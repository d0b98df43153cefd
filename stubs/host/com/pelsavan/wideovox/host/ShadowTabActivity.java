// Stands in for nothing: it replaces Robolectric's own shadow of android.app.TabActivity so that the real TabActivity
// runs, with the finish() of ShadowEmbeddedActivity. Listed in robolectric.properties "shadows=".
package com.pelsavan.wideovox.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Pass-through shadow of TabActivity (it must extend the shadow of ActivityGroup in use)
 */
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivityGroup {
}
