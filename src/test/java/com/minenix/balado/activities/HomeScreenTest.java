/*
 * One Robolectric test checks that the launcher intent resolves to BaladoActivity and that the
 * compass and logo images have drawables. It also checks that each of four image buttons starts
 * its screen, and that the screen sets up without finishing. Buttons and screens are paired by
 * index in two parallel arrays.
 */
package com.minenix.balado.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    @Test
    public void showsCompassLogoAndFourButtonsThatOpenTheirScreens() {
        Context app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's activities, and the first match is taken as
        // the launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcherName = app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        assertEquals(BaladoActivity.class.getName(), launcherName);
        // The home screen is built from the launcher intent itself, with its class name filled in.
        BaladoActivity home = Robolectric.buildActivity(BaladoActivity.class, launcher.setClassName(app, launcherName)).setup().get();
        assertNotNull(((ImageView) home.findViewById(R.id.imgCompass)).getDrawable());
        assertNotNull(((ImageView) home.findViewById(R.id.balado_logo)).getDrawable());

        // buttons[i] opens screens[i], so adding a button means adding an entry at the same index
        // in both arrays.
        int[] buttons = {R.id.btn_catalog, R.id.btn_search, R.id.btn_mycircuits, R.id.btn_parameters};
        Class<?>[] screens = {CatalogActivity.class, SearchActivity.class, MyToursActivity.class, ParametersActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertNotNull(((ImageView) home.findViewById(buttons[i])).getDrawable());
            home.findViewById(buttons[i]).performClick();
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // The cast is unchecked, but it only holds because every entry of screens is an
            // Activity subclass.
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], opened).setup().get();
            // The simple name is the failure message, so a screen that finishes at once is named
            // in the report.
            assertFalse(screens[i].getSimpleName(), screen.isFinishing());
        }
    }
}
