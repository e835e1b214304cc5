/*
 * Robolectric tests for the list of downloaded tours: its rows, its blank state, and the delete,
 * update and cancel actions offered on a long press. setUp registers one local receiver that
 * records every preload-finished or preload-cancelled broadcast into ended, so a test can wait for
 * a PreloadTourService run to end. Helpers find the list, its first row once laid out, and the
 * blank-state container. stored() checks both the database and the tour's folder. Tests download
 * tours through AndroidHost or a TourDetailsActivity, then check the list after each step.
 */
package com.minenix.balado.activities;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;
import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.models.PreloadedTourFull;
import com.minenix.balado.services.preload.PreloadTourService;
import com.minenix.balado.utilities.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyToursActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action names of the preload broadcasts received since setUp or the last clear(), in arrival
     * order, with repeats kept.
     */
    private final List<String> ended = new ArrayList<>();

    @Before
    public void setUp() {
        AndroidHost.start();
        // External storage is reported as mounted before any activity is built in a test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both end actions share one filter so a single receiver sees a run end either way.
        IntentFilter filter = new IntentFilter(PreloadTourService.BROADCAST_PRELOAD_FINISHED);
        filter.addAction(PreloadTourService.BROADCAST_PRELOAD_CANCELLED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ended.add(intent.getAction());
            }
        }, filter);
    }

    private static ListView list(MyToursActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static View row(MyToursActivity activity) {
        // Waits until the list is on screen and has at least one child view, then returns the
        // child at index 0.
        AndroidHost.waitUntil(() -> list(activity).isShown() && list(activity).getChildCount() > 0);
        return list(activity).getChildAt(0);
    }

    private static boolean blank(MyToursActivity activity) {
        return activity.findViewById(R.id.layout_no_tours_blank_state_container).isShown();
    }

    /**
     * Long-presses the first row and returns the actions offered; chooses the one named, if any.
     */
    private static List<String> longPress(MyToursActivity activity, int choice) {
        // The long-click listener is called directly with position 0 and id 0, so the first row's
        // handler runs without a touch sequence.
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, row(activity), 0, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = dialog.getRecyclerView();
        MaterialSimpleListAdapter adapter = (MaterialSimpleListAdapter) items.getAdapter();
        List<String> offered = new ArrayList<>();
        // Labels are read from the adapter, not from item views, so every offered action is listed
        // even if its row is not laid out.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            offered.add(adapter.getItem(i).getContent().toString());
        }
        // A negative choice only reads the offered actions and leaves the dialog open.
        if (choice >= 0) {
            // The dialog's RecyclerView may not have bound the chosen row yet, so this waits for
            // its view holder before clicking it.
            AndroidHost.waitUntil(() -> items.findViewHolderForAdapterPosition(choice) != null);
            items.findViewHolderForAdapterPosition(choice).itemView.performClick();
        }
        return offered;
    }

    private String label(int id) {
        return app.getString(id);
    }

    private boolean stored(int tourId) {
        // True if the database holds any row for the tour or its folder exists; the path is the
        // my-tours folder string with the id appended, for example folder + "12". The manager
        // opened here is closed before returning.
        BaladoDatabaseManager db = new BaladoDatabaseManager(app);
        boolean stored = db.getTourRowAsArray(tourId).size() > 0;
        db.close();
        return stored || new File(Utils.getMyToursFolder(app) + tourId).exists();
    }

    @Test
    public void listsTheDownloadedToursAndOpensOne() {
        // An activity built before any download must reach the blank state.
        MyToursActivity empty = Robolectric.buildActivity(MyToursActivity.class).setup().get();
        AndroidHost.waitUntil(() -> blank(empty));

        AndroidHost.downloadTour(12);
        MyToursActivity activity = Robolectric.buildActivity(MyToursActivity.class).setup().get();
        View row = row(activity);
        assertEquals("Le Vieux-Montréal à pied", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertEquals("Montréal", ((TextView) row.findViewById(R.id.text_city)).getText().toString());
        assertEquals(label(R.string.lang_fr) + " | " + label(R.string.lang_en), ((TextView) row.findViewById(R.id.text_language)).getText().toString());
        // The size label of the tour AndroidHost downloads, with two decimals and the "mb" unit.
        assertEquals("0.02 mb", ((TextView) row.findViewById(R.id.text_size)).getText().toString());
        // The thumbnail loads after the row is bound, so the test waits for a drawable.
        AndroidHost.waitUntil(() -> ((ImageView) row.findViewById(R.id.image_thumb)).getDrawable() != null);

        // A tap on position 0 must open the details screen with the tour id as an int extra.
        shadowOf(list(activity)).performItemClick(0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyTourDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(12, opened.getIntExtra("tourId", -1));
    }

    @Test
    public void aRowShownAgainShowsItsTourAsItIsNow() {
        AndroidHost.downloadTour(12);
        MyToursActivity activity = Robolectric.buildActivity(MyToursActivity.class).setup().get();
        ListView list = list(activity);
        View row = row(activity);
        ImageView thumbnail = row.findViewById(R.id.image_thumb);
        AndroidHost.waitUntil(() -> thumbnail.getDrawable() != null);
        // The adapter returns the live PreloadedTourFull, so changing its fields and rebinding
        // shows what a row makes of the tour's current state.
        PreloadedTourFull tour = (PreloadedTourFull) list.getAdapter().getItem(0);

        // Its thumbnail gone, the row shows none.
        assertTrue(new File(tour.getLocalThumbPath()).delete());
        // Passing the old row as convertView rebinds the recycled view; the thumbnail left from
        // the earlier bind must be cleared, not kept.
        list.getAdapter().getView(0, row, list);
        assertNull(thumbnail.getDrawable());

        // Updating: progress unknown, then known.
        tour.setUpdating(true);
        tour.setUpdateProgress(-1);
        // A bind with progress -1 comes first, so the next bind with 40 checks that a row set for
        // unknown progress becomes a determinate bar again.
        list.getAdapter().getView(0, row, list);
        tour.setUpdateProgress(40);
        list.getAdapter().getView(0, row, list);
        ProgressBar progress = row.findViewById(R.id.updateProgress);
        assertFalse(progress.isIndeterminate());
        assertEquals(40, progress.getProgress());
    }

    @Test
    public void aMarkedTourUpdatesWithItsProgressShownAfterComingBackThenDeletes() {
        AndroidHost.downloadTour(12);
        BaladoDatabaseManager db = new BaladoDatabaseManager(app);
        // Sets tour 12's update-available field to "1" directly in the database, so the list shows
        // the update label without contacting the server.
        db.updateAvailableUpdateField("12", "1");
        db.close();
        ActivityController<MyToursActivity> controller = Robolectric.buildActivity(MyToursActivity.class).setup();
        MyToursActivity activity = controller.get();
        assertTrue(row(activity).findViewById(R.id.text_update_available).isShown());
        // To the tour's page and back.
        shadowOf(list(activity)).performItemClick(0);
        // Takes the list through pause, stop, restart and resume, as when leaving for the tour's
        // page and coming back; the update must still show its progress afterwards.
        controller.pause().stop().restart().start().resume();

        // A one-element array lets the anonymous receiver write the flag; the |= keeps it true
        // once any progress broadcast saw a visible bar.
        boolean[] progressShown = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Binds a fresh row, with a null convertView, on each progress broadcast, so the
                // check reads what the adapter shows at that moment.
                View row = list(activity).getAdapter().getView(0, null, list(activity));
                progressShown[0] |= row.findViewById(R.id.updateProgress).getVisibility() == View.VISIBLE;
            }
        }, new IntentFilter(PreloadTourService.BROADCAST_PRELOAD_PROGRESS));
        // Drops earlier broadcasts so the wait below ends only on this update's finish.
        ended.clear();
        // A tour marked for update offers delete then update; index 1 chooses update.
        assertEquals(List.of(label(R.string.lbl_my_circuits_delete), label(R.string.lbl_my_circuits_update)), longPress(activity, 1));
        AndroidHost.waitUntil(() -> ended.contains(PreloadTourService.BROADCAST_PRELOAD_FINISHED));
        assertTrue(progressShown[0]);
        // The size label showing again means the row has left its updating state.
        AndroidHost.waitUntil(() -> row(activity).findViewById(R.id.text_size).isShown());

        // Once updated, the tour offers only delete, which index 0 chooses.
        assertEquals(List.of(label(R.string.lbl_my_circuits_delete)), longPress(activity, 0));
        // The delete completes only once the started services run; the list must then fall back to
        // blank, with no database row and no folder left for tour 12.
        AndroidHost.runStartedServices();
        AndroidHost.waitUntil(() -> blank(activity));
        assertFalse(stored(12));
    }

    @Test
    public void cancelStopsAFirstDownloadAndLeavesNothing() {
        // Tour 16 is not downloaded; its details page is built from the string id extra.
        TourDetailsActivity page = Robolectric.buildActivity(TourDetailsActivity.class,
                new Intent(app, TourDetailsActivity.class).putExtra("id", "16")).setup().get();
        AndroidHost.waitUntil(() -> page.findViewById(R.id.button_download).isShown());
        // Without a network the download waits, and shows in the list as running.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored once the download is cancelled.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.findViewById(R.id.button_download).performClick();
        // stored(16) turns true while the network is still off, so the waiting download already
        // has a database row or a folder.
        AndroidHost.waitUntil(() -> stored(16));

        MyToursActivity activity = Robolectric.buildActivity(MyToursActivity.class).setup().get();
        assertTrue(row(activity).findViewById(R.id.updateProgress).isShown());
        // A first download still running offers only cancel, chosen at index 0.
        assertEquals(List.of(label(R.string.lbl_my_circuits_cancel)), longPress(activity, 0));
        // The network comes back after the cancel, and the run must then report a cancellation.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        AndroidHost.waitUntil(() -> ended.contains(PreloadTourService.BROADCAST_PRELOAD_CANCELLED));
        AndroidHost.waitUntil(() -> blank(activity));
        // A cancelled first download must leave neither a database row nor a folder.
        assertFalse(stored(16));
    }
}
