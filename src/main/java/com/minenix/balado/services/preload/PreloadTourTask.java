/*
 * Runs one tour preload and turns its lifecycle into local broadcasts and notifications.
 * onPreExecute picks the tour, prepares an ongoing low-priority progress notification with a
 * Cancel action, and announces the start; onProgressUpdate mirrors each value to a broadcast and
 * to that notification. start arms a 30-minute timer before executing; when it fires, it sets
 * timedOut and cancels the task through the handler. Cancelled and normal completion both go
 * through handleTaskFinish, which cleans up, picks one outcome broadcast and notification, and
 * then runs the finish listener.
 */
package com.minenix.balado.services.preload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minenix.balado.R;
import com.minenix.balado.activities.MyTourDetailsActivity;
import com.minenix.balado.models.TourManager;
import com.minenix.balado.utilities.BaladoApplication;
import com.minenix.balado.utilities.ToastMaster;
import com.minenix.balado.utilities.Utils;

import java.util.Timer;
import java.util.TimerTask;

class PreloadTourTask extends AbstractPreloadTourTask {

    private static final String TAG = PreloadTourTask.class.getName();

    /**
     * These offsets are added to the tour id to form the result notification ids, so tour 7 uses 7
     * for failure and 1000007 for success.
     */
    private static final int NOTIF_FAILED = 0;
    private static final int NOTIF_SUCCESS = 1000000;

    /**
     * 30 * 60000 ms = 1,800,000 ms, which is 30 minutes.
     */
    private static final int TIMEOUT = 30 * 60000;

    private final LocalBroadcastManager broadcastManager;
    private final NotificationManager notifyManager;
    private final PreloadTourTaskParams params;
    private NotificationCompat.Builder preloadNotifBuilder;
    private Runnable finishListener;

    private int lastProgress;

    private Timer timeoutTimer;
    private Handler timeoutHandler;
    private boolean timedOut;

    public PreloadTourTask(PreloadTourTaskParams params,
                           LocalBroadcastManager broadcastManager,
                           NotificationManager notifyManager) {

        this.broadcastManager = broadcastManager;
        this.notifyManager = notifyManager;
        // getContext throws once the weakly held context is gone; that case is logged and the
        // builder is left unset.
        try {
            preloadNotifBuilder = new NotificationCompat.Builder(params.getContext(),
                    BaladoApplication.LOW_NOTIF_CHANNEL_ID);
        } catch (Exception e) {
            Utils.error(e);
        }
        this.params = params;
    }

    @Override
    protected void onPreExecute() {

        // An update works on the tour's already preloaded copy; a first preload uses the normal
        // tour.
        if (params.isUpdate()) {
            tour = TourManager.getPreloadedTour(params.getTourId());
        } else {
            tour = TourManager.getNormalTour(params.getTourId());
        }

        // Setup notification
        try {
            Intent cancelIntent = new Intent(params.getContext(), PreloadTourService.class);
            cancelIntent.setAction(PreloadTourService.BROADCAST_PRELOAD_CANCEL);
            // Tapping Cancel sends a start command with BROADCAST_PRELOAD_CANCEL to the service,
            // which cancels the current task.
            PendingIntent pendingCancelIntent = PendingIntent.getService(params.getContext(), 0, cancelIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            preloadNotifBuilder
                    .setContentTitle(params.getContext().getResources()
                            .getString(R.string.notif_prelead))
                    .setColor(ContextCompat.getColor(params.getContext(), R.color.black))
                    .setContentText(tour.getName()).setOngoing(true).setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setSmallIcon(R.drawable.ic_logo_smallicon)
                    .addAction(R.drawable.ic_delete_gray_24dp, params.getContext().getResources()
                            .getString(R.string.lbl_my_circuits_cancel), pendingCancelIntent);
        } catch (Exception e) {
            Utils.error(e);
        }

        // Notify change to host
        Intent i = new Intent(PreloadTourService.BROADCAST_PRELOAD_STARTED);
        // The tourId extra lets receivers match each broadcast to its tour.
        i.putExtra("tourId", params.getTourId());
        broadcastManager.sendBroadcast(i);

        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // Stored so the service can report the latest value to clients that bind later.
        lastProgress = values[0];

        Intent i;
        // The value 999 (PROGRESS_INSTALLING) switches to the installing broadcast, which carries
        // no progress extra.
        if (lastProgress == PreloadTourService.PROGRESS_INSTALLING) {
            i = new Intent(PreloadTourService.BROADCAST_PRELOAD_INSTALLING);
        } else {
            i = new Intent(PreloadTourService.BROADCAST_PRELOAD_PROGRESS);
            i.putExtra("progress", values[0]);
        }
        i.putExtra("tourId", params.getTourId());
        broadcastManager.sendBroadcast(i);

        // Update notification too
        preloadNotifBuilder.setProgress(100, values[0], false);
        // Id 1 is the single ongoing progress notification; handleTaskFinish removes it by the
        // same id.
        notifyManager.notify(1, preloadNotifBuilder.build());

        super.onProgressUpdate(values);
    }

    /**
     * Convenience overload for result notifications that have no tap action.
     */
    private void notificationMessage(int idOffset, int tourId, String title, String text)
            throws Exception {

        notificationMessage(idOffset, tourId, title, text, null);
    }

    private void notificationMessage(int idOffset,
                                     int tourId,
                                     String title,
                                     String text,
                                     PendingIntent intent)
            throws Exception {

        // Below Lollipop, a toast replaces the notification, and idOffset and intent go unused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToastMaster.show(params.getContext(), tour.getName(), text);
        } else {
            // Build a new Notification builder
            NotificationCompat.Builder notifyBuilder =
                    new NotificationCompat.Builder(params.getContext(),
                            BaladoApplication.HIGH_NOTIF_CHANNEL_ID);

            notifyBuilder.setSmallIcon(R.drawable.ic_logo).setAutoCancel(true)
                    .setContentTitle(title).setContentText(text).setContentInfo(tour.getName())
                    .setOnlyAlertOnce(false).setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_HIGH);

            if (intent != null) {
                notifyBuilder.setContentIntent(intent);
            }

            // The tour id plus the offset gives the id; for example, a success for tour 12 posts
            // 1000012.
            notifyManager.notify(tourId + idOffset, notifyBuilder.build());
        }
    }

    private void cancelledPreload() {

        Intent i = new Intent(PreloadTourService.BROADCAST_PRELOAD_CANCELLED);
        i.putExtra("tourId", tour.getId());
        i.putExtra("isUpdate", params.isUpdate());
        broadcastManager.sendBroadcast(i);
    }

    private void timedOutPreload() throws Exception {

        Intent i = new Intent(PreloadTourService.BROADCAST_PRELOAD_TIMEDOUT);
        i.putExtra("tourId", tour.getId());
        i.putExtra("isUpdate", params.isUpdate());
        broadcastManager.sendBroadcast(i);

        // Timeout and plain failure share NOTIF_FAILED, so for the same tour one replaces the
        // other.
        notificationMessage(NOTIF_FAILED, tour.getId(), tour.getName(), params.getContext()
                .getResources()
                .getString(R.string.notif_preload_timedout));
    }

    private void failedPreload() throws Exception {

        Intent i = new Intent(PreloadTourService.BROADCAST_PRELOAD_FAILED);
        i.putExtra("tourId", tour.getId());
        i.putExtra("isUpdate", params.isUpdate());
        broadcastManager.sendBroadcast(i);

        notificationMessage(NOTIF_FAILED, tour.getId(), tour.getName(), params.getContext()
                .getResources()
                .getString(R.string.notif_preload_error));
    }

    private void goodPreload() throws Exception {

        Intent i = new Intent(PreloadTourService.BROADCAST_PRELOAD_FINISHED);
        i.putExtra("tourId", tour.getId());
        i.putExtra("isUpdate", params.isUpdate());
        broadcastManager.sendBroadcast(i);

        Intent resultIntent = new Intent(params.getContext(), MyTourDetailsActivity.class);
        // Tapping opens MyTourDetailsActivity for this tour. Using the tour id as the request code
        // keeps pending intents for different tours apart, and FLAG_ONE_SHOT lets each one fire
        // only once.
        resultIntent.putExtra("tourId", params.getTourId());

        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent =
                PendingIntent.getActivity(params.getContext(), tour.getId(), resultIntent, flags);

        notificationMessage(NOTIF_SUCCESS, tour.getId(), tour.getName(), params.getContext()
                .getResources()
                .getString(R.string.notif_preload_done), pendingIntent);
    }

    private void handleTaskFinish(PreloadTourTaskStatus result) {
        super.onPostExecute(result);

        // Stops the timer so that it can no longer cancel a task that has already ended.
        timeoutTimer.cancel();
        notifyManager.cancel(1);
        // Closes the per-preload database manager created by the service.
        params.getDatabase().close();

        try {
            // ERROR_CANCELLED is split by the timedOut flag. A user cancel sends only CANCELLED
            // with no notification, while a timeout sends TIMEDOUT plus a failure notification.
            // Any other positive status goes to failedPreload, and OK goes to goodPreload.
            if (result.getStatus() == PreloadTourTaskStatus.ERROR_CANCELLED && !timedOut) {
                cancelledPreload();
            } else if (result.getStatus() == PreloadTourTaskStatus.ERROR_CANCELLED && timedOut) {
                timedOutPreload();
            } else if (result.isError()) {
                failedPreload();
            } else {
                goodPreload();
            }
        } catch (Exception e) {
            Utils.error(TAG, e);
        } finally {
            // Runs in finally so the service's field is cleared even when broadcasting or
            // notifying throws; the listener therefore has to be set before the task ends.
            finishListener.run();
        }
    }

    @Override
    protected void onCancelled(PreloadTourTaskStatus result) {
        handleTaskFinish(result);
    }

    @Override
    protected void onPostExecute(PreloadTourTaskStatus result) {
        handleTaskFinish(result);
    }

    public void start() {

        // Start timeout counter
        timeoutHandler = new Handler();
        // Runs on a daemon thread; the task is executed only after the timer is armed.
        timeoutTimer = new Timer("Preload Timeout Timer", true);
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancel the download, but run in UI thread
                timeoutHandler.post(() -> {
                    timedOut = true;
                    PreloadTourTask.this.cancel(true);
                });
            }
        }, TIMEOUT);

        // Now start the task
        execute(params);
    }

    public int getLastProgress() {
        return lastProgress;
    }

    public int getPreloadingTourId() {
        return params.getTourId();
    }

    public void setFinishListener(Runnable listener) {
        finishListener = listener;
    }

    /**
     * Same formula as the ids posted by notificationMessage; the service uses both helpers to
     * clear a tour's result notifications.
     */
    public static int getFailedNotificationId(int tourId) {
        return tourId + NOTIF_FAILED;
    }

    public static int getSuccessfulNotificationId(int tourId) {
        return tourId + NOTIF_SUCCESS;
    }
}
