/*
 * Tests the tour download service through the broadcasts it sends locally, the notifications it
 * posts and what it leaves on disk and in the database. setUp registers one receiver for the six
 * preload actions; it records each action in arrival order and keeps the notification with id 1
 * once it exists. The first test downloads tour 12 and checks its files, row and notifications. It
 * then starts tour 13 with no network and cancels it through that notification's action. The other
 * two tests make a download fail, by a missing tour address or a missing media file, and check
 * that no row or folder remains.
 */
package com.minenix.balado.services.preload;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;
import com.minenix.balado.activities.MyTourDetailsActivity;
import com.minenix.balado.activities.TourDetailsActivity;
import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.models.Content;
import com.minenix.balado.models.TourManager;
import com.minenix.balado.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TourDownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action names in arrival order; the first and last entries are checked against started and
     * finished.
     */
    private final List<String> actions = new ArrayList<>();
    /**
     * Looked up again on each broadcast until a notification with id 1 exists, then kept, so later
     * broadcasts do not replace it.
     */
    private Notification progressNotification;

    @Before
    public void setUp() {
        AndroidHost.start();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(PreloadTourService.BROADCAST_PRELOAD_STARTED, PreloadTourService.BROADCAST_PRELOAD_PROGRESS,
                PreloadTourService.BROADCAST_PRELOAD_INSTALLING, PreloadTourService.BROADCAST_PRELOAD_FINISHED,
                PreloadTourService.BROADCAST_PRELOAD_CANCELLED, PreloadTourService.BROADCAST_PRELOAD_FAILED)) {
            filter.addAction(action);
        }
        // Registered with LocalBroadcastManager, so it records broadcasts sent through that
        // manager, such as the service's preload actions.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
                if (progressNotification == null) {
                    progressNotification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
                }
            }
        }, filter);
    }

    @Test
    public void downloadsTheTourWithItsNotificationsAndCancelsFromTheProgressNotification() throws Exception {
        // Snapshot of the live threads, so the wait below only considers threads created after
        // this point.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AndroidHost.downloadTour(12);
        // The download's pool threads (the JDK's default names) end with it.
        AndroidHost.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));

        assertEquals(PreloadTourService.BROADCAST_PRELOAD_STARTED, actions.get(0));
        assertTrue(actions.contains(PreloadTourService.BROADCAST_PRELOAD_PROGRESS));
        assertTrue(actions.contains(PreloadTourService.BROADCAST_PRELOAD_INSTALLING));
        assertEquals(PreloadTourService.BROADCAST_PRELOAD_FINISHED, actions.get(actions.size() - 1));
        // The first action of the captured progress notification is its cancel button, labelled
        // with the cancel string.
        Notification.Action cancel = progressNotification.actions[0];
        assertEquals(app.getString(R.string.lbl_my_circuits_cancel), cancel.title.toString());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The finished notification for tour 12 is looked up under id 12 + 1000000. Its content
        // intent must open MyTourDetailsActivity with int extra tourId 12.
        Intent opens = shadowOf(shadowOf(notifications).getNotification(12 + 1000000).contentIntent).getSavedIntent();
        assertEquals(MyTourDetailsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(12, opens.getIntExtra("tourId", -1));

        BaladoDatabaseManager db = new BaladoDatabaseManager(app);
        // Element 3 of tour 12's stored row must contain the start of the tour's name.
        assertTrue(((String) db.getTourRowAsArray(12).get(3)).contains("Le Vieux-Montr"));
        db.close();
        String folder = Utils.getMyToursFolder(app) + "12/";
        // File.length returns 0 for a missing file, so each check proves the file both exists and
        // has content, tiles included.
        for (String file : new String[]{"resized_vieux_montreal.png", "thumb_vieux_montreal.png", "place_armes.png",
                "cloches.wav", "cloches_cover.png", "bonsecours.png", "tiles/15_9688_11721.png", "tiles/default_tile_fr.png"}) {
            assertTrue(file, new File(folder + file).length() > 0);
        }
        // The archive 12.zip must not remain after the download.
        assertFalse(new File(folder + "12.zip").exists());

        // Tour 13 waits for a network; the notification's cancel action reaches the running service.
        TourDetailsActivity page = Robolectric.buildActivity(TourDetailsActivity.class,
                new Intent(app, TourDetailsActivity.class).putExtra("id", "13")).setup().get();
        AndroidHost.waitUntil(() -> page.findViewById(R.id.button_download).isShown());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Saved so the same network can be put back once the cancel has been observed.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.findViewById(R.id.button_download).performClick();
        // The "13_dl" folder shows that the download of 13 has started while no network is active,
        // so the service instance is there to receive the cancel.
        AndroidHost.waitUntil(() -> new File(Utils.getMyToursFolder(app) + "13_dl").exists());
        // The intent saved in the cancel action's PendingIntent is passed straight to the bound
        // service's onStartCommand, with start id 2.
        AndroidHost.bound(PreloadTourService.class).onStartCommand(shadowOf(cancel.actionIntent).getSavedIntent(), 0, 2);
        // The cancel ends the wait for a network while there is still none.
        AndroidHost.waitUntil(() -> actions.contains(PreloadTourService.BROADCAST_PRELOAD_CANCELLED));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        db = new BaladoDatabaseManager(app);
        // A cancelled download must leave neither a row nor a "13" folder.
        assertEquals(0, db.getTourRowAsArray(13).size());
        db.close();
        assertFalse(new File(Utils.getMyToursFolder(app) + "13").exists());
    }

    @Test
    public void aDownloadThatFailsLeavesNoRowAndNoFolder() {
        TourDetailsActivity page = Robolectric.buildActivity(TourDetailsActivity.class,
                new Intent(app, TourDetailsActivity.class).putExtra("id", "21")).setup().get();
        AndroidHost.waitUntil(() -> page.findViewById(R.id.button_download).isShown());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server has no tour at the address the download asks.
        AndroidHost.bound(PreloadTourService.class).startPreload(Utils.getApiUrl(app) + "getFullCircuit/999/?callback=no", 21, false);
        // startPreload gets tour id 21 but an address for tour 999, so the fetch fails while tour
        // 21 is still known to the page.
        AndroidHost.waitUntil(() -> actions.contains(PreloadTourService.BROADCAST_PRELOAD_FAILED));

        // The failure notification is posted under the tour id itself, 21, and its text must be
        // the preload error string.
        Notification failed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(21);
        assertEquals(app.getString(R.string.notif_preload_error), failed.extras.getString(Notification.EXTRA_TEXT));
        BaladoDatabaseManager db = new BaladoDatabaseManager(app);
        assertEquals(0, db.getTourRowAsArray(21).size());
        db.close();
        assertFalse(new File(Utils.getMyToursFolder(app) + "21").exists());
    }

    @Test
    public void aFileTheServerDoesNotHaveFailsTheDownload() {
        TourDetailsActivity page = Robolectric.buildActivity(TourDetailsActivity.class,
                new Intent(app, TourDetailsActivity.class).putExtra("id", "21")).setup().get();
        AndroidHost.waitUntil(() -> page.findViewById(R.id.button_download).isShown());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Appends an audio content to the first POI of tour 21, as held by TourManager, before the
        // download is clicked. Its file path is a media URL the server does not have, so the
        // download includes a file it cannot fetch.
        TourManager.getNormalTour(21).getPois().get(0).getContents().add(new Content("0", 3, "Missing", "", "en", "audio", "", "",
                "{\"filePath\":\"" + app.getString(R.string.environment_url) + "media/audio/missing.wav\",\"thumbnailUrl\":\"\"}"));
        page.findViewById(R.id.button_download).performClick();
        // Waiting for either outcome lets the test end even if the download finishes, and the
        // assert below then reports the recorded actions.
        AndroidHost.waitUntil(() -> actions.contains(PreloadTourService.BROADCAST_PRELOAD_FAILED)
                || actions.contains(PreloadTourService.BROADCAST_PRELOAD_FINISHED));

        assertTrue(actions.toString(), actions.contains(PreloadTourService.BROADCAST_PRELOAD_FAILED));
        assertFalse(new File(Utils.getMyToursFolder(app) + "21").exists());
    }
}
