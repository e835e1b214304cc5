/*
 * Plays one audio file at a time for the rest of the app and keeps it playing outside the visible
 * activity, using two MediaPlayer slots: a pending player that prepareAudio loads and an active
 * player that startAudioPlayer promotes it to and starts. Clients bind through LocalBinder and
 * call the public methods directly, while the notification's buttons come back through
 * onStartCommand as ACTION_PLAY, ACTION_PAUSE or ACTION_STOP. Each state change is reported as a
 * local broadcast ("on_start", "on_pause", "on_ready", "update_audio_duration",
 * "update_seek_position") that carries the file path. While audio plays, a Timer posts a position
 * broadcast to the handler each second, and audio focus changes and headphone unplug events pause
 * playback.
 */
package com.minenix.balado.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minenix.balado.R;
import com.minenix.balado.utilities.BaladoApplication;
import com.minenix.balado.utilities.Utils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Controlling service to keep media playing outside of the main visible activity.
 */
public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnErrorListener {

    private static final String TAG = AudioPlayerService.class.getName();

    // A unique Identifier for our notification
    private static final int NOTIF_ID_AUDIO = 1;

    // So our broadcast receiver can identify intent source for incoming intents
    public static final String ACTION_AUDIO_BECOMING_NOISY = "com.minenix.action.ACTION_AUDIO_BECOMING_NOISY";

    public static final String BROADCAST_ACTION_RECEIVER = "com.minenix.broadcast.ACTION_RECEIVED";

    // Command names
    private static final String ACTION_PLAY = "com.minenix.action.ACTION_PLAY";
    private static final String ACTION_PAUSE = "com.minenix.action.ACTION_PAUSE";
    private static final String ACTION_STOP = "com.minenix.action.ACTION_STOP";

    private NotificationManager mNotifMgr;
    private Notification mNotif;
    /**
     * Set once a fade-out has driven the volume down, so that the next startAudioPlayer or
     * restartAudioPlayer puts the active player back to full volume before it starts.
     */
    private boolean mbResetVolume = false;

    private LocalBroadcastManager localBroadcastMgr;

    /**
     * Guard that makes a nested call to startAudioPlayer return at once while an earlier call is
     * still running; the finally block there always clears it.
     */
    private boolean mStartEntered;
    /**
     * Fields come in pending/active pairs: the pending ones describe the file loaded by
     * prepareAudio but not yet started, the active ones the file last started, whether playing or
     * paused.
     */
    private String mPendingAudioName;
    private String mActiveAudioName;
    private String mPendingAudioFile;
    private String mActiveAudioFile;
    private int mPendingPoiId;
    private int mActivePoidId;

    /**
     * Created up front and recreated after each promotion, so prepareAudio always has a player to
     * reset and load.
     */
    private MediaPlayer mPendingMediaPlayer = new MediaPlayer();
    private MediaPlayer mActiveMediaPlayer;

    // When UI is visible a timer runs to update the seek bar
    private Timer uiUpdateTimer;
    /**
     * Runnable posted by the timer each second; setupHandler installs a position broadcaster here
     * and detachUI swaps in an empty one.
     */
    private Runnable sendUpdatesToUI;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Created during service construction, so it runs its posts on the main thread; timer threads
     * use it to move player access and broadcasts off the Timer thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cleared when prepareAudio starts loading a new file and set in the onPrepared callback, so
     * isReady reports false while preparation is in progress.
     */
    private boolean isReady = false;

    /**
     * True only when a transient focus loss paused audio that was playing, so that a later focus
     * gain resumes it; a permanent loss never sets it.
     */
    private boolean transientPause;

    /**
     * Pauses when MusicIntentReceiver forwards the audio-becoming-noisy event (headphones
     * unplugged).
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent arrives on BROADCAST_ACTION_RECEIVER, and the real event name is carried
            // in the "action" extra, so that extra is what is checked.
            if (ACTION_AUDIO_BECOMING_NOISY.equals(intent.getStringExtra("action"))) {
                pauseAudioPlayer(false);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mNotifMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        localBroadcastMgr = LocalBroadcastManager.getInstance(this);
        // Registered for the service's whole life and unregistered first thing in onDestroy.
        localBroadcastMgr.registerReceiver(noisyReceiver, new IntentFilter(BROADCAST_ACTION_RECEIVER));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Teardown releases both players, gives up audio focus and stops the timer and any queued
        // UI update, so nothing keeps running after the service is gone.
        localBroadcastMgr.unregisterReceiver(noisyReceiver);
        mNotifMgr.cancel(NOTIF_ID_AUDIO);
        if(mActiveMediaPlayer != null) {
            // Only a playing player is stopped; reset and release follow in every case so the
            // native resources are freed.
            if(mActiveMediaPlayer.isPlaying())
                mActiveMediaPlayer.stop();
            mActiveMediaPlayer.reset();
            mActiveMediaPlayer.release();
        }
        mPendingMediaPlayer.release();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        if(uiUpdateTimer != null)
            uiUpdateTimer.cancel();
        handler.removeCallbacks(sendUpdatesToUI);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when a client binds again; onBind is used
        // instead.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system can restart the service with a null intent, which carries
        // no command and is ignored.
        if (intent == null) {
            return START_STICKY;
        }
        // These actions come from the notification's PendingIntents built in setupNotification;
        // any other action is ignored.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_PAUSE)) {
                pauseAudioPlayer(false);
            }
            else if (intent.getAction().equals(ACTION_STOP)) {
                stopAudioPlayer(false);
            }
            else if (intent.getAction().equals(ACTION_PLAY)) {
                startAudioPlayer();
            }
        }
        return START_STICKY;
    }

    /**
     * Called by Android audio mgr on audio focus changes
     * @param focusChange type of focus change
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Permanent loss pauses without setting transientPause, so a later gain will not
            // resume on its own.
            case AudioManager.AUDIOFOCUS_LOSS:
                pauseAudioPlayer(false);
                break;
            // Both transient kinds pause rather than lower the volume, and only when audio is
            // actually playing, so a gain never starts audio that was already paused.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if(isAudioPlaying()) {
                    pauseAudioPlayer(false);
                    transientPause = true;
                }
                break;
            // Resumes only when this service paused for a transient loss, then clears the flag so
            // a second gain does nothing.
            case AudioManager.AUDIOFOCUS_GAIN:
                if(transientPause) {
                    startAudioPlayer();
                    transientPause = false;
                }
                break;
        }
    }

    /**
     * Serves as the error listener of both players and as the report path for a failed
     * setDataSource in prepareAudio; it logs the code and shows a short toast for the three known
     * kinds.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "There was an error with media player : " + what);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Toast.makeText(this, "MEDIA ERROR UNKNOWN " + extra, Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Toast.makeText(this, "MEDIA ERROR SERVER DIED " + extra, Toast.LENGTH_SHORT).show();
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Toast.makeText(this, "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra, Toast.LENGTH_SHORT).show();
                break;
            default: break;
        }
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call the
        // completion listener, which for the active player runs stopAudioPlayer.
        return false;
    }

    /**
     * Seeks whichever player holds filename, then broadcasts that player's resulting position, with
     * filename, from the handler's thread.
     */
    public void updateSeekPos(String filename, int position){
        if(mActiveAudioFile != null && mActiveAudioFile.equals(filename))
            mActiveMediaPlayer.seekTo(position);
        else if(mPendingAudioFile != null && mPendingAudioFile.equals(filename))
            mPendingMediaPlayer.seekTo(position);
        else
            throw null;
        // The position is read back in a later handler post, and the player is chosen again by
        // filename at that time, so the broadcast reports the position after the seek was issued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mediaPlayer = filename.equals(mActiveAudioFile) ? mActiveMediaPlayer : mPendingMediaPlayer;
                int position = mediaPlayer.getCurrentPosition();
                Intent seekIntent = new Intent("update_seek_position");
                seekIntent.putExtra("position", position);
                seekIntent.putExtra("file", filename);
                localBroadcastMgr.sendBroadcast(seekIntent);
            }
        });
    }

    /**
     * Each call cancels the previous timer and starts a new one that posts sendUpdatesToUI to the
     * handler every 1000 ms, starting at once. The position is read and broadcast on the handler's
     * thread, not the Timer thread.
     */
    private void setupHandler() {
        TimerTask uiUpdateTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(sendUpdatesToUI);
            }
        };
        sendUpdatesToUI = new AudioUIUpdateTask();
        if(uiUpdateTimer != null)
            uiUpdateTimer.cancel();
        uiUpdateTimer = new Timer();
        // A delay of 0 sends a position update at once, then one every 1000 ms at a fixed rate
        // until the timer is cancelled.
        uiUpdateTimer.scheduleAtFixedRate(uiUpdateTask, 0, 1000);
    }

    /**
     * Sends the current position and file path; when no player has been promoted yet, both values
     * come from the pending player and file.
     */
    private class AudioUIUpdateTask implements Runnable {

        @Override
        public void run() {
            int currentPosition = getSeekableMediaPlayer().getCurrentPosition();
            Intent seekIntent = new Intent("update_seek_position");
            seekIntent.putExtra("position", currentPosition);
            seekIntent.putExtra("file", mActiveAudioFile != null ? mActiveAudioFile : mPendingAudioFile);
            localBroadcastMgr.sendBroadcast(seekIntent);
        }
    }

    /**
     * Falls back to the pending player, so position updates work before the first startAudioPlayer
     * call.
     */
    private MediaPlayer getSeekableMediaPlayer() {
        return mActiveMediaPlayer == null ? mPendingMediaPlayer : mActiveMediaPlayer;
    }

    public void startAudioPlayer() {
        // A nested call is logged and dropped, not queued.
        if (mStartEntered) {
            Log.w(TAG, "startAudioPlayer reentered :(");
            return;
        }
        mStartEntered = true;
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested on each start; if it is not granted, nothing is played, broadcast
            // or shown.
            int result = am.requestAudioFocus(this,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                if (mActiveMediaPlayer == null && mPendingMediaPlayer == null)
                    throw new NullPointerException("No media player prepared");

                // An active player with nothing pending means the same file is resumed from where
                // it paused, with no promotion.
                if (mActiveMediaPlayer != null && mPendingAudioFile == null) {
                    // We are restarting so do nothing
                    Log.d(TAG, "Immediately restarting to play: " + mActiveAudioName);
                }
                else {
                    // Otherwise the pending player is promoted. The previous active player is
                    // released first, playing or not, so two files never sound at once.
                    if (mActiveMediaPlayer != null && mActiveMediaPlayer.isPlaying()) {
                        // Stopping currently playing sound
                        if (mActiveMediaPlayer.isPlaying()) {
                            // release the old media player and replace it with the new one
                            Log.d(TAG, "Stopping currently playing sound and playing: " + mPendingAudioName);
                            mActiveMediaPlayer.release();
                            mActiveMediaPlayer = mPendingMediaPlayer;
                        }
                    }
                    else {
                        // Active media player is not playing
                        Log.d(TAG, "Immediately starting to play: " + mPendingAudioName);
                        if (mActiveMediaPlayer != null)
                            mActiveMediaPlayer.release();
                        mActiveMediaPlayer = mPendingMediaPlayer;
                    }
                    // The pending identity moves to the active slot, then the pending slot gets a
                    // fresh player and empty file and name, so isAudioFileLoaded no longer matches
                    // the old pending path.
                    mActivePoidId = mPendingPoiId;
                    mActiveAudioFile = mPendingAudioFile;
                    mActiveAudioName = mPendingAudioName;

                    // The pending poi id is left unchanged, and only the file and name are
                    // cleared.
                    mPendingMediaPlayer = new MediaPlayer();
                    mPendingAudioName = null;
                    mPendingAudioFile = null;

                    // When the file ends, stopAudioPlayer rewinds it to 0 and pauses it, so the
                    // same file can be started again.
                    mActiveMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            AudioPlayerService.this.stopAudioPlayer(false);
                        }
                    });
                    mActiveMediaPlayer.setOnErrorListener(this);
                }

                // Undoes a previous fade-out that left the volume at 0.
                if(mbResetVolume) {
                    mbResetVolume = false;
                    mActiveMediaPlayer.setVolume(1f, 1f);
                }

                mActiveMediaPlayer.start();

                Intent startIntent = new Intent("on_start");
                startIntent.putExtra("file", mActiveAudioFile);
                localBroadcastMgr.sendBroadcast(startIntent);

                mNotif = setupNotification(true);
                mNotifMgr.notify(NOTIF_ID_AUDIO, mNotif);
                // Restarts the one-second position timer for the file that just started.
                setupHandler();
            }
            // On fail is not handled

        }finally {
            mStartEntered = false;
        }
    }

    public boolean isReady() {
        // Requires both the prepared flag and a player in at least one slot.
        return isReady && (mActiveMediaPlayer != null || mPendingMediaPlayer != null);
    }

    // Called from the UI layer
    public boolean isPoiPlaying(int poiId) {
        return isAudioPlaying(mActiveAudioFile) && mActivePoidId == poiId;
    }

    public boolean isPoiActive(int poiId) {
        // Compares only the id, so it stays true while the active file is paused.
        return mActivePoidId == poiId;
    }

    /**
     * isPlaying can throw IllegalStateException on a player in the wrong state; that is logged and
     * reported as not playing.
     */
    public boolean isAudioPlaying(String filepath) {
        try {
            return !(filepath == null || mActiveAudioFile == null || mActiveMediaPlayer == null)
                    && mActiveMediaPlayer.isPlaying() && mActiveAudioFile.equals(filepath);
        } catch (IllegalStateException e) {
            Utils.error(TAG, e);
            return false;
        }

    }

    public boolean isAudioPlaying() {
        try {
            return !(mActiveMediaPlayer == null)
                    && mActiveMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            Utils.error(TAG, e);
            return false;
        }

    }

    /**
     * True when filepath is the active file, whether it is playing or paused.
     */
    private boolean isAudioActive(String filepath) {
        return !(filepath == null || mActiveAudioFile == null || mActiveMediaPlayer == null)
                && mActiveAudioFile.equals(filepath);
    }

    /**
     * True when filepath matches the active or the pending file; a null path never matches.
     */
    private boolean isAudioFileLoaded(String filepath) {
        return !(filepath == null || mActiveAudioFile == null && mPendingAudioFile == null)
                && (filepath.equals(mActiveAudioFile) || filepath.equals(mPendingAudioFile));
    }

    /**
     * Bound clients get the service instance itself and call its public methods directly.
     */
    public class LocalBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void prepareAudio(String audioPath, String audioName, int poiId) {
        // A new path resets and reloads the pending player; a path already in either slot reuses
        // that player and just replays its state to the UI.
        if (!isAudioFileLoaded(audioPath)) {
            Log.d(TAG, "Preparing to play: " + audioName);
            // Cleared until onPrepared fires for the new file.
            isReady = false;
            // reset returns the pending player to the idle state so a new data source can be set,
            // even if it was used before.
            mPendingMediaPlayer.reset();
            mPendingMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mPendingMediaPlayer.setDataSource(audioPath);
            } catch (IOException e) {
                Utils.error(TAG, e);
                // Nothing can be prepared: reported as a player error, and nothing stays pending.
                mPendingAudioFile = null;
                onError(mPendingMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return;
            }
            // Runs once asynchronous preparation finishes, reading mPendingAudioFile at that time,
            // and sends duration, starting position and readiness for that file.
            mPendingMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    int duration = mPendingMediaPlayer.getDuration();
                    int position = mPendingMediaPlayer.getCurrentPosition();
                    Intent durIntent = new Intent("update_audio_duration");
                    durIntent.putExtra("duration", duration);
                    durIntent.putExtra("file", mPendingAudioFile);
                    localBroadcastMgr.sendBroadcast(durIntent);
                    Intent seekIntent = new Intent("update_seek_position");
                    seekIntent.putExtra("position", position);
                    seekIntent.putExtra("file", mPendingAudioFile);
                    localBroadcastMgr.sendBroadcast(seekIntent);
                    isReady = true;
                    Intent readyIntent = new Intent("on_ready");
                    readyIntent.putExtra("file", mPendingAudioFile);
                    localBroadcastMgr.sendBroadcast(readyIntent);
                }
            });
            mPendingMediaPlayer.setOnErrorListener(this);
            // Preparation runs in the background and the player must not be started before
            // onPrepared; the pending fields set next identify the file to the listener.
            mPendingMediaPlayer.prepareAsync();
            mPendingPoiId = poiId;
            mPendingAudioFile = audioPath;
            mPendingAudioName = audioName;
        }
        else {
            // User is sticking with the old sound so emit the notifications again for UI sync
            Log.d(TAG, "Sticking with: " + audioName);
            String audioFile;
            int duration;
            int position;
            // The active player wins when the path matches it, and the position timer is restarted
            // only if it is playing; otherwise the path must be the pending file.
            if(isAudioActive(audioPath)) {
                duration = mActiveMediaPlayer.getDuration();
                position = mActiveMediaPlayer.getCurrentPosition();
                audioFile = mActiveAudioFile;
                if(isAudioPlaying(audioPath))
                    setupHandler();
            }
            else {
                duration = mPendingMediaPlayer.getDuration();
                position = mPendingMediaPlayer.getCurrentPosition();
                audioFile = mPendingAudioFile;
            }
            // Sends the same three broadcasts, in the same order, as the onPrepared path, so the
            // UI handles both cases the same way.
            Intent durIntent = new Intent("update_audio_duration");
            durIntent.putExtra("duration", duration);
            durIntent.putExtra("file", audioFile);
            localBroadcastMgr.sendBroadcast(durIntent);
            Intent seekIntent = new Intent("update_seek_position");
            seekIntent.putExtra("position", position);
            seekIntent.putExtra("file", audioFile);
            localBroadcastMgr.sendBroadcast(seekIntent);
            Intent readyIntent = new Intent("on_ready");
            readyIntent.putExtra("file", audioFile);
            localBroadcastMgr.sendBroadcast(readyIntent);
        }
    }

    /**
     * Builds the media notification: one toggle action that sends ACTION_PAUSE while playing or
     * ACTION_PLAY while paused, and a delete intent that sends ACTION_STOP when the user dismisses
     * it.
     */
    private Notification setupNotification(boolean playing) {
        NotificationCompat.Builder mNotifBuilder = new NotificationCompat.Builder(this, BaladoApplication.LOW_NOTIF_CHANNEL_ID);
        Intent toggleIntent = new Intent(this, AudioPlayerService.class);
        Intent stopIntent = new Intent(this, AudioPlayerService.class);
        NotificationCompat.Action toggleAction;

        if (playing) {
            toggleIntent.setAction(ACTION_PAUSE);
        }
        else {
            toggleIntent.setAction(ACTION_PLAY);
        }
        stopIntent.setAction(ACTION_STOP);
        // Both PendingIntents share request code NOTIF_ID_AUDIO but have different actions, so the
        // system keeps them as two separate intents.
        PendingIntent pendingToggleIntent = PendingIntent.getService(this, NOTIF_ID_AUDIO, toggleIntent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pendingStopIntent = PendingIntent.getService(this, NOTIF_ID_AUDIO, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        if (playing) {
            toggleAction = new NotificationCompat.Action.Builder(R.drawable.ic_pause_white_24dp, getResources().getString(R.string.nav_pause), pendingToggleIntent).build();
        } else {
            toggleAction = new NotificationCompat.Action.Builder(R.drawable.ic_play_arrow_white_24dp, getResources().getString(R.string.nav_play), pendingToggleIntent).build();
        }
        // setOnlyAlertOnce keeps each later notify under the same id from alerting the user again.
        mNotifBuilder.setSmallIcon(R.drawable.ic_logo)
                .setColor(ContextCompat.getColor(this, R.color.black)) // Can be omitted
                .setContentTitle(getResources().getText(R.string.app_name))
                .setContentText(mActiveAudioName)
                .setDeleteIntent(pendingStopIntent)
                .setPriority(Notification.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .addAction(toggleAction);
        return mNotifBuilder.build();
    }

    /**
     * Does nothing unless the active player is playing; the notification then switches to its play
     * button and the position timer stops.
     */
    public void pauseAudioPlayer(boolean fade) {
        try {
            if (mActiveMediaPlayer != null && mActiveMediaPlayer.isPlaying()) {
                if (!fade) {
                    mActiveMediaPlayer.pause();
                    Intent pauseIntent = new Intent("on_pause");
                    pauseIntent.putExtra("file", mActiveAudioFile);
                    localBroadcastMgr.sendBroadcast(pauseIntent);
                }
                else {
                    // With fade, this call only starts the volume ramp, and the actual pause and
                    // "on_pause" broadcast come from a later handler post once the volume reaches
                    // zero.
                    fadeOutAndPauseOrStop(true);
                }
                uiUpdateTimer.cancel();
                mNotif = setupNotification(false);
                mNotifMgr.notify(NOTIF_ID_AUDIO, mNotif);

            }
        } catch (IllegalStateException e) {
            Utils.error(TAG, e);
        }
    }

    /**
     * Stops the position timer, drops any queued update and installs an empty runnable, so no
     * position broadcasts are sent until setupHandler runs again.
     */
    public void detachUI() {
        if(uiUpdateTimer != null)
            uiUpdateTimer.cancel();
        handler.removeCallbacks(sendUpdatesToUI);
        sendUpdatesToUI = new Runnable() {
            @Override
            public void run() {

            }
        };
    }

    /**
     * Lowers the active player's volume by 0.1 every 100 ms on its own Timer thread, starting at
     * 1.0 (1.0, 0.9, 0.8 and so on); when the counter reaches zero or below, it stops the timer
     * and posts a pause or stop to the handler.
     */
    private void fadeOutAndPauseOrStop(final boolean pause) {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            private float curVol = 1f;
            @Override
            public void run() {
                mActiveMediaPlayer.setVolume(curVol, curVol);
                curVol -= 0.1;
                if(curVol <= 0f) {
                    timer.cancel();
                    // The player is left silent, so the flag makes the next start restore full
                    // volume.
                    mbResetVolume = true;
                    if(pause)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pauseAudioPlayer(false);
                            }
                        });
                    else
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopAudioPlayer(false);
                            }
                        });
                }
            }
        };
        timer.schedule(task, 0, 100);
    }

    /**
     * Resumes the active player in place without checking focus or pending files, then restores
     * the position timer and the "pause" notification.
     */
    public void restartAudioPlayer() {
        if(mbResetVolume) {
            mbResetVolume = false;
            mActiveMediaPlayer.setVolume(1f, 1f);
        }
        if(mActiveMediaPlayer != null) {
            mActiveMediaPlayer.start();
        }
        setupHandler();
        mNotif = setupNotification(true);
        mNotifMgr.notify(NOTIF_ID_AUDIO, mNotif);
    }

    /**
     * Without fade, stopping rewinds to 0 and pauses rather than calling stop(), so the player
     * stays prepared and start() can play it again; it also sends "on_pause" and removes the
     * notification.
     */
    public void stopAudioPlayer(boolean fade) {
        if(mActiveMediaPlayer != null) {
            try {
                // A fade is used only while playing; a paused player is stopped at once.
                if (fade && mActiveMediaPlayer.isPlaying()) {
                    fadeOutAndPauseOrStop(false);
                } else {
                    mActiveMediaPlayer.seekTo(0);
                    mActiveMediaPlayer.pause();
                    Intent pauseIntent = new Intent("on_pause");
                    pauseIntent.putExtra("file", mActiveAudioFile);
                    localBroadcastMgr.sendBroadcast(pauseIntent);
                    uiUpdateTimer.cancel();
                    // The notification is removed rather than switched to a play button, unlike
                    // pauseAudioPlayer.
                    mNotifMgr.cancel(NOTIF_ID_AUDIO);
                }
            } catch (IllegalStateException e) {
                Utils.error(TAG, e);
            }
        }
    }
}
