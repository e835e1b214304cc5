// Stand-in for Play services location (geofencing), written for this app; not the library's code.
package com.google.android.gms.location;

import android.content.Context;

/**
 * Entry point to the geofencing stand-in.
 */
public final class LocationServices {

    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
