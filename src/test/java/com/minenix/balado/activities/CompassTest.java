package com.minenix.balado.activities;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    @Before
    public void setUp() {
        AndroidHost.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void press(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void compassGetsAFixSearchesNearbyAndOpensTheNearbyScreenWithTheResults() {
        BaladoActivity home = Robolectric.buildActivity(BaladoActivity.class).setup().get();
        press(home.findViewById(R.id.imgCompass));

        Location montreal = new Location(LocationManager.GPS_PROVIDER);
        montreal.setLatitude(45.5017);
        montreal.setLongitude(-73.5673);
        montreal.setTime(System.currentTimeMillis());
        shadowOf(home.getSystemService(LocationManager.class)).simulateLocation(montreal);
        AndroidHost.waitUntil(() -> !LoaderManager.getInstance(home).hasRunningLoaders());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));

        Intent nearby = shadowOf(home).getNextStartedActivity();
        assertEquals(NearbyToursActivity.class.getName(), nearby.getComponent().getClassName());
        assertEquals(45.5017, ((Location) nearby.getParcelableExtra("location")).getLatitude(), 1e-6);
        assertTrue(nearby.getStringExtra("results").contains("\"circuit_id\":\"12\""));
    }

    @Test
    @Config(qualifiers = "w480dp-h320dp-land")
    public void halfCompassInLandscapeOpensTheNearbyScreenAtOnce() {
        BaladoActivity home = Robolectric.buildActivity(BaladoActivity.class).setup().get();
        press(home.findViewById(R.id.imgCompass));
        Intent nearby = shadowOf(home).getNextStartedActivity();
        assertEquals(NearbyToursActivity.class.getName(), nearby.getComponent().getClassName());
        assertFalse(nearby.hasExtra("location"));
    }
}
