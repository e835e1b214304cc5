// Stand-in for the yayandroid LocationManager library 2.x, written for this app; not the
// library's code.
package com.yayandroid.locationmanager.configuration;

/**
 * How LocationBaseActivity gets a location: whether it keeps tracking after the first fix, and
 * which permissions it asks for (none when there is no PermissionConfiguration).
 */
public final class LocationConfiguration {

    private final boolean keepTracking;
    private final PermissionConfiguration permissionConfiguration;

    private LocationConfiguration(Builder builder) {
        this.keepTracking = builder.keepTracking;
        this.permissionConfiguration = builder.permissionConfiguration;
    }

    public boolean keepTracking() {
        return keepTracking;
    }

    /** Null when the permissions are not to be asked for. */
    public PermissionConfiguration permissionConfiguration() {
        return permissionConfiguration;
    }

    public static final class Builder {

        private boolean keepTracking;
        private PermissionConfiguration permissionConfiguration;

        public Builder keepTracking(boolean keepTracking) {
            this.keepTracking = keepTracking;
            return this;
        }

        public Builder askForPermission(PermissionConfiguration permissionConfiguration) {
            this.permissionConfiguration = permissionConfiguration;
            return this;
        }

        /** Accepted and ignored: the stand-in never uses Google Play services. */
        public Builder useGooglePlayServices(GooglePlayServicesConfiguration configuration) {
            return this;
        }

        /** Accepted and ignored: the platform providers are always used. */
        public Builder useDefaultProviders(DefaultProviderConfiguration configuration) {
            return this;
        }

        public LocationConfiguration build() {
            return new LocationConfiguration(this);
        }
    }
}
