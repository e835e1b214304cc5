/*
 * Robolectric tests for rating a tour. The TourWalk helpers walk tour 13's points of interest
 * until the last one's contents are finished, which opens RatingActivity. Its send button posts a
 * rating through a started service and toasts the answer, and its share button starts a chooser
 * carrying the tour's title and link. Without a network, both buttons toast instead. A tour id the
 * server does not know gives the error toast.
 */
package com.minenix.balado.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.RatingBar;

import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.minenix.balado.activities.TourWalk.click;
import static com.minenix.balado.activities.TourWalk.clickText;
import static com.minenix.balado.activities.TourWalk.contents;
import static com.minenix.balado.activities.TourWalk.finishContents;
import static com.minenix.balado.activities.TourWalk.lastScript;
import static com.minenix.balado.activities.TourWalk.mapAt;
import static com.minenix.balado.activities.TourWalk.started;
import static com.minenix.balado.AndroidHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    @Test
    public void finishingAPoisContentsMovesOnAndAfterTheLastOneTheTourIsRatedAndShared() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the device an ANDROID_ID that no earlier run used, so the first send gets the
        // success answer and the repeat gets the already-rated one.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "rating-test-" + System.nanoTime());
        MapActivity map = mapAt("13", 0);
        NavigationContentActivity first = contents(map);
        click(first.navNextButton);
        // Finishing the first stop's contents must move the map on to the next stop, with index 1.
        finishContents(map, first);
        assertEquals("javascript:showPoi(1)", lastScript(map));
        // Two next presses move past the remaining stops, so the contents finished next are the
        // last ones and lead to rating.
        click(map.nextButton);
        click(map.nextButton);
        finishContents(map, contents(map));

        Intent opened = started(map).intent;
        assertEquals(RatingActivity.class.getName(), opened.getComponent().getClassName());
        // The circuit id arrives as a string extra, "13".
        assertEquals("13", opened.getStringExtra("circuit_id"));
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, opened).setup().get();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4.5f);
        // The same rating is sent twice; the toasts must come in the order listed.
        for (int answer : new int[]{R.string.lbl_rating_success, R.string.lbl_rating_already_rated}) {
            clickText(rating, R.string.btn_send_rating);
            // The send completes only once the started services run, so the test runs them before
            // waiting for the toast.
            AndroidHost.runStartedServices();
            waitUntil(() -> rating.getString(answer).equals(ShadowToast.getTextOfLatestToast()));
        }
        clickText(rating, R.string.btn_share);
        // The started intent is a chooser; the share intent itself sits in its EXTRA_INTENT.
        Intent shared = started(rating).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Old Montreal on Foot : https://balado.example/circuits/13/old-montreal-on-foot", shared.getStringExtra(Intent.EXTRA_TEXT));

        // With no active network, both buttons must toast their own not-connected message at once,
        // with no service run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        clickText(rating, R.string.btn_send_rating);
        assertEquals(rating.getString(R.string.toast_not_connected_rating), ShadowToast.getTextOfLatestToast());
        clickText(rating, R.string.btn_share);
        assertEquals(rating.getString(R.string.toast_not_connected_share), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRatingTheServerRefusesIsToldAsAnError() {
        // Tour 999 is unknown to the server; title and slug are placeholders the refusal does not
        // depend on.
        Intent unknownTour = new Intent(RuntimeEnvironment.getApplication(), RatingActivity.class)
                .putExtra("circuit_id", "999").putExtra("title", "?").putExtra("slug", "?");
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, unknownTour).setup().get();
        clickText(rating, R.string.btn_send_rating);
        AndroidHost.runStartedServices();
        waitUntil(() -> rating.getString(R.string.lbl_rating_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
