/*
 * Robolectric tests of the settings screen (ParametersActivity) and how its choices reach other
 * screens. Picking French is checked four ways: the toast, the stored language, a catalog city
 * name shown in French, and the French compass image. Picking miles is checked by its toast, the
 * stored unit and the suffix on a tour page's distance. Each test builds its activities one after
 * another, so a setting written by one activity is read by the activities built after it. The
 * second test also checks that opening one collapsible section hides the other, and that the
 * credits text handles link taps.
 */
package com.minenix.balado.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;
import com.minenix.balado.utilities.AppPreferences;
import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    /**
     * Depth-first walk from view that appends the text of every TextView whose id equals id to
     * found, then returns that same list. This sees every match in the window, not only the first
     * one that findViewById would return.
     */
    private static List<String> texts(View view, int id, List<String> found) {
        if (view.getId() == id && view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        // A ViewGroup is both checked itself above and descended into, so matching TextViews
        // nested at any depth are collected.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
        return found;
    }

    @Test
    public void frenchMakesTheAppReadTheServerAndShowTheCompassInFrench() throws Exception {
        ParametersActivity settings = Robolectric.buildActivity(ParametersActivity.class).setup().get();
        TextView french = settings.findViewById(R.id.radio_fr);
        // The click must toast the radio's own label, and the language read back through
        // LanguageUtils must then be FR.
        french.performClick();
        assertEquals(french.getText().toString(), ShadowToast.getTextOfLatestToast());
        assertEquals(Language.FR, LanguageUtils.getCurrentLang(settings));

        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        // The catalog fills asynchronously, so the test waits until any city TextView in the whole
        // window shows the French form of the name. A new ArrayList on each check keeps matches
        // from earlier checks from piling up.
        AndroidHost.waitUntil(() -> texts(catalog.getWindow().getDecorView(), R.id.text_city, new ArrayList<>()).contains("Montréal (Québec), Canada"));

        BaladoActivity home = Robolectric.buildActivity(BaladoActivity.class).setup().get();
        // Unwraps the compass ImageView's drawable as a BitmapDrawable; any other drawable type
        // fails here with a ClassCastException.
        Bitmap compass = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.imgCompass)).getDrawable()).getBitmap();
        assertTrue(compass.sameAs(BitmapFactory.decodeStream(home.getAssets().open("compass/fr/compass.png"))));
    }

    @Test
    public void milesAreSavedAndUsedForDistancesAndEachSectionOpensAlone() {
        ParametersActivity settings = Robolectric.buildActivity(ParametersActivity.class).setup().get();
        settings.findViewById(R.id.radio_miles).performClick();
        assertEquals(((TextView) settings.findViewById(R.id.radio_miles)).getText().toString(), ShadowToast.getTextOfLatestToast());
        // Selecting miles must both toast its label and persist "miles" as the distance unit in
        // AppPreferences.
        assertEquals("miles", AppPreferences.getInstance().getDistanceUnit());

        // The tour page is built after the unit change, so its distance is formatted with the
        // saved unit. The text arrives asynchronously, hence the wait for any text before the "
        // miles" check, whose failure message shows the actual text.
        Intent page = new Intent(RuntimeEnvironment.getApplication(), TourDetailsActivity.class).putExtra("id", "12");
        TourDetailsActivity tour = Robolectric.buildActivity(TourDetailsActivity.class, page).setup().get();
        TextView distance = tour.findViewById(R.id.tv_distance);
        AndroidHost.waitUntil(() -> distance.getText().length() > 0);
        assertTrue(distance.getText().toString(), distance.getText().toString().endsWith(" miles"));

        // The settings activity built at the start is reused; its section views are fetched once
        // so their visibility can be read after each tap.
        View aboutUs = settings.findViewById(R.id.text_about_us_content);
        View credits = settings.findViewById(R.id.text_credits_content);
        settings.findViewById(R.id.text_about_us_title).performClick();
        assertEquals(View.VISIBLE, aboutUs.getVisibility());
        shadowOf(Looper.getMainLooper()).idle(); // taps are debounced
        settings.findViewById(R.id.text_credits_title).performClick();
        // Opening credits while about-us is open must collapse about-us, so only one section is
        // visible at a time.
        assertEquals(View.GONE, aboutUs.getVisibility());
        assertEquals(View.VISIBLE, credits.getVisibility());
        // LinkMovementMethod is what makes links inside the credits text respond to taps.
        assertTrue(((TextView) credits).getMovementMethod() instanceof LinkMovementMethod);
    }
}
