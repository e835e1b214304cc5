/*
 * Robolectric tests of the tour map screens. The tour 12 map is followed from its tutorial
 * overlay, through the WebView page's JavaScript calls, to the navigation, share, directions,
 * locate and contents buttons. The centre options dialog is driven item by item and across a
 * recreate. Tour 21's geofences are checked while its map is open and after it closes. A
 * downloaded tour 20, opened from a deep link, is consulted through the offline map, whose files
 * come from the tour folder. The tests read what the map loaded into its WebView through
 * TourWalk's lastScript, and drive the page through the object page() returns.
 */
package com.minenix.balado.activities;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.minenix.balado.AndroidHost;
import com.minenix.balado.R;
import com.minenix.balado.models.Poi;
import com.minenix.balado.services.PoiGeofenceService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.minenix.balado.activities.TourWalk.click;
import static com.minenix.balado.activities.TourWalk.contents;
import static com.minenix.balado.activities.TourWalk.finishContents;
import static com.minenix.balado.activities.TourWalk.lastScript;
import static com.minenix.balado.activities.TourWalk.mapAt;
import static com.minenix.balado.activities.TourWalk.openMap;
import static com.minenix.balado.activities.TourWalk.page;
import static com.minenix.balado.activities.TourWalk.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Before
    public void setUp() {
        AndroidHost.start();
    }

    @Test
    public void tourPageOpensTheMapOfItsPoisAfterTheTutorialWhichIsNotShownAgain() throws Exception {
        MapActivity map = openMap("12").get();
        assertFalse(map.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        ShadowActivity.IntentForResult tutorial = started(map);
        // The tutorial is started for a result with request code 136. Its result is fed back to
        // the map with receiveResult so the map goes on loading.
        assertEquals(136, tutorial.requestCode);
        ShowcaseOverlayActivity overlay = Robolectric.buildActivity(ShowcaseOverlayActivity.class, tutorial.intent).setup().get();
        click(overlay.findViewById(R.id.iv_hand));
        assertTrue(overlay.isFinishing());
        shadowOf(map).receiveResult(tutorial.intent, shadowOf(overlay).getResultCode(), shadowOf(overlay).getResultIntent());

        // After the tutorial, the map loads its HTML asset. Calling onPageFinished makes it run
        // showMap with 4 as the first argument.
        assertEquals("file:///android_asset/map.html", lastScript(map));
        shadowOf(map.webView).getWebViewClient().onPageFinished(map.webView, lastScript(map));
        assertTrue(lastScript(map), lastScript(map).startsWith("javascript:showMap(4,"));
        // The progress bar animates until the page calls pageLoaded, which hides it and shows the
        // navigation buttons.
        assertNotNull(map.progressBar.getAnimation());
        assertTrue(page(map).getPois().contains("Basilique Notre-Dame"));
        assertTrue(page(map).getTilesUrl().endsWith("/map_tiles/circuit12/"));
        page(map).pageLoaded();
        assertEquals(View.GONE, map.progressBar.getVisibility());
        assertEquals(View.VISIBLE, map.navigationButtonsContainerLayout.getVisibility());

        // At point 0 Previous is disabled. Next runs showPoi(1), sets position 1 and enables
        // Previous.
        assertFalse(map.previousButton.isEnabled());
        click(map.nextButton);
        assertEquals("javascript:showPoi(1)", lastScript(map));
        assertEquals(1, page(map).getCurrentPosition());
        assertTrue(map.previousButton.isEnabled());
        click(map.findViewById(R.id.button_share));
        // Share starts a chooser, so the shared text is read from the intent wrapped in
        // EXTRA_INTENT.
        Intent shared = started(map).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Basilique Notre-Dame"));
        click(map.findViewById(R.id.button_directions));
        // Directions opens a geo: URI with point 1's coordinates.
        assertTrue(started(map).intent.getDataString().startsWith("geo:45.50446,-73.55613"));

        // Locate-me shows a dialog whose how-it-works text holds two inline images.
        click(map.locateMeButton);
        Spanned howItWorks = (Spanned) map.textViewHowItWorks.getText();
        assertEquals(2, howItWorks.getSpans(0, howItWorks.length(), ImageSpan.class).length);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The contents intent carries isOnline 1, the tour id and the current point as a parcel.
        page(map).showContents();
        Intent contents = started(map).intent;
        assertEquals(1, contents.getIntExtra("isOnline", 0));
        assertEquals("12", contents.getStringExtra("circuit_id"));
        assertEquals("Basilique Notre-Dame", ((Poi) contents.getParcelableExtra("poi")).getName());

        // A second opening of tour 12 starts nothing, showing the tutorial is not shown again.
        assertNull(started(openMap("12").get()));
    }

    @Test
    public void theMapOpenedWithNoTourCloses() {
        // With no tour in its intent, the map finishes during setup.
        assertTrue(Robolectric.buildActivity(MapActivity.class).setup().get().isFinishing());
    }

    @Test
    public void centreOptionsLocateFollowAndSeeAroundAndTheDialogShowsTheirState() {
        // Granting fine location lets locating start without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity map = mapAt("13", 0);

        // Items 3, 4 and 5 are locate, follow directions and see around. Each choice is passed to
        // onItemSelected directly.
        MaterialDialog options = centreOptions(map);
        assertEquals(map.getString(R.string.map_locate_me), options.getItems().get(3));
        options.onItemSelected(options, new View(map), 3, options.getItems().get(3), false);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.505);
        here.setLongitude(-73.556);
        // The simulated fix is delivered once the looper idles, and it reaches the page as
        // showPosition with the same coordinates.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:showPosition(45.505,-73.556)", lastScript(map));

        options = centreOptions(map);
        // Once locating is on, the dialog is rebuilt with item 3 reading stop.
        assertEquals(map.getString(R.string.map_stop_locate_me), options.getItems().get(3));
        options.onItemSelected(options, new View(map), 4, options.getItems().get(4), false);
        assertEquals("javascript:followDirections(true)", lastScript(map));
        options = centreOptions(map);
        options.onItemSelected(options, new View(map), 5, options.getItems().get(5), false);
        assertEquals("javascript:seeAround(true)", lastScript(map));

        // Items 4 and 5 also reflect their turned-on state. Choosing item 3 again runs
        // hidePosition.
        options = centreOptions(map);
        assertEquals(map.getString(R.string.lbl_not_follows_device_directions), options.getItems().get(4));
        assertEquals(map.getString(R.string.map_stop_seeing_around), options.getItems().get(5));
        options.onItemSelected(options, new View(map), 3, options.getItems().get(3), false);
        assertEquals("javascript:hidePosition()", lastScript(map));
    }

    @Test
    public void theCentreOptionsShownWhenTheScreenTurnsComeBackWithTheirState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapActivity> controller = openMap("13");
        // Clears the tutorial start before the page is marked loaded.
        shadowOf(controller.get()).clearNextStartedActivities();
        page(controller.get()).pageLoaded();
        MaterialDialog options = centreOptions(controller.get());
        options.onItemSelected(options, new View(controller.get()), 3, options.getItems().get(3), false);
        // Leaves the dialog open, so the recreate has a shown dialog to restore.
        centreOptions(controller.get());

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The DialogFragment is restored under the same tag, and its rebuilt dialog still shows
        // locating as on.
        DialogFragment restored = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("showCenterOnDialog");
        options = (MaterialDialog) restored.getDialog();
        assertEquals(controller.get().getString(R.string.map_stop_locate_me), options.getItems().get(3));
    }

    @Test
    public void theMapFencesEachOfItsPoisUntilItIsClosed() {
        ActivityController<MapActivity> controller = openMap("21");
        // Runs the services the map started, so the geofence service registers the fences for the
        // four points.
        AndroidHost.runStartedServices();
        page(controller.get()).pageLoaded();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fences().containsAll(List.of("POI_211", "POI_212", "POI_213", "POI_214")));
        // A transition comes back through the PendingIntent given with the fences, to the service's receiver.
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication.Wrapper fenceReceiver = shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver instanceof PoiGeofenceService.PoiGeofenceBroadcastReceiver)
                .findFirst().get();
        assertEquals(1, fenceReceiver.intentFilter.countActions());
        // FLAG_NO_CREATE returns a PendingIntent only if an equivalent one, with the same request
        // code, action and package, already exists. A non-null result therefore shows that the
        // fences were given this broadcast.
        PendingIntent transitions = PendingIntent.getBroadcast(app, 0,
                new Intent(fenceReceiver.intentFilter.getAction(0)).setPackage(app.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        assertNotNull(transitions);
        // The saved intent must resolve to the same registered receiver instance.
        assertTrue(shadowOf(app).getReceiversForIntent(shadowOf(transitions).getSavedIntent()).contains(fenceReceiver.broadcastReceiver));

        // Finishing before destroy makes this a real close rather than a configuration change, and
        // the tour 21 fences must then be gone.
        controller.get().finish();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fences().stream().noneMatch(id -> id.startsWith("POI_21")));
    }

    @Test
    public void myTourPageConsultsTheOfflineMapWhoseContentsComeFromTheTourFolder() throws Exception {
        AndroidHost.downloadTour(20);
        // A deep link with tour id 20 opens the details of the downloaded tour.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.minenix.balado://circuits/20"));
        MyTourDetailsActivity myTour = Robolectric.buildActivity(MyTourDetailsActivity.class, link).setup().get();
        click(myTour.findViewById(R.id.button_consult));
        OfflineMapActivity map = Robolectric.buildActivity(OfflineMapActivity.class, started(myTour).intent).setup().get();

        assertEquals("file:///android_asset/offline.html", lastScript(map));
        // File access is on for the tour folder while universal access from file URLs stays off.
        assertTrue(map.webView.getSettings().getAllowFileAccess());
        assertFalse(map.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        shadowOf(map.webView).getWebViewClient().onPageFinished(map.webView, lastScript(map));
        assertTrue(lastScript(map), lastScript(map).startsWith("javascript:showMap(4,"));
        OfflineMapActivity.JavaScriptInterface page = (OfflineMapActivity.JavaScriptInterface) page(map);
        // The tour info JSON lists four points. The custom map image's file name, after its last
        // '/', must exist in the tiles path.
        JSONObject tour = new JSONObject(page.getTourInfo());
        assertEquals(4, tour.getJSONArray("poi").length());
        String customMap = new JSONObject(tour.getString("custom_map_metadata")).getString("image");
        assertTrue(new File(page.getTilesPath(), customMap.substring(customMap.lastIndexOf('/') + 1)).exists());
        page.pageLoaded();
        assertEquals(View.GONE, map.progressBar.getVisibility());
        assertEquals(map.getString(R.string.lbl_center_on), map.centerButtonView.getText().toString());
        // The offline centre options hold two items, against at least six on the online map.
        assertEquals(2, centreOptions(map).getItems().size());

        click(map.nextButton);
        NavigationContentActivity contents = contents(map);
        // Contents opened from the offline map are marked with isOnline 0.
        assertEquals(0, contents.isOnline);
        click(contents.nav360Button);
        Intent pano = started(contents).intent;
        PanoViewActivity viewer = Robolectric.buildActivity(PanoViewActivity.class, pano).setup().get();
        assertNotNull(((ImageView) viewer.panoView.getChildAt(0)).getDrawable());
        // Finishing the contents of point 1 returns to the map, which moves on to point 2.
        finishContents(map, contents);
        assertEquals("javascript:showPoi(2)", lastScript(map));
    }

    private static MaterialDialog centreOptions(MapBaseActivity map) {
        // Tapping the centre button shows a DialogFragment tagged "showCenterOnDialog" whose
        // dialog is a MaterialDialog.
        click(map.centerButton);
        DialogFragment options = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("showCenterOnDialog");
        return (MaterialDialog) options.getDialog();
    }

    private static List<String> fences() {
        List<String> ids = new ArrayList<>();
        // Collects the request id of each geofence the geofencing client reports as registered.
        for (Geofence fence : LocationServices.getGeofencingClient(RuntimeEnvironment.getApplication()).getRegisteredGeofences()) {
            ids.add(fence.getRequestId());
        }
        return ids;
    }
}
