// Stand-in for the yayandroid LocationManager library 2.x, written for this app; not the
// library's code.
package com.yayandroid.locationmanager;

/**
 * Holds the logging switch of the stand-in. Locations come from LocationBaseActivity.
 */
public final class LocationManager {

    private static volatile boolean logEnabled;

    private LocationManager() {
    }

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }
}
