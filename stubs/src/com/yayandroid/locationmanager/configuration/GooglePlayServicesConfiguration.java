// Stand-in for the yayandroid LocationManager library 2.x, written for this app; not the
// library's code.
package com.yayandroid.locationmanager.configuration;

/**
 * Accepted for the callers' sake; the stand-in never uses Google Play services.
 */
public final class GooglePlayServicesConfiguration {

    private GooglePlayServicesConfiguration() {
    }

    public static final class Builder {

        /** Ignored. */
        public Builder askForGooglePlayServices(boolean ask) {
            return this;
        }

        public GooglePlayServicesConfiguration build() {
            return new GooglePlayServicesConfiguration();
        }
    }
}
