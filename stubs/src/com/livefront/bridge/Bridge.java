// Stand-in for the livefront Bridge library, written for this app; not the library's code.
package com.livefront.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Keeps each target's saved state out of the outgoing Bundle. The handler writes the state into a
 * fresh Bundle, which is kept in memory under a UUID; only the UUID goes into the outgoing Bundle.
 * Restoring looks the state up by that UUID. Nothing is written to disk, so the state does not
 * survive the death of the process.
 */
public final class Bridge {

    private static final String KEY_UUID = "com.livefront.bridge.Bridge.uuid";

    private static SavedStateHandler handler;

    /** Saved state by UUID. */
    private static final Map<String, Bundle> STATES = new HashMap<>();

    /** The UUID each live target saves under. Weak keys, so targets are not kept alive. */
    private static final Map<Object, String> UUIDS = new WeakHashMap<>();

    private Bridge() {
    }

    public static synchronized void initialize(Context context,
            SavedStateHandler savedStateHandler) {
        handler = savedStateHandler;
    }

    /** Forgets every saved state. */
    public static synchronized void clearAll(Context context) {
        STATES.clear();
        UUIDS.clear();
    }

    public static synchronized void saveInstanceState(Object target, Bundle state) {
        checkInitialized();
        String uuid = UUIDS.get(target);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            UUIDS.put(target, uuid);
        }
        Bundle targetState = new Bundle();
        handler.saveInstanceState(target, targetState);
        STATES.put(uuid, targetState);
        state.putString(KEY_UUID, uuid);
    }

    /** Does nothing when the Bundle is null or its state is no longer held. */
    public static synchronized void restoreInstanceState(Object target, Bundle state) {
        checkInitialized();
        if (state == null) {
            return;
        }
        String uuid = state.getString(KEY_UUID);
        if (uuid == null) {
            return;
        }
        // The new target takes over the UUID, so its later saves and clear use the same entry.
        UUIDS.put(target, uuid);
        Bundle targetState = STATES.get(uuid);
        if (targetState != null) {
            handler.restoreInstanceState(target, targetState);
        }
    }

    /**
     * Forgets the target's saved state once the target is gone for good. The app calls this from
     * onDestroy, which also runs when an activity is destroyed to be recreated (after its state
     * was saved); in that case the state is kept for the new instance. An activity's state is
     * dropped only when it is finishing; a fragment's when it is being removed or its activity is
     * finishing or gone. Any other target's state is dropped at once.
     */
    public static synchronized void clear(Object target) {
        if (!isGoneForGood(target)) {
            return;
        }
        String uuid = UUIDS.remove(target);
        if (uuid != null) {
            STATES.remove(uuid);
        }
    }

    private static boolean isGoneForGood(Object target) {
        if (target instanceof Activity) {
            return ((Activity) target).isFinishing();
        }
        if (target instanceof Fragment) {
            Fragment fragment = (Fragment) target;
            Activity activity = fragment.getActivity();
            return activity == null || activity.isFinishing() || fragment.isRemoving();
        }
        return true;
    }

    private static void checkInitialized() {
        if (handler == null) {
            throw new IllegalStateException("Bridge.initialize has not been called");
        }
    }
}
