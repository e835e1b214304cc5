// Stand-in for Play services location (geofencing), written for this app; not the library's code.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the registered geofences in a registry shared by the whole process; nothing is ever
 * triggered. Adding replaces a fence with the same request id, removing deletes by request id,
 * and the returned Tasks are already successful.
 */
public class GeofencingClient {

    private static final Map<String, Geofence> REGISTRY = new LinkedHashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (REGISTRY) {
            for (Geofence geofence : request.getGeofences()) {
                REGISTRY.put(geofence.getRequestId(), geofence);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (REGISTRY) {
            REGISTRY.keySet().removeAll(requestIds);
        }
        return Tasks.forResult(null);
    }

    /** A snapshot of the registered geofences, in the order they were first added. */
    public List<Geofence> getRegisteredGeofences() {
        synchronized (REGISTRY) {
            return Collections.unmodifiableList(new ArrayList<>(REGISTRY.values()));
        }
    }
}
