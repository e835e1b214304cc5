/*
 * Bound service that owns the current tour preload and is the UI's entry point to it. Clients bind
 * through LocalBinder, call startPreload to build the parameters and launch a PreloadTourTask, and
 * then read progress, running state and tour id from the single preloadTourTask field. The task
 * reports back through LocalBroadcastManager intents whose actions are defined here. It clears the
 * field through its finish listener when it ends. A cancel arrives either as a direct
 * cancelPreload call or as a start command whose action is BROADCAST_PRELOAD_CANCEL.
 */
package com.minenix.balado.services.preload;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minenix.balado.database.BaladoDatabaseManager;

public class PreloadTourService extends Service {

    /**
     * Sentinel that getPreloadProgress returns while no task is held.
     */
    public static final int PROGRESS_NONE = -1;

    public static final int PROGRESS_MAX = 100;

    /**
     * The task treats this progress value as the install phase and sends
     * BROADCAST_PRELOAD_INSTALLING instead of a progress broadcast; it lies outside
     * 0..PROGRESS_MAX, so it cannot be read as a percentage.
     */
    public static final int PROGRESS_INSTALLING = 999;

    public static final String BROADCAST_PRELOAD_STARTED = "com.minenix.balado.PRELOAD_STARTED";
    public static final String BROADCAST_PRELOAD_PROGRESS = "com.minenix.balado.PRELOAD_PROGRESS";
    public static final String BROADCAST_PRELOAD_INSTALLING =
            "com.minenix.balado.PRELOAD_INSTALLING";
    public static final String BROADCAST_PRELOAD_FINISHED = "com.minenix.balado.PRELOAD_FINISHED";
    public static final String BROADCAST_PRELOAD_FAILED = "com.minenix.balado.PRELOAD_FAILED";
    /**
     * Never broadcast; it is the action of the start-command intent that the task's notification
     * Cancel button sends to this service.
     */
    public static final String BROADCAST_PRELOAD_CANCEL = "com.minenix.balado.PRELOAD_CANCEL";
    public static final String BROADCAST_PRELOAD_CANCELLED = "com.minenix.balado.PRELOAD_CANCELLED";
    public static final String BROADCAST_PRELOAD_TIMEDOUT = "com.minenix.balado.PRELOAD_TIMED_OUT";

    private final IBinder binder = new LocalBinder();
    private NotificationManager notifyManager;
    private LocalBroadcastManager broadcastManager;
    private PreloadTourTask preloadTourTask;

    @Override
    public void onCreate() {
        super.onCreate();

        // Both managers are created once here and handed to every task, so startPreload relies on
        // onCreate having run.
        notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Start commands without an action, including a null intent, fall through to the default
        // handling.
        if (intent != null && intent.getAction() != null) {

            switch (intent.getAction()) {
                case BROADCAST_PRELOAD_CANCEL:

                    cancelPreload();
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the service's resources in step with the new configuration, so strings loaded
        // later for notifications follow it.
        getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
    }

    public void startPreload(String webserviceUrl, int tourId, boolean update) {

        PreloadTourTaskParams params = new PreloadTourTaskParams();
        params.setWebserviceUrl(webserviceUrl);
        params.setTourId(tourId);
        params.setUpdate(update);
        // The params keep only a weak reference; the task loads strings and builds notifications
        // through this context.
        params.setContext(this);
        // Each preload gets its own database manager, and the task closes it when it finishes.
        params.setDatabase(new BaladoDatabaseManager(PreloadTourService.this));

        preloadTourTask = new PreloadTourTask(params, broadcastManager, notifyManager);
        // Clearing the field when the task finishes is what turns isPreloadingInProgress false and
        // makes getPreloadProgress return PROGRESS_NONE again.
        preloadTourTask.setFinishListener(() -> preloadTourTask = null);
        preloadTourTask.start();
    }

    public void clearPreloadNotifications(int tourId) {
        // Uses the task's own id helpers, so for tour 42 it removes ids 42 (failure) and 1000042
        // (success).
        notifyManager.cancel(PreloadTourTask.getFailedNotificationId(tourId));
        notifyManager.cancel(PreloadTourTask.getSuccessfulNotificationId(tourId));
    }

    public void cancelPreload() {

        if (preloadTourTask != null) {
            // Without a timeout, the task reports this cancel as BROADCAST_PRELOAD_CANCELLED.
            preloadTourTask.cancel(true);
        }
    }

    public int getPreloadProgress() {

        return preloadTourTask != null ? preloadTourTask.getLastProgress() : PROGRESS_NONE;
    }

    public boolean isPreloadingInProgress() {

        return preloadTourTask != null;
    }

    public int getPreloadingTourId() {

        // Idle value is -1, the same number as PROGRESS_NONE.
        return preloadTourTask != null ? preloadTourTask.getPreloadingTourId() : -1;
    }

    /**
     * Returned from onBind so that clients in the same process can call getService and use this
     * instance directly.
     */
    public class LocalBinder extends Binder {

        public PreloadTourService getService() {

            return PreloadTourService.this;
        }
    }
}
