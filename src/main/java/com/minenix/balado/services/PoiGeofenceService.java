/*
 * Keeps circular geofences around points of interest in step with requests broadcast inside the
 * app. Local broadcasts with ADD_POI or RM_POI reach PoiBroadcastReceiver, which hands them to
 * addPoi or rmPoi. Those methods register or remove a fence through the Play Services
 * GeofencingClient. Once the call succeeds, they record or drop the fence in an LRU cache keyed by
 * POI id. Fence ids are "POI_" plus the POI id, built the same way in both methods so a removal
 * finds the fence an add made. Transitions come back as a package-limited broadcast to a second
 * receiver; onCreate registers both receivers and onDestroy unregisters both.
 */
package com.minenix.balado.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.util.LruCache;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Collections;

public class PoiGeofenceService extends Service {

    public static final String TAG = PoiGeofenceService.class.getName();
    /**
     * The action names are built from the class name, so senders should use these constants rather
     * than retyping the strings.
     */
    public static final String ADD_POI = PoiGeofenceService.class.getName() + "_ADD_POI";
    public static final String RM_POI = PoiGeofenceService.class.getName() + "_RM_POI";
    public static final String GEOFENCE_TRANSITION = PoiGeofenceService.class.getName() + "_GEOFENCE_TRANSITION";
    /**
     * Extra keys read by addPoi and rmPoi; the latitude and longitude are read only when adding.
     */
    public static final String POI_ID = "poi_id";
    public static final String POI_LAT = "poi_lat";
    public static final String POI_LONG = "poi_long";

    private PoiBroadcastReceiver poiBcReceiver;
    private PoiGeofenceBroadcastReceiver geofenceBcReceiver;
    private GeofencingClient geofencingClient;
    /**
     * Maps POI id to the fence last added successfully. Entries are written and removed only in
     * the task success callbacks, and the least recently used entry is evicted beyond 50.
     */
    private GeofenceCache geofenceCache;

    public PoiGeofenceService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The client and cache are created before the receivers are registered, so a broadcast
        // handled after registration finds both ready.
        this.geofencingClient = LocationServices.getGeofencingClient(this);
        this.geofenceCache = new GeofenceCache(50);

        this.poiBcReceiver = new PoiBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ADD_POI);
        intentFilter.addAction(RM_POI);
        // Only broadcasts sent through LocalBroadcastManager inside this process reach this
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(poiBcReceiver, intentFilter);

        this.geofenceBcReceiver = new PoiGeofenceBroadcastReceiver();
        // Geofence transitions come back through the PendingIntent that addPoi gives with each
        // fence, which is sent in this app's name: the receiver needs no export.
        IntentFilter fenceFilter = new IntentFilter(GEOFENCE_TRANSITION);
        ContextCompat.registerReceiver(this, geofenceBcReceiver, fenceFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(poiBcReceiver);
        // The geofence receiver was registered on the service context, so it is unregistered
        // there, not through the local manager.
        unregisterReceiver(geofenceBcReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent carries no work, since requests arrive as broadcasts.
        return START_STICKY;
    }

    private void addPoi(Intent intent) {
        // A missing POI_ID reads as 0, and an intent with no extras at all throws a
        // NullPointerException here.
        int poiId = intent.getExtras().getInt(POI_ID);
        double poiLat = intent.getExtras().getDouble(POI_LAT);
        double poiLong = intent.getExtras().getDouble(POI_LONG);

        Log.d(TAG, "Adding GeoFence for POI "+poiId+" at "+poiLat+", "+poiLong);

        // The fence is a 100 metre circle that never expires and reports only entries.
        Geofence fence = new Geofence.Builder()
                .setRequestId("POI_"+poiId)
                .setCircularRegion(poiLat, poiLong, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build();

        // INITIAL_TRIGGER_ENTER makes a transition fire at once if the device is already inside
        // the circle when the fence is added.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .addGeofence(fence)
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .build();

        // Limited to this app, for the receiver that onCreate registered.
        Intent geofenceIntent = new Intent(GEOFENCE_TRANSITION).setPackage(getPackageName());
        // Every call uses request code 0 and an equal intent, so all fences share one
        // PendingIntent.
        PendingIntent pI = PendingIntent.getBroadcast(this,
                0,
                geofenceIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        this.geofencingClient.addGeofences(request, pI)
                .addOnFailureListener((f) -> {
                    Log.e(TAG, "COULD NOT ADD GEOFENCE", f);
                })
                .addOnSuccessListener((s) -> {
                    Log.e(TAG, "MANAGED TO ADD GEOFENCE");
                    // The fence is cached only after the platform confirms the add; the callback
                    // runs later, so the cache can lag behind requests still pending.
                    this.geofenceCache.put(poiId, fence);
                });
    }

    private void rmPoi(Intent intent) {
        int poiId = intent.getExtras().getInt(POI_ID);

        Log.d(TAG, "Removing GeoFence for POI "+poiId);

        // The id is built the same way as in addPoi, so POI 7 removes the fence "POI_7".
        this.geofencingClient.removeGeofences(Collections.singletonList("POI_"+poiId))
                .addOnFailureListener((f) -> {
                    Log.e(TAG, "COULD NOT REMOVE GEOFENCE", f);
                })
                .addOnSuccessListener((s) -> {
                    // The cache entry is dropped only on success; a failed removal leaves it
                    // cached.
                    this.geofenceCache.remove(poiId);
                });
    }

    public class PoiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter built in onCreate admits only these two actions, so one of the two
            // branches handles each delivery.
            if(intent.getAction().equals(ADD_POI)) {
                PoiGeofenceService.this.addPoi(intent);
            } else if(intent.getAction().equals(RM_POI)) {
                PoiGeofenceService.this.rmPoi(intent);
            }
        }
    }

    public class PoiGeofenceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the transition data that the system attached to the shared PendingIntent's
            // broadcast.
            GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        }
    }

    /**
     * With the default sizeOf of 1 per entry, maxSize counts entries rather than bytes.
     */
    private class GeofenceCache extends LruCache<Integer, Geofence> {

        public GeofenceCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, Geofence oldValue, Geofence newValue) {

            super.entryRemoved(evicted, key, oldValue, newValue);
        }
    }
}
