/*
 * Robolectric tests for the search screen's three tabs: keywords, places and the world map.
 * openSearch reaches it through the home screen's search button and builds SearchActivity from the
 * intent that button started. A search starts SearchResultsActivity, which results() builds the
 * same way. The tests read ordered tour ids from its tabs or lists through the CatalogTest helpers
 * and confirm dialogs with pressOk. The places tab drives chained country, state and city spinners
 * and a search around the device's fix. The map tab loads a local page, gets a script call, and
 * takes calls back through a JavaScript interface.
 */
package com.minenix.balado.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;
import com.minenix.balado.fragments.SearchTabMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.minenix.balado.activities.CatalogTest.pressOk;
import static com.minenix.balado.activities.CatalogTest.row;
import static com.minenix.balado.activities.CatalogTest.tab;
import static com.minenix.balado.activities.CatalogTest.text;
import static com.minenix.balado.activities.CatalogTest.tourIds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    private SearchActivity openSearch() {
        // The search activity is built from the intent home started, so it gets whatever extras
        // home sends; the idle afterwards lets its pager fragments attach.
        BaladoActivity home = Robolectric.buildActivity(BaladoActivity.class).setup().get();
        home.findViewById(R.id.btn_search).performClick();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    private static View tabView(SearchActivity search, int position) {
        // Finds a pager page by the tag FragmentPagerAdapter gives it, "android:switcher:<pager
        // id>:<position>"; position 0 is keywords, 1 places and 2 the map.
        return ((Fragment) search.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position)).requireView();
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each item's label is its toString(), which holds for plain string adapters.
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** Chooses a spinner's item as a user would and lets the screen follow. */
    private static void choose(Spinner spinner, String item) {
        // The item must be present; selecting by index lets the spinner's selection listener run
        // once the looper idles.
        spinner.setSelection(items(spinner).indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SearchResultsActivity results(SearchActivity search) {
        // Waits until the search has started an activity, then builds the results screen from that
        // same intent.
        AndroidHost.waitUntil(() -> shadowOf(search).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(SearchResultsActivity.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theTabStripActivatesTheShownTabAndDeactivatesTheOneLeft() {
        SearchActivity search = openSearch();
        // Lets 200 ms of delayed work run, so the keyboard shown for the keywords field is up
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());

        // The strip's children are the tab views; child 1 is the places tab, and moving to it must
        // hide the keyboard.
        ViewGroup strip = (ViewGroup) ((ViewGroup) search.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(app.getString(R.string.tab_places), ((TextView) strip.getChildAt(1)).getText().toString());
        strip.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void keywordsSearchListsTheMatchingToursInTheirLanguage() {
        // An offline search screen's dialog closes it; the search dialogs after it must not.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline check.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SearchActivity offline = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // pressOk confirms the dialog shown and returns its title, which here must be the offline
        // header; confirming it finishes the screen.
        assertEquals(app.getString(R.string.hdr_offline), pressOk());
        assertTrue(offline.isFinishing());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        SearchActivity search = openSearch();
        View keywords = tabView(search, 0);
        Spinner languages = keywords.findViewById(R.id.spinner_languages);
        AndroidHost.waitUntil(() -> languages.getCount() > 0);
        assertEquals(Arrays.asList("All", "French", "English", "Spanish", "German"), items(languages));

        // A search with no keywords must show the nothing-selected dialog, whose confirmation
        // leaves the search open.
        keywords.findViewById(R.id.button_search_keywords).performClick();
        assertEquals(app.getString(R.string.hdr_nothing_selected), pressOk());
        assertFalse(search.isFinishing());

        EditText field = keywords.findViewById(R.id.edit_text_keywords);
        field.setText("histoire");
        keywords.findViewById(R.id.button_search_keywords).performClick();
        // The no-results dialog is a fragment found by its tag, so the test waits for it before
        // confirming.
        AndroidHost.waitUntil(() -> search.getSupportFragmentManager().findFragmentByTag("showNoResultsDialog") != null);
        assertEquals(app.getString(R.string.hdr_search_no_results), pressOk());

        choose(languages, "English");
        field.setText("the");
        // The editor action submits the search as the button does.
        field.onEditorAction(0);
        SearchResultsActivity results = results(search);
        // The first results tab lists 21 then 13; the tab at index 1 lists 13 then 21.
        assertEquals(Arrays.asList(21, 13), tourIds(tab(results, 0)));
        ListView rated = tab(results, 1);
        assertEquals(Arrays.asList(13, 21), tourIds(rated));

        // Position 1 in that tab is tour 21.
        rated.performItemClick(row(rated, 1), 1, 1);
        assertEquals("21", shadowOf(results).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void aSecondKeywordsSearchLeavesTheButtonShownOnceItsResultsCome() throws Exception {
        SearchActivity search = openSearch();
        View keywords = tabView(search, 0);
        AndroidHost.waitUntil(() -> ((Spinner) keywords.findViewById(R.id.spinner_languages)).getCount() > 0);
        ((EditText) keywords.findViewById(R.id.edit_text_keywords)).setText("the");
        keywords.findViewById(R.id.button_search_keywords).performClick();
        // Two clicks in a row start two searches before either answers.
        keywords.findViewById(R.id.button_search_keywords).performClick();
        results(search);
        // Past the first search's progress delay.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the results have come and all queued work has run, the search button must be
        // visible, not left hidden by the first search.
        assertEquals(View.VISIBLE, keywords.findViewById(R.id.button_search_keywords).getVisibility());
    }

    @Test
    public void placesSpinnersFollowEachOtherAndASearchListsThePlacesTours() {
        SearchActivity search = openSearch();
        View places = tabView(search, 1);
        Spinner countries = places.findViewById(R.id.countries), states = places.findViewById(R.id.states),
                cities = places.findViewById(R.id.cities);
        AndroidHost.waitUntil(() -> countries.getCount() > 0
                && ((Spinner) places.findViewById(R.id.languages)).getCount() > 0);
        // Each spinner's first item is a prompt string, followed by the choices.
        assertEquals(Arrays.asList(app.getString(R.string.spinner_countries), "Canada", "France"), items(countries));

        places.findViewById(R.id.btn_search_place).performClick();
        assertEquals(app.getString(R.string.hdr_nothing_selected), pressOk());

        choose(countries, "France");
        // France has no states, so the states spinner is hidden and its cities fill directly.
        assertEquals(View.GONE, states.getVisibility());
        assertEquals(Arrays.asList(app.getString(R.string.spinner_cities), "Lyon", "Paris"), items(cities));
        // Canada has states, so cities are hidden until a state is chosen.
        choose(countries, "Canada");
        assertEquals(View.GONE, cities.getVisibility());
        assertEquals(Arrays.asList(app.getString(R.string.spinner_states), "Quebec"), items(states));
        choose(states, "Quebec");
        assertEquals(Arrays.asList(app.getString(R.string.spinner_cities), "Montreal", "Quebec City"), items(cities));
        choose(cities, "Quebec City");

        places.findViewById(R.id.btn_search_place).performClick();
        SearchResultsActivity results = results(search);
        // The results tabs order these tours 16, 15, 14 and 15, 14, 16.
        assertEquals(Arrays.asList(16, 15, 14), tourIds(tab(results, 0)));
        ListView rated = tab(results, 1);
        assertEquals(Arrays.asList(15, 14, 16), tourIds(rated));
        // The last row in the second tab, tour 16, shows the not-evaluated label.
        assertEquals(View.VISIBLE, row(rated, 2).findViewById(R.id.text_not_evaluated).getVisibility());
    }

    @Test
    public void aroundMeListsTheToursNearOneFix() {
        // The permission is granted in advance, so the search waits only for a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SearchActivity search = openSearch();
        tabView(search, 1).findViewById(R.id.btn_search_proximity).performClick();
        SearchResultsActivity results = results(search);

        Location montreal = new Location(LocationManager.GPS_PROVIDER);
        montreal.setLatitude(45.5017);
        montreal.setLongitude(-73.5673);
        montreal.setTime(System.currentTimeMillis());
        // The fix is simulated only after the results screen is open, so that screen must pick it
        // up itself.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(montreal);
        ListView list = ((ListFragment) results.getSupportFragmentManager()
                .findFragmentById(R.id.catalog_no_op_fragment)).getListView();
        AndroidHost.waitUntil(() -> list.getCount() > 0);

        assertEquals(app.getString(R.string.btn_locate), text(results.findViewById(R.id.layout_single_container), R.id.txtTitle));
        assertEquals(Arrays.asList(12, 13), tourIds(list));
        // The nearest tour's distance is shown with two decimals, followed by the from-my-location
        // label.
        assertEquals("0.85 " + app.getString(R.string.lbl_from_my_location), text(row(list, 0), R.id.text_distance));
        // Position 1 is tour 13, whose string id must reach the started details intent.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("13", shadowOf(results).getNextStartedActivity().getStringExtra("id"));
    }

    @Test
    public void aroundMeWithoutThePermissionShowsTheLocationNotFoundDialog() {
        // No permission is granted here, so no fix can arrive.
        SearchActivity search = openSearch();
        tabView(search, 1).findViewById(R.id.btn_search_proximity).performClick();
        SearchResultsActivity results = results(search);
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dia_search_location_not_found), dialog.getContentView().getText().toString());
        // After the dialog, the loading container must be hidden.
        assertEquals(View.GONE, results.findViewById(R.id.layout_loading_container).getVisibility());
    }

    @Test
    public void worldMapShowsTheServersToursAndATitleOpensTheTour() throws Exception {
        SearchActivity search = openSearch();
        View map = tabView(search, 2);
        // The WebView is the first child of its container.
        WebView webView = (WebView) ((ViewGroup) map.findViewById(R.id.layout_webview_container)).getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/worldmap.html", page);
        // Opening the asset fails if worldmap.html is not packaged.
        app.getAssets().open("worldmap.html").close();
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished
        // itself to trigger the map script.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // The page must be called with the world map POI URL, built from api_url, and with the API
        // version string.
        assertEquals("javascript:showMap('" + app.getString(R.string.api_url) + "getWorldMapPois/newApi/?callback=no','"
                + app.getString(R.string.API_VERSION) + "')", shadowOf(webView).getLastLoadedUrl());

        // The interface the page calls is the one registered under the name "Android".
        SearchTabMap.JavaScriptInterface android = (SearchTabMap.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
        // Once the page reports it has loaded, the waiting view must be hidden and the WebView
        // container shown.
        android.pageLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, map.findViewById(R.id.waiting).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.layout_webview_container).getVisibility());
        // A title click from the page must open the details screen for that tour's string id.
        android.titleClick("20");
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(TourDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("20", opened.getStringExtra("id"));
    }
}
