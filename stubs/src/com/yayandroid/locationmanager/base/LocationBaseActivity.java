// Stand-in for the yayandroid LocationManager library 2.x, written for this app; not the
// library's code.
package com.yayandroid.locationmanager.base;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.configuration.PermissionConfiguration;
import com.yayandroid.locationmanager.constants.FailType;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that gets locations from the platform's GPS and network providers.
 *
 * <p>getLocation() needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION. When neither is granted,
 * the permissions of the configuration's PermissionConfiguration are asked for and the request
 * goes on once one of them is granted; without a PermissionConfiguration, or when the user denies
 * them, onLocationFailed(FailType.PERMISSION_DENIED) is called. With a permission, a last-known
 * location younger than a minute is delivered at once; otherwise updates are requested from the
 * enabled providers among GPS and network (a provider the permission does not cover is skipped)
 * and the first fix goes to onLocationChanged. Unless the configuration keeps tracking, updates
 * stop after that fix. No enabled provider gives FailType.NETWORK_NOT_AVAILABLE, and no fix within
 * 20 seconds gives FailType.TIMEOUT. Updates are removed in onDestroy.
 */
public abstract class LocationBaseActivity extends AppCompatActivity {

    private static final String TAG = "LocationBaseActivity";
    private static final int PERMISSION_REQUEST_CODE = 0x10ca;
    private static final long TIMEOUT_MILLIS = 20_000L;
    private static final long MAX_LAST_KNOWN_AGE_MILLIS = 60_000L;
    private static final String[] PROVIDERS = {
            android.location.LocationManager.GPS_PROVIDER,
            android.location.LocationManager.NETWORK_PROVIDER
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            log("No location within " + TIMEOUT_MILLIS + " ms");
            stopUpdates();
            onLocationFailed(FailType.TIMEOUT);
        }
    };
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (requesting) {
                deliver(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationConfiguration configuration;
    private boolean requesting;
    private boolean waitingForPermission;

    public abstract LocationConfiguration getLocationConfiguration();

    public abstract void onLocationChanged(Location location);

    /** type is one of the FailType constants. */
    public abstract void onLocationFailed(int type);

    /** Starts a location request; the result goes to onLocationChanged or onLocationFailed. */
    protected void getLocation() {
        configuration = getLocationConfiguration();
        if (hasLocationPermission()) {
            startUpdates();
            return;
        }
        PermissionConfiguration permissionConfiguration = configuration.permissionConfiguration();
        if (permissionConfiguration == null) {
            log("Location permission not granted");
            onLocationFailed(FailType.PERMISSION_DENIED);
            return;
        }
        if (!waitingForPermission) {
            waitingForPermission = true;
            ActivityCompat.requestPermissions(this, permissionConfiguration.requiredPermissions(),
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || !waitingForPermission) {
            return;
        }
        waitingForPermission = false;
        if (hasLocationPermission()) {
            startUpdates();
        } else {
            log("Location permission denied");
            onLocationFailed(FailType.PERMISSION_DENIED);
        }
    }

    @Override
    protected void onDestroy() {
        stopUpdates();
        super.onDestroy();
    }

    private void startUpdates() {
        stopUpdates();
        android.location.LocationManager locationManager =
                (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers = enabledProviders(locationManager);

        Location recent = recentLastKnownLocation(locationManager, providers);
        if (recent != null) {
            log("Using the last known location from " + recent.getProvider());
            onLocationChanged(recent);
            if (!configuration.keepTracking()) {
                return;
            }
        }
        if (providers.isEmpty()) {
            if (recent == null) {
                log("No location provider enabled");
                onLocationFailed(FailType.NETWORK_NOT_AVAILABLE);
            }
            return;
        }

        requesting = true;
        boolean registered = false;
        for (String provider : providers) {
            try {
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener,
                        Looper.getMainLooper());
                registered = true;
                log("Requesting updates from " + provider);
            } catch (SecurityException e) {
                // For example GPS with the coarse permission only.
                log("No permission for " + provider);
            }
        }
        if (!registered) {
            stopUpdates();
            if (recent == null) {
                onLocationFailed(FailType.PERMISSION_DENIED);
            }
            return;
        }
        if (recent == null) {
            // When tracking goes on from a last-known location, no timeout applies.
            handler.postDelayed(timeout, TIMEOUT_MILLIS);
        }
    }

    private void deliver(Location location) {
        handler.removeCallbacks(timeout);
        if (!configuration.keepTracking()) {
            stopUpdates();
        }
        onLocationChanged(location);
    }

    private void stopUpdates() {
        handler.removeCallbacks(timeout);
        if (requesting) {
            requesting = false;
            android.location.LocationManager locationManager =
                    (android.location.LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.removeUpdates(listener);
        }
    }

    /** The enabled providers among GPS and network. */
    private List<String> enabledProviders(android.location.LocationManager locationManager) {
        List<String> providers = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    /** The newest last-known location of the providers, if younger than a minute. */
    private Location recentLastKnownLocation(android.location.LocationManager locationManager,
            List<String> providers) {
        Location newest = null;
        for (String provider : providers) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest == null || newest.getTime() <= 0
                || System.currentTimeMillis() - newest.getTime() > MAX_LAST_KNOWN_AGE_MILLIS) {
            return null;
        }
        return newest;
    }

    private boolean hasLocationPermission() {
        return isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void log(String message) {
        if (LocationManager.isLogEnabled()) {
            Log.d(TAG, message);
        }
    }
}
