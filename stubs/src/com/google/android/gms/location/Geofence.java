// Stand-in for Play services location (geofencing), written for this app; not the library's code.
package com.google.android.gms.location;

/**
 * A geofence. The stand-in does no geofencing, so only the request id is kept.
 */
public final class Geofence {

    public static final long NEVER_EXPIRE = -1L;

    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    private final String requestId;

    private Geofence(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {

        private String requestId;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** Accepted and ignored. */
        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            return this;
        }

        /** Accepted and ignored. */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /** Accepted and ignored. */
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Geofence build() {
            return new Geofence(requestId);
        }
    }
}
