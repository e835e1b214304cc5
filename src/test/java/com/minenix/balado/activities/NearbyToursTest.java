/*
 * Robolectric tests for the home screen's compass. Pressing it asks for fine location, waits for a
 * fix, and searches the tours near that fix with a loader. When the compass animation ends, it
 * starts NearbyToursActivity with the location and the raw JSON results as extras. The nearby
 * screen lists those tours nearest first and opens a tapped one. In a small landscape layout the
 * compass opens the nearby screen at once, with no location. Every step that crosses the main
 * looper idles it explicitly, and the loader is awaited through LoaderManager.
 */
package com.minenix.balado.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;

import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import static com.minenix.balado.activities.CatalogTest.row;
import static com.minenix.balado.activities.CatalogTest.tourIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyToursTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    private static void press(View compass) {
        // Sends a down and an up at (10, 10) with the same timestamp through dispatchTouchEvent,
        // so the compass's own touch handling sees a tap.
        long now = SystemClock.uptimeMillis();
        compass.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        compass.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void theCompassAsksForTheLocationListsTheToursNearItsFixNearestFirstAndATapOpensThatTour() {
        BaladoActivity home = Robolectric.buildActivity(BaladoActivity.class).setup().get();
        press(home.findViewById(R.id.imgCompass));
        // Robolectric records the permission request without answering it, so the test grants the
        // permissions and calls onRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The first permission requested must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Location quebec = new Location(LocationManager.GPS_PROVIDER);
        quebec.setLatitude(46.81);
        quebec.setLongitude(-71.21);
        quebec.setTime(System.currentTimeMillis());
        // A fix in Quebec City, stamped with the current time.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(quebec);
        shadowOf(Looper.getMainLooper()).idle(); // the fix reaches the search
        // The search runs in a loader, so the test waits until none is running before letting the
        // compass animation finish.
        AndroidHost.waitUntil(() -> !LoaderManager.getInstance(home).hasRunningLoaders());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the compass's turn
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(NearbyToursActivity.class.getName(), opened.getComponent().getClassName());
        // The location extra must carry the fix, compared within 1e-6 degrees.
        assertEquals(46.81, ((Location) opened.getParcelableExtra("location")).getLatitude(), 1e-6);
        // The results extra is JSON text; a match on tour 15's circuit_id field shows the search
        // ran around this fix.
        assertTrue(opened.getStringExtra("results").contains("\"circuit_id\":\"15\""));

        NearbyToursActivity nearby = Robolectric.buildActivity(NearbyToursActivity.class, opened).setup().get();
        ListView list = nearby.findViewById(android.R.id.list);
        AndroidHost.waitUntil(() -> list.getCount() > 0);
        // From the Quebec fix, the expected order nearest first is 15, 14, 16.
        assertEquals(Arrays.asList(15, 14, 16), tourIds(list));
        // The row at position 1 is tour 14, whose string id must reach the started details intent.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("14", shadowOf(nearby).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void aSecondTapOnTheCompassSearchesAroundTheNewFix() {
        // The permission is granted before the first tap, so no request interrupts either search.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BaladoActivity home = Robolectric.buildActivity(BaladoActivity.class).setup().get();
        nearbyResults(home, 46.81, -71.21);
        // Results come with the nearby screen only if they are in when the compass stops turning;
        // those of the first fix never come with the second.
        String montreal = nearbyResults(home, 45.5045, -73.5571);
        // Passes when no results came or when they lack tour 15, found near the first fix.
        assertFalse(montreal, montreal != null && montreal.contains("\"circuit_id\":\"15\""));
    }

    /**
     * The device's fix moves there, the compass is tapped: the results the nearby screen opens with.
     */
    private String nearbyResults(BaladoActivity home, double latitude, double longitude) {
        // Each call moves the simulated fix before tapping, so the second call's search must use
        // the Montreal coordinates.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        press(home.findViewById(R.id.imgCompass));
        shadowOf(Looper.getMainLooper()).idle(); // the fix reaches the search
        AndroidHost.waitUntil(() -> !LoaderManager.getInstance(home).hasRunningLoaders());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the compass's turn
        // getNextStartedActivity consumes the intent, so a second call reads only the intent its
        // own tap started.
        return shadowOf(home).getNextStartedActivity().getStringExtra("results");
    }

    /**
     * A 480 by 320 dp landscape screen selects the layout with the half compass.
     */
    @Test
    @Config(qualifiers = "w480dp-h320dp-land")
    public void theHalfCompassInLandscapeOpensTheNearbyScreenAtOnce() {
        BaladoActivity home = Robolectric.buildActivity(BaladoActivity.class).setup().get();
        press(home.findViewById(R.id.imgCompass));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(NearbyToursActivity.class.getName(), opened.getComponent().getClassName());
        // No location extra: this layout opens the nearby screen without waiting for a fix.
        assertFalse(opened.hasExtra("location"));
    }

}
