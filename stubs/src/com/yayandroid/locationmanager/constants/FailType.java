// Stand-in for the yayandroid LocationManager library 2.x, written for this app; not the
// library's code.
package com.yayandroid.locationmanager.constants;

/**
 * Reasons passed to LocationBaseActivity.onLocationFailed.
 */
public final class FailType {

    /** No fix arrived in time. */
    public static final int TIMEOUT = 1;

    /** The location permissions are not granted. */
    public static final int PERMISSION_DENIED = 2;

    /** Neither the GPS nor the network provider is enabled. */
    public static final int NETWORK_NOT_AVAILABLE = 3;

    private FailType() {
    }
}
