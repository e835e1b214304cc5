// Stand-in for the yayandroid LocationManager library 2.x, written for this app; not the
// library's code.
package com.yayandroid.locationmanager.configuration;

/**
 * Accepted for the callers' sake; the stand-in always uses the platform's GPS and network
 * providers.
 */
public final class DefaultProviderConfiguration {

    private DefaultProviderConfiguration() {
    }

    public static final class Builder {

        public DefaultProviderConfiguration build() {
            return new DefaultProviderConfiguration();
        }
    }
}
