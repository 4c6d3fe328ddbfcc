// Stand-in for the OpenFeint library: an achievement of the local player. unlock answers at once on
// the calling thread: onSuccess(true) when it was newly unlocked, onSuccess(false) when it already
// was, onFailure for an empty id. Unlocked ids are kept for tests to read.
package com.openfeint.api.resource;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

public class Achievement {
    private static final Set<String> unlocked = new LinkedHashSet<String>();

    private final String resourceId;

    public abstract static class UnlockCB {
        public abstract void onSuccess(boolean newUnlock);

        public abstract void onFailure(String exceptionMessage);
    }

    public Achievement(String resourceId) {
        this.resourceId = resourceId;
    }

    public void unlock(UnlockCB cb) {
        if (resourceId == null || resourceId.length() == 0) {
            Log.i("OpenFeint", "unlock refused: no achievement id");
            if (cb != null) {
                cb.onFailure("no achievement id");
            }
            return;
        }
        boolean newUnlock;
        // Unlocks live only in this process's memory, unlike OpenFeint, which keeps them on its
        // server.
        synchronized (unlocked) {
            newUnlock = unlocked.add(resourceId);
        }
        Log.i("OpenFeint", "achievement " + resourceId + (newUnlock ? " unlocked" : " already unlocked"));
        if (cb != null) {
            cb.onSuccess(newUnlock);
        }
    }

    /** Test hook: the achievement ids unlocked so far, in unlock order. */
    public static Set<String> getUnlockedForTest() {
        synchronized (unlocked) {
            return new LinkedHashSet<String>(unlocked);
        }
    }

    /** Test hook: locks every achievement again. */
    public static void clearForTest() {
        synchronized (unlocked) {
            unlocked.clear();
        }
    }
}
