/*
 * Robolectric tests for the screen that a tour's deep link opens. A view intent on the app's
 * circuits URI must resolve to MyTourDetailsActivity. For a downloaded tour, the screen shows its
 * name, city, stop count and distance, and its consult button hands the tour id to
 * OfflineMapActivity. When the id names no stored tour, the screen toasts and finishes. Each test
 * calls AndroidHost.start() first.
 */
package com.minenix.balado.activities;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyTourDetailsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    /**
     * Appends the id to the circuits URI, so "12" gives a link ending in circuits/12; one intent
     * serves both for resolution and for launching.
     */
    private static Intent link(String id) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.minenix.balado://circuits/" + id));
    }

    @Test
    public void theLinkOpensTheStoredTourWhichOpensItsOfflineMap() {
        AndroidHost.downloadTour(12);
        Intent link = link("12");
        // Checks the manifest routing: the link has no component set, so the package manager must
        // choose the details activity from its intent filter alone.
        assertEquals(MyTourDetailsActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        // setup() runs create, start and resume, so the views are bound before they are read.
        MyTourDetailsActivity page = Robolectric.buildActivity(MyTourDetailsActivity.class, link).setup().get();
        assertEquals("Le Vieux-Montréal à pied", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals("Montréal", ((TextView) page.findViewById(R.id.city)).getText().toString());
        assertEquals("4", ((TextView) page.findViewById(R.id.tv_noOfPOI)).getText().toString());
        String english = ((TextView) page.findViewById(R.id.tv_distance)).getText().toString();
        // The distance must be digits, a point, one digit and " km"; the English text is kept for
        // the French comparison below.
        assertTrue(english, english.matches("\\d+\\.\\d km"));
        page.findViewById(R.id.button_consult).performClick();
        Intent map = shadowOf(page).getNextStartedActivity();
        assertEquals(OfflineMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(12, map.getIntExtra("tourId", -1));

        // With the app locale switched to French, a second activity must show the same distance
        // with a comma, so "3.4 km" becomes "3,4 km".
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("fr"));
        MyTourDetailsActivity french = Robolectric.buildActivity(MyTourDetailsActivity.class, link).setup().get();
        assertEquals(english.replace('.', ','), ((TextView) french.findViewById(R.id.tv_distance)).getText().toString());
    }

    @Test
    public void aTourThatIsNotDownloadedIsToldAndCloses() {
        // Covers an id that is not a number and a numeric id that was never downloaded; both must
        // give the same toast.
        for (String id : new String[]{"not_found", "14"}) {
            // Android starts no activity that finished in onCreate.
            MyTourDetailsActivity page = Robolectric.buildActivity(MyTourDetailsActivity.class, link(id)).create().get();
            assertEquals(app.getString(R.string.dia_tour_not_preloaded), ShadowToast.getTextOfLatestToast());
            assertTrue(id, page.isFinishing());
            // Clears the recorded toast so the next id's check cannot pass on this one's toast.
            ShadowToast.reset();
        }
    }
}
