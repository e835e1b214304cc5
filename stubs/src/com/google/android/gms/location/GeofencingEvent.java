// Stand-in for Play services location (geofencing), written for this app; not the library's code.
package com.google.android.gms.location;

import android.content.Intent;

/**
 * A geofence transition read from an Intent. The stand-in does no device geofencing, so no intent
 * it could read carries a transition.
 */
public final class GeofencingEvent {

    private GeofencingEvent() {
    }

    /** Null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent();
    }
}
