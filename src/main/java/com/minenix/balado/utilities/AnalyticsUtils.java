/*
 * Static helpers that report screens and events to the FirebaseAnalytics tracker held by
 * BaladoApplication. Each method fetches the tracker first and returns without logging when it is
 * null.
 */
package com.minenix.balado.utilities;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsUtils {

    private AnalyticsUtils() {
        // Throwing here blocks instances even when the private constructor is reached through
        // reflection.
        throw new AssertionError();
    }

    public static void trackActivityView(Activity activity) {
        FirebaseAnalytics analyticsTracker = BaladoApplication.getInstance().getAnalyticsTracker();
        if (analyticsTracker == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        // The screen name is the activity's simple class name, so each activity class shows up as
        // its own screen; the event that follows carries an empty bundle.
        analyticsTracker.setCurrentScreen(activity, activity.getClass().getSimpleName(), null);
        analyticsTracker.logEvent("activity_view", bundle);
    }

    public static void trackFragmentView(Fragment fragment) {
        FirebaseAnalytics analyticsTracker = BaladoApplication.getInstance().getAnalyticsTracker();
        if (analyticsTracker == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        // The screen is attached to the fragment's host activity but named after the fragment
        // class.
        analyticsTracker.setCurrentScreen(fragment.getActivity(), fragment.getClass().getSimpleName(), null);
        analyticsTracker.logEvent("fragment_view", bundle);
    }

    public static void trackEvent(String category, String action) {
        FirebaseAnalytics analyticsTracker = BaladoApplication.getInstance().getAnalyticsTracker();
        if (analyticsTracker == null) {
            return;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("category", category);
        // The action string becomes the Firebase event name and the category travels as a
        // parameter.
        analyticsTracker.logEvent(action, bundle);
    }

    public static void trackEvent(String category, String action, String label) {
        FirebaseAnalytics analyticsTracker = BaladoApplication.getInstance().getAnalyticsTracker();
        if (analyticsTracker == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("label", label);
        analyticsTracker.logEvent(action, bundle);
    }
}
