/*
 * Checks what launching the home screen does to downloaded tours. Tours whose stored date is older
 * than the server's are marked for update, and a download left unfinished is removed along with
 * its row and folders. The test downloads tours 12 and 16, backdates 12 in the database and fakes
 * a half download of 13. It then builds BaladoActivity and runs the started services twice,
 * waiting after each run. My tours must then list two rows, with the update label showing on the
 * first and hidden on the second.
 */
package com.minenix.balado.services;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;
import com.minenix.balado.activities.BaladoActivity;
import com.minenix.balado.activities.MyToursActivity;
import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.utilities.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HomeLaunchServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens a new BaladoDatabaseManager on each call and closes it after reading, so every check
     * sees rows the services wrote in the meantime.
     */
    private List<String> markedForUpdate() {
        BaladoDatabaseManager db = new BaladoDatabaseManager(app);
        List<String> ids = db.getAllUpdateAvailable();
        db.close();
        return ids;
    }

    @Test
    public void homeLaunchMarksTheToursTheServerHasNewerAndRemovesHalfDownloads() throws Exception {
        AndroidHost.start();
        AndroidHost.downloadTour(12);
        AndroidHost.downloadTour(16);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("balado.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Backdating tour 12 makes the server's copy newer than the stored one; tour 16 keeps
            // its date and must stay unmarked.
            db.execSQL("UPDATE tours SET date = ? WHERE id = ?", new Object[]{"2020-01-01 00:00:00", "12"});
        }
        // What a download stopped with the app leaves: its row, its thumbnail alone, and its "_dl" folder.
        BaladoDatabaseManager manager = new BaladoDatabaseManager(app);
        // Row for tour 13 with an empty JSON array as its data, to sit alongside the two folders
        // made below.
        manager.toursAddRow("13", "[]");
        manager.close();
        String folder = Utils.getMyToursFolder(app);
        // mkdirs returns false for a folder that already exists, so this assert also fails on
        // leftovers.
        assertTrue(new File(folder + "13_dl").mkdirs() && new File(folder + "13").mkdirs());
        assertTrue(new File(folder + "13/thumb_old_montreal.png").createNewFile());

        Robolectric.buildActivity(BaladoActivity.class).setup();
        AndroidHost.runStartedServices();
        // After the first run, only tour 12 may be marked and the "13_dl" folder must be gone. The
        // plain "13" folder is awaited only after a second run of started services.
        AndroidHost.waitUntil(() -> markedForUpdate().equals(List.of("12")) && !new File(folder + "13_dl").exists());
        AndroidHost.runStartedServices();
        AndroidHost.waitUntil(() -> !new File(folder + "13").exists());
        manager = new BaladoDatabaseManager(app);
        // An empty array from getTourRowAsArray means tour 13's row was deleted.
        assertEquals(0, manager.getTourRowAsArray(13).size());
        manager.close();

        MyToursActivity myTours = Robolectric.buildActivity(MyToursActivity.class).setup().get();
        ListView list = myTours.findViewById(android.R.id.list);
        // Rows are checked once the list has laid out two children: the first shows the update
        // label and the second does not.
        AndroidHost.waitUntil(() -> list.getChildCount() == 2);
        assertTrue(list.getChildAt(0).findViewById(R.id.text_update_available).isShown());
        assertFalse(list.getChildAt(1).findViewById(R.id.text_update_available).isShown());
    }
}
