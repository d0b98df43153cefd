// Stands in for Android's android.app.LocalActivityManager under Robolectric, where the real one fails
// (ActivityThread.startActivityNow). It runs the activities of an ActivityGroup, or of a TabActivity's tabs, embedded
// in their parent, as a device does in single mode (the only mode ActivityGroup and TabActivity use): the current
// activity is resumed while its parent is, the others are paused. Listed in robolectric.properties "shadows=".
package com.pelsavan.wideovox.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	/** The activity that holds the embedded ones */
	private Activity parent;
	/** The started activities, by id */
	private final HashMap<String, ActivityController<? extends Activity>> controllers = new HashMap<String, ActivityController<? extends Activity>>();
	/** Id of the current activity (the last started one), or null */
	private String currentId = null;
	/** Whether the current activity is resumed */
	private boolean currentResumed = false;
	/** Whether the parent is resumed */
	private boolean parentResumed = false;

	/**
	 * _singleMode is ignored: activities always run as in single mode, though the real manager
	 * also has a multiple mode.
	 */
	@Implementation
	protected void __constructor__(Activity _parent, boolean _singleMode) {
		this.parent = _parent;
	}

	/**
	 * Starts the activity of the intent under the id, makes it the current one, and returns its window. An activity
	 * already running under the id is kept when the intent is the same one without FLAG_ACTIVITY_CLEAR_TOP (a tab
	 * shown again), otherwise it is destroyed and replaced.
	 */
	@Implementation
	@SuppressWarnings("unchecked")
	protected Window startActivity(String _id, Intent _intent) {
		if (!_id.equals(currentId)) {
			pauseCurrent();
		}

		ActivityController<? extends Activity> old = controllers.get(_id);
		if (old != null) {
			if (old.get().getIntent().filterEquals(_intent)
					&& (_intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
				currentId = _id;
				resumeCurrent();
				return old.get().getWindow();
			}
			destroyActivity(_id, true);
		}

		Class<? extends Activity> activityClass = (Class<? extends Activity>) ReflectionHelpers.loadClass(
				getClass().getClassLoader(), _intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, _intent);
		Activity activity = controller.get();

		// Embedded as Android does: a parent, and a window contained in the parent's one (no title, no action bar)
		ReflectionHelpers.setField(Activity.class, activity, "mParent", parent);
		shadowOf(activity).setParent(parent);
		activity.getWindow().setContainer(parent.getWindow());

		controllers.put(_id, controller);
		controller.create().start().postCreate(null);
		currentId = _id;
		resumeCurrent();

		return activity.getWindow();
	}

	@Implementation
	protected Activity getActivity(String _id) {
		ActivityController<? extends Activity> controller = controllers.get(_id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected Window destroyActivity(String _id, boolean _finish) {
		ActivityController<? extends Activity> controller = controllers.get(_id);
		Window window = null;

		if (controller != null) {
			if (_id.equals(currentId)) {
				pauseCurrent();
				currentId = null;
			}
			controllers.remove(_id);
			window = controller.get().getWindow();
			controller.stop().destroy();
		}

		return window;
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : getActivity(currentId);
	}

	/**
	 * The real manager restores embedded activities' state here and saves it in saveInstanceState;
	 * this stub does neither.
	 */
	@Implementation
	protected void dispatchCreate(Bundle _state) {
	}

	/** The parent resumes: so does the current activity */
	@Implementation
	protected void dispatchResume() {
		parentResumed = true;
		resumeCurrent();
	}

	/** The parent pauses: so does the current activity */
	@Implementation
	protected void dispatchPause(boolean _finishing) {
		pauseCurrent();
		parentResumed = false;
	}

	/**
	 * The real manager stops, and in dispatchDestroy destroys, every embedded activity; here both
	 * do nothing.
	 */
	@Implementation
	protected void dispatchStop() {
	}

	@Implementation
	protected void dispatchDestroy(boolean _finishing) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	private void resumeCurrent() {
		if (parentResumed && currentId != null && !currentResumed) {
			currentResumed = true;
			controllers.get(currentId).resume();
		}
	}

	private void pauseCurrent() {
		if (currentResumed) {
			currentResumed = false;
			controllers.get(currentId).pause();
		}
	}
}
