/*
 * Holds app-wide setup and ties audio playback to whether any activity is in front. onCreate
 * publishes the static instance, resets Bridge state, creates the AppPreferences singleton and
 * empties the content-URI cache, then registers this object for activity lifecycle callbacks and
 * sets up Bridge, the notification channels and the service intent. Activity starts and stops
 * adjust mActivityCount and bind to AudioPlayerService. When the count drops to zero while audio
 * plays, playback is paused and the stopped activity's name is remembered; the next start restarts
 * or stops the player based on that name.
 */
package com.minenix.balado.utilities;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.minenix.balado.R;
import com.minenix.balado.services.AudioPlayerService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.livefront.bridge.Bridge;
import com.livefront.bridge.SavedStateHandler;

import icepick.Icepick;

/**
 * Custom Application class that is responsible
 * of managing various tasks related to the
 * global application state.
 */
public class BaladoApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * ID of the channel created with IMPORTANCE_HIGH in registerHighNotificationChannel.
     */
    public static final String HIGH_NOTIF_CHANNEL_ID = "com.minenix.balado.LOW";

    /**
     * ID of the channel created with IMPORTANCE_LOW in registerLowNotificationChannel.
     */
    public static final String LOW_NOTIF_CHANNEL_ID = "com.minenix.balado.HIGH";

    private final static String TAG = "BaladoApplication";

    private static BaladoApplication instance;

    /**
     * Built at the end of onCreate and reused for every bind from the lifecycle callbacks.
     */
    private Intent audioPlayerServiceIntent;

    /**
     * Null until the first connection, then kept, since the disconnect callback does nothing.
     */
    private AudioPlayerService mAudioService;

    /**
     * Activity starts minus stops seen by the callbacks; zero or less means no activity is in
     * front.
     */
    private int mActivityCount = 0;

    /**
     * Short class name of the activity whose stop paused the audio, or null when no pause is
     * pending; cleared by the next start that finds the service connected.
     */
    private String mAudioPausedFor = null;

    private final ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAudioService = ((AudioPlayerService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // no-op
        }
    };

    private FirebaseAnalytics analytics;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here, before onCreate, so classes from secondary dex files can load on
        // platforms without built-in multidex support.
        MultiDex.install(base);
    }

    // Creates a channel for low notification priority
    private void registerLowNotificationChannel(NotificationManager notificationManager) {
        final CharSequence name = getString(R.string.notif_channel_name);
        final String description = getString(R.string.notif_channel_desc_low);
        final int importance = NotificationManager.IMPORTANCE_LOW;
        // Both channels share one user-visible name and differ only in ID, description and
        // importance.
        NotificationChannel mChannel = new NotificationChannel(LOW_NOTIF_CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        notificationManager.createNotificationChannel(mChannel);
    }

    // Creates a channel for high notification priority
    private void registerHighNotificationChannel(NotificationManager notificationManager) {
        final CharSequence name = getString(R.string.notif_channel_name);
        final String description = getString(R.string.notif_channel_desc_high);
        final int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel = new NotificationChannel(HIGH_NOTIF_CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        notificationManager.createNotificationChannel(mChannel);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Published before the other steps so getInstance works for anything they call.
        instance = this;

        // Clear any state previously saved by Bridge.
        Bridge.clearAll(this);

        // Initialize the AppPreference class
        AppPreferences.createInstance(getApplicationContext());

        // Delete all cached files.
        ContentUriProvider.emptyCachedFiles(getApplicationContext());

        registerActivityLifecycleCallbacks(this);

        // Bridge hands the actual saving and restoring of each target's bundle to Icepick.
        Bridge.initialize(getApplicationContext(), new SavedStateHandler() {
            @Override
            public void saveInstanceState(@NonNull Object target, @NonNull Bundle state) {
                Icepick.saveInstanceState(target, state);
            }

            @Override
            public void restoreInstanceState(@NonNull Object target, @Nullable Bundle state) {
                Icepick.restoreInstanceState(target, state);
            }
        });

        // Create the channels for the Notification service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are created only on API 26 and later, where NotificationChannel exists.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                registerHighNotificationChannel(notificationManager);
                registerLowNotificationChannel(notificationManager);
            }
        }

        // Intent used to bind the audio player service
        audioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
    }

    @Override
    public void onTerminate() {
        unbindService(mAudioServiceConnection);
        super.onTerminate();
    }

    public static BaladoApplication getInstance() {
        return instance;
    }

    /**
     * Synchronized lazy creation, so concurrent first callers share one FirebaseAnalytics
     * instance.
     */
    synchronized FirebaseAnalytics getAnalyticsTracker() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
        return analytics;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // nothing to do
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mActivityCount++;

        // Flag 0 omits BIND_AUTO_CREATE, so this only connects to an already running service and
        // never starts it. The connection arrives asynchronously, so mAudioService may still be
        // null in the check below.
        BaladoApplication.this.bindService(
                audioPlayerServiceIntent,
                mAudioServiceConnection,
                0
        );

        if (mActivityCount > 0) {
            Log.d(TAG, "We're in front");
            // Acts only when a pause is pending and the service is connected; the stored short
            // class name may begin with a package-relative dot, and the endsWith test below
            // matches it either way.
            if (mAudioService != null && mAudioPausedFor != null) {
                // If the audio was paused for the navigation activity,
                // play audio from where it was paused
                if (mAudioPausedFor.endsWith("NavigationContentActivity")) {
                    Log.d(TAG, "Restarting audio player: it's back in front");
                    mAudioService.restartAudioPlayer();
                } else {
                    Log.d(TAG, "Stopping audio player: something else is up");
                    mAudioService.stopAudioPlayer(false);
                }
                // Clearing it makes the restart-or-stop decision run once per pause.
                mAudioPausedFor = null;
            }
        }

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // nothing to do
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // nothing to do
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ComponentName name = activity.getComponentName();
        // Stopping this activity lowers the count but pauses no audio, so playback continues
        // while it is in the background.
        if (name.getClassName().equals("com.minenix.balado.activities.NavigationContentActivity")) {
            mActivityCount--;
            return;
        }
        mActivityCount--;

        BaladoApplication.this.bindService(
                audioPlayerServiceIntent,
                mAudioServiceConnection,
                0
        );

        // Pauses only when the count has reached zero and the service reports audio playing; the
        // stored name lets the next start choose between restarting and stopping.
        if (mActivityCount <= 0) {
            Log.d(TAG, "We're in the back");
            if (mAudioService != null && mAudioService.isAudioPlaying()) {
                Log.d(TAG, "Pausing audio player: application is in the back");
                mAudioService.pauseAudioPlayer(true);
                mAudioPausedFor = name.getShortClassName();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        // nothing to do
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // nothing to do
    }

}
