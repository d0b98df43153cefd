// Replacement for the support library's android.support.v4.content.WakefulBroadcastReceiver:
// starts a service under a wake lock that the service releases with completeWakefulIntent.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
	private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
	private static int nextId = 1;

	/**
	 * Starts the service and holds a wake lock until completeWakefulIntent is called with the same intent
	 */
	public static ComponentName startWakefulService(Context _context, Intent _intent) {
		synchronized (wakeLocks) {
			int id = nextId++;
			_intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			ComponentName comp = _context.startService(_intent);
			if (comp == null) {
				return null;
			}
			PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + comp.flattenToShortString());
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire(60 * 1000);
			wakeLocks.put(id, wakeLock);
			return comp;
		}
	}

	/**
	 * Releases the wake lock taken by startWakefulService for this intent
	 */
	public static boolean completeWakefulIntent(Intent _intent) {
		int id = _intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.remove(id);
			// Unlike the support library, which returns true whenever the id is present, a
			// vanished lock gives false.
			if (wakeLock == null) {
				return false;
			}
			wakeLock.release();
			return true;
		}
	}
}
