// Stand-in for the yayandroid LocationManager library 2.x, written for this app; not the
// library's code.
package com.yayandroid.locationmanager.configuration;

import android.Manifest;

/**
 * The permissions to ask for when they are not granted yet.
 */
public final class PermissionConfiguration {

    private final String[] requiredPermissions;

    private PermissionConfiguration(Builder builder) {
        this.requiredPermissions = builder.requiredPermissions.clone();
    }

    public String[] requiredPermissions() {
        return requiredPermissions.clone();
    }

    public static final class Builder {

        private String[] requiredPermissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        public Builder requiredPermissions(String[] permissions) {
            this.requiredPermissions = permissions;
            return this;
        }

        public PermissionConfiguration build() {
            return new PermissionConfiguration(this);
        }
    }
}
