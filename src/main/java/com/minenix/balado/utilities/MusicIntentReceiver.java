/*
 * Handles the system broadcast sent when audio is about to be routed to the speaker, for example
 * when headphones are unplugged. If AudioPlayerService is running, it relays the event as a local
 * broadcast that carries ACTION_AUDIO_BECOMING_NOISY in its "action" extra; otherwise it does
 * nothing.
 */
package com.minenix.balado.utilities;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minenix.balado.services.AudioPlayerService;

public class MusicIntentReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if ( intent.getAction().equals( android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY ) ) {
            // If the audio player service is not running, do not do anything
            if (isAudioPlayerServiceRunning(ctx))
            {
                Intent localIntent = new Intent(AudioPlayerService.BROADCAST_ACTION_RECEIVER);
                localIntent.putExtra("action", AudioPlayerService.ACTION_AUDIO_BECOMING_NOISY);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(localIntent);
            }
        }
    }

    private boolean isAudioPlayerServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on the number of services returned, so the search covers
        // every running service.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            // Matches on the fully qualified class name as a literal string, so renaming or moving
            // AudioPlayerService would make this check always fail.
            if ("com.minenix.balado.services.AudioPlayerService".equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
}
