/*
 * Robolectric tests of the catalog screen. One test opens the catalog from the home screen's
 * catalog button and waits for the featured tab to fill. It then checks the tour order in three
 * pager tabs, the fields of single rows, and which screens a row tap and the search menu item
 * start. The other test removes the active network and checks that pressing OK on the offline
 * dialog finishes the screen. The package-private static helpers at the bottom read tabs, rows,
 * texts and the shown dialog.
 */
package com.minenix.balado.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.afollestad.materialdialogs.DialogAction;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @Before
    public void setUp() {
        // Runs before every test, so each test starts only after AndroidHost.start() has returned.
        AndroidHost.start();
    }

    @Test
    public void tabsShowTheServersToursEachInItsOrderAndATapOpensTheTour() {
        BaladoActivity home = Robolectric.buildActivity(BaladoActivity.class).setup().get();
        home.findViewById(R.id.btn_catalog).performClick();
        // The catalog is built from the intent the home button actually started, not from a fresh
        // one. This also checks that the button's intent is enough to set the screen up.
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Positions 0, 1 and 2 of the pager are read as the featured, recent and rated tabs.
        ListView featured = tab(catalog, 0), recents = tab(catalog, 1), rated = tab(catalog, 2);
        // The lists fill asynchronously, so the test polls the featured list. The other two tabs
        // are read straight after, on the assumption that they are loaded by then too.
        AndroidHost.waitUntil(() -> featured.getCount() > 0);

        // Featured holds four tours. Recents and rated hold the same seven ids (12, 13, 14, 20,
        // 21, 22, 23), each in its own order.
        assertEquals(Arrays.asList(12, 13, 14, 20), tourIds(featured));
        assertEquals(Arrays.asList(22, 20, 21, 13, 12, 23, 14), tourIds(recents));
        assertEquals(Arrays.asList(22, 12, 13, 20, 14, 21, 23), tourIds(rated));

        // Waiting for the first recent row's thumbnail checks that images load, not only the text
        // fields.
        ImageView thumbnail = recents.getChildAt(0).findViewById(R.id.image_thumb);
        AndroidHost.waitUntil(() -> thumbnail.getDrawable() != null);
        // Position 1 of the rated list is tour 12 (order 22, 12, …), which is why the tap below
        // expects the extra "12".
        View row = row(rated, 1);
        assertEquals("Le Vieux-Montréal à pied", text(row, R.id.text_name));
        assertEquals("Montreal (Quebec), Canada", text(row, R.id.text_city));
        assertEquals("French | English", text(row, R.id.text_language));
        // A delta of 0 means the rating must be exactly 4.5.
        assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.rating_bar)).getRating(), 0f);
        assertEquals(View.GONE, row.findViewById(R.id.image_premium).getVisibility());
        // Position 4 of the rated list is tour 14 (22, 12, 13, 20, 14), the row expected to show
        // both the premium and network icons.
        View premium = row(rated, 4);
        assertEquals(View.VISIBLE, premium.findViewById(R.id.image_premium).getVisibility());
        assertEquals(View.VISIBLE, premium.findViewById(R.id.image_network).getVisibility());

        // The position and id are both 1. The started intent carries the tour id as the string
        // extra "id".
        rated.performItemClick(row, 1, 1);
        Intent opened = shadowOf(catalog).getNextStartedActivity();
        assertEquals(TourDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("12", opened.getStringExtra("id"));

        // The menu item is handed straight to onOptionsItemSelected, so no inflated menu is
        // needed.
        catalog.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        assertEquals(SearchActivity.class.getName(),
                shadowOf(catalog).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineTheDialogClosesTheScreen() {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the connectivity service report no connection when the
        // catalog is created.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class).setup().get();
        // pressOk returns the title after clicking OK, so one line checks both the dialog's title
        // and, on the next line, that OK finished the activity.
        assertEquals(app.getString(R.string.hdr_offline), pressOk());
        assertTrue(catalog.isFinishing());
    }

    /**
     * Presses the shown dialog's button and returns the dialog's title.
     */
    static String pressOk() {
        // Idling first runs any posted work that shows the dialog, so getLatestDialog sees it.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Idling after the click lets the dismissal and whatever the button triggers run before
        // the title is read from the same dialog object.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getTitleView().getText().toString();
    }

    static ListView tab(androidx.fragment.app.FragmentActivity activity, int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its page
        // fragments. A missing page makes the cast or getListView fail with an exception.
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)).getListView();
    }

    static List<Integer> tourIds(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Every item is cast to Tour; an adapter holding anything else fails here with
            // ClassCastException.
            ids.add(((Tour) list.getItemAtPosition(i)).getId());
        }
        return ids;
    }

    static View row(ListView list, int position) {
        // Passing null leaves the adapter no view to recycle, so the row is built for that
        // position whether or not it is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        // Fails with an exception if the id is missing from the row or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
