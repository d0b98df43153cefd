// Stands in for nothing: it replaces Robolectric's own shadow of android.app.ActivityGroup (whose
// getCurrentActivity() ignores the LocalActivityManager) so that the real ActivityGroup runs, with the finish() of
// ShadowEmbeddedActivity. Listed in robolectric.properties "shadows=".
// Shadows.shadowOf(ActivityGroup) casts to Robolectric's own shadow and fails: cast to Activity first,
// shadowOf((Activity) group).
package com.pelsavan.wideovox.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Pass-through shadow of ActivityGroup (it must extend the shadow of Activity in use)
 */
@Implements(ActivityGroup.class)
public class ShadowActivityGroup extends ShadowEmbeddedActivity {
}
