/*
 * Robolectric tests of the tour details screen, driven by tour ids. They check the fields and
 * description link shown for tour 14, the intents started by its map, sub-tours and organisation
 * buttons, the language label for tour 23, and the dialogs for an unknown tour or no network. The
 * open helper builds the activity with a String "id" extra and waits for either the map button or
 * a dialog, so one wait covers both a loaded page and an error. Intents taken from a shadow
 * activity are fed into the next activity built, following the path a user takes through the
 * screens.
 */
package com.minenix.balado.activities;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;
import com.minenix.balado.models.Tour;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TourDetailsActivityTest {

    /**
     * Robolectric's application, used to build intents, read string resources and reach system
     * services such as ConnectivityManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    /**
     * The wait ends on whichever comes first: the map button shown, meaning the tour loaded, or
     * any dialog present, meaning an error. Callers therefore check which one they got.
     */
    private TourDetailsActivity open(String id) {
        TourDetailsActivity page = Robolectric.buildActivity(TourDetailsActivity.class,
                new Intent(app, TourDetailsActivity.class).putExtra("id", id)).setup().get();
        AndroidHost.waitUntil(() -> page.findViewById(R.id.button_map).isShown() || ShadowDialog.getLatestDialog() != null);
        return page;
    }

    /**
     * Reads a TextView's text by id; an id that is not a TextView throws a ClassCastException.
     */
    private static String text(TourDetailsActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTourAndOpensItsMapAndItsSubTours() {
        TourDetailsActivity page = open("14");
        // Expected values for tour 14 cover its name, city, distance in km, POI count, size in mb
        // and organisation. Its language label equals the French string alone.
        assertEquals("Québec, ville fortifiée", text(page, R.id.name));
        assertEquals("Québec", text(page, R.id.city));
        assertEquals("0.8 km", text(page, R.id.tv_distance));
        assertEquals("3", text(page, R.id.tv_noOfPOI));
        assertEquals("0.02 mb", text(page, R.id.tv_size));
        assertEquals("Balades Patrimoine Québec", text(page, R.id.tv_org_name));
        assertEquals(app.getString(R.string.lang_fr), text(page, R.id.button_languages));
        assertNotNull(((ImageView) page.findViewById(R.id.img_transport)).getDrawable());
        // The description is a Spanned. getSpans over offsets 0 to 1000 collects its URLSpans, and
        // the first one must point at circuit 15's page.
        URLSpan[] links = ((Spanned) ((TextView) page.findViewById(R.id.desc)).getText()).getSpans(0, 1000, URLSpan.class);
        assertEquals("https://localhost:8765/circuits/15/les-remparts-de-quebec", links[0].getURL());
        // The tour image loads separately from the text, so it gets its own wait.
        AndroidHost.waitUntil(() -> ((ImageView) page.findViewById(R.id.img)).getDrawable() != null);

        page.findViewById(R.id.button_map).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call after the
        // sub-tours click reads only that click's intent.
        Intent map = shadowOf(page).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map receives the tour id as an int extra "tourId", while the page itself was opened
        // with a String "id".
        assertEquals(14, map.getIntExtra("tourId", -1));

        page.findViewById(R.id.button_sub_tours).performClick();
        Intent subTours = shadowOf(page).getNextStartedActivity();
        assertEquals("Québec, ville fortifiée", subTours.getStringExtra("title"));
        // The sub-tours intent is replayed into SearchResultsActivity. Its list fills
        // asynchronously, and the wait requires exactly 2 results, with tour 15 first.
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, subTours).setup().get();
        ListView list = results.findViewById(android.R.id.list);
        AndroidHost.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(15, ((Tour) list.getAdapter().getItem(0)).getId());
    }

    @Test
    public void namesEachLanguageOfTheTourGermanIncluded() {
        // Tour 23's language names are joined with " | ", German before English.
        assertEquals("German | English", text(open("23"), R.id.button_languages));
    }

    @Test
    public void opensItsOrganisationsToursFromTheCatalogue() {
        // The intent for the organisation's tours appears only later, so the test peeks until one
        // exists without removing it, then takes it. Its extras must carry org id "2" and 4
        // parcelled tours, all from organisation 2.
        TourDetailsActivity page = open("20");
        page.findViewById(R.id.button_org_tours).performClick();
        AndroidHost.waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals("2", intent.getStringExtra("org_id"));
        ArrayList<Tour> tours = intent.getParcelableArrayListExtra("tours_list");
        assertEquals(4, tours.size());
        for (Tour tour : tours) {
            assertEquals(2, tour.getOrgId());
        }

        // The catalog is built from that same intent, so its title and rows come from the extras
        // "org_name" and "tours_list". That is why the row count is checked at once, without a
        // wait.
        OrganizationCatalogActivity catalog = Robolectric.buildActivity(OrganizationCatalogActivity.class, intent).setup().get();
        assertEquals(intent.getStringExtra("org_name"), ((TextView) catalog.findViewById(R.id.tv_org_name)).getText().toString());
        ListView list = catalog.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        // Tapping row 1 must open the details of tours.get(1), with its id passed as a String "id"
        // extra.
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(catalog).getNextStartedActivity();
        assertEquals(TourDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(String.valueOf(tours.get(1).getId()), opened.getStringExtra("id"));

        // Offline, the screen is turned while it tells so.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // recreate destroys the activity and builds it again; the dialog read afterwards is the
        // latest one shown, so the rebuilt instance must be showing the offline message.
        ActivityController<OrganizationCatalogActivity> offline = Robolectric.buildActivity(OrganizationCatalogActivity.class, intent).setup();
        offline.recreate();
        assertEquals(app.getString(R.string.dia_offline),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void offlineOrAnUnknownTourShowsAMessage() {
        // Tour 999 is not served, so open's wait ends on the dialog, which must carry the
        // unavailable-tour message.
        TourDetailsActivity page = open("999");
        assertEquals(app.getString(R.string.dia_tour_unavailable),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        // Clearing the active network before opening tour 12, a tour the server has, isolates the
        // offline branch, so the message must now be the offline one.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        page = open("12");
        assertEquals(app.getString(R.string.dia_offline),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }
}
