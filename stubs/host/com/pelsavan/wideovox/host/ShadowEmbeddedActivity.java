// Stands in for nothing: it extends Robolectric's shadow of android.app.Activity, whose finish() only marks the
// activity finished, so that an embedded activity's finish() reaches its parent's finishFromChild(), as on a device.
package com.pelsavan.wideovox.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's shadow of Activity, but finish() of an embedded activity (one with a parent) calls the parent's
 * finishFromChild(), as Activity.finish() does on a device
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
	@RealObject
	private Activity realActivity;

	@Override
	@Implementation
	protected void finish() {
		Activity parent = realActivity.getParent();
		if (parent != null) {
			parent.finishFromChild(realActivity);
		} else {
			super.finish();
		}
	}
}
