/*
 * Drives a tour map drawn by a page in a WebView, with Java and the page talking in both
 * directions. Java sends commands only through runScript, which turns each call into a javascript:
 * URL. The page calls back through JavaScriptInterface, which reads the tour, the current index,
 * the tile URL and the custom map. When a page load finishes, MyWebViewClient calls showMap. The
 * page's pageLoaded call hides the spinner, shows the controls and broadcasts one geofence per
 * POI. tour and numberOfPoi must be set before the page loads, since showMap, getPois and the
 * navigation bounds read them.
 */
package com.minenix.balado.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.minenix.balado.R;
import com.minenix.balado.fragments.DialogFragmentCenterOn;
import com.minenix.balado.models.Poi;
import com.minenix.balado.models.TourFull;
import com.minenix.balado.services.PoiGeofenceService;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import icepick.State;

/**
 * What the online and offline tour maps share: a page in a WebView that shows the tour's POIs and
 * the current one, the previous and next buttons, sharing and directions for the current POI, the
 * centre-on options, the loading animation, the how-it-works text, the contents of the current POI
 * and, after the last one, the rating screen. The map also registers a geofence around each POI.
 * The page talks back through the "Android" JavaScript interface.
 */
public abstract class MapBaseActivity extends BaseActivity implements DialogFragmentCenterOn.NoticeDialogListener {

    private static final String TAG = MapBaseActivity.class.getName();
    /**
     * Package-visible so other code can use the same request code; onActivityResult ignores every
     * other code.
     */
    static final int REQUEST_CONTENTS = 137;
    private static final int REQUEST_LOCATION_PERMISSION = 138;

    @State TourFull tour;
    @State int tourId = -1;
    /**
     * Index into tour.getPois(); previousClicked and nextClicked keep it within 0..numberOfPoi-1.
     */
    @State int currentPosition;
    @State boolean isLocating;
    @State boolean mapGyrationEnabled;
    @State boolean isMapSeeingAround;
    /**
     * Set from the tour in setupLocationRelated and passed to the centre-on dialog; it stays false
     * when there is no tour.
     */
    boolean isCustomMap;
    /**
     * Upper bound for navigation and the first argument of showMap; it must match the size of
     * tour.getPois().
     */
    int numberOfPoi;
    String webViewHtmlFileUrlString = "file:///android_asset/map.html";
    Intent audioPlayerServiceIntent;
    WebView webView;
    TextView textViewHowItWorks;

    // Bound by MapBaseActivity_ViewBinding
    LinearLayout locateMeButton;
    TextView locateMeView;
    View buttonsSeparatorView;
    LinearLayout centerButton;
    TextView centerButtonView;
    LinearLayout mapActionsContainerLayout;
    FrameLayout webviewContainerLayout;
    FrameLayout navigationButtonsContainerLayout;
    ImageButton previousButton;
    ImageButton nextButton;
    ImageView progressBar;
    FrameLayout progressBarFader;

    /**
     * Each fix becomes a page call in Java's default double format, e.g. a fix at 45.5, -73.6 runs
     * showPosition(45.5,-73.6).
     */
    private final LocationListener locationListener = location -> runScript("showPosition(" + location.getLatitude() + "," + location.getLongitude() + ")");
    /**
     * Set only after addGeofences has broadcast every POI; it stops a second page load from adding
     * them again and tells onDestroy whether there is anything to remove.
     */
    private boolean geofencesAdded;

    /**
     * Reads the tour's map settings and starts the geofencing service for its POIs.
     */
    void setupLocationRelated() {
        // Without a tour the service is not started and isCustomMap keeps its previous value.
        if (tour == null) {
            return;
        }
        isCustomMap = tour.useCustomMap();
        // Starting the service here, before the page loads, gives it time to be running when
        // addGeofences broadcasts ADD_POI.
        startService(new Intent(this, PoiGeofenceService.class));
    }

    /**
     * Loads the map page with the "Android" interface.
     */
    protected void setupWebView(String urlString) {
        // Each call builds a new WebView and adds it to the container, so this should be called
        // once per activity.
        webView = new WebView(this);
        webviewContainerLayout.addView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setWebViewClient(new MyWebViewClient());
        // The interface is added before loadUrl, so page scripts can find window.Android as soon
        // as they run.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        webView.loadUrl(urlString);
    }

    /**
     * Runs until the page calls Android.pageLoaded().
     */
    void startLoadingAnimation() {
        progressBarFader.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Pivots at half the view's own width and height, so the image spins about its centre, one
        // turn per second, until onPageLoaded clears it.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setDuration(1000);
        rotation.setRepeatCount(Animation.INFINITE);
        progressBar.startAnimation(rotation);
    }

    /**
     * Runs on the UI thread, posted there by JavaScriptInterface.pageLoaded.
     */
    private void onPageLoaded() {
        progressBar.clearAnimation();
        progressBar.setVisibility(View.GONE);
        progressBarFader.setVisibility(View.GONE);
        mapActionsContainerLayout.setVisibility(View.VISIBLE);
        navigationButtonsContainerLayout.setVisibility(View.VISIBLE);
        addGeofences();
    }

    /**
     * One ADD_POI per POI to the geofencing service, once the service has had time to start.
     */
    private void addGeofences() {
        // A reloaded page calls pageLoaded again, and this flag keeps the POIs from being
        // broadcast twice.
        if (tour == null || geofencesAdded) {
            return;
        }
        for (Poi poi : tour.getPois()) {
            Intent intent = new Intent(PoiGeofenceService.ADD_POI);
            intent.putExtra(PoiGeofenceService.POI_ID, poi.getId());
            // Coordinates are stored as strings; a non-numeric one throws here, before
            // geofencesAdded is set.
            intent.putExtra(PoiGeofenceService.POI_LAT, Double.parseDouble(poi.getLat()));
            intent.putExtra(PoiGeofenceService.POI_LONG, Double.parseDouble(poi.getLon()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        geofencesAdded = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop removes updates but keeps isLocating, so a user who was locating before leaving
        // resumes on return.
        if (isLocating) {
            startLocating();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocating();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removal happens only when the activity is really finishing, not when it is recreated;
        // tour is non-null here, because geofencesAdded is only set once a tour exists.
        if (geofencesAdded && isFinishing()) {
            for (Poi poi : tour.getPois()) {
                Intent intent = new Intent(PoiGeofenceService.RM_POI);
                intent.putExtra(PoiGeofenceService.POI_ID, poi.getId());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    public void onHowItWorksClicked() {
        // A new, empty TextView is made for each dialog; this method sets no text on it.
        textViewHowItWorks = new TextView(this);
        new MaterialDialog.Builder(this)
                .customView(textViewHowItWorks, true)
                .positiveText("Ok")
                .show();
    }

    public void onCenterClicked() {
        showCenterOnDialog();
    }

    void showCenterOnDialog() {
        // The dialog gets the current toggles so that it can show their state; its choices come
        // back through the NoticeDialogListener methods below.
        new DialogFragmentCenterOn(isLocating, mapGyrationEnabled, isCustomMap, isMapSeeingAround)
                .show(getSupportFragmentManager(), "showCenterOnDialog");
    }

    void previousClicked() {
        if (currentPosition > 0) {
            showPoi(currentPosition - 1);
        }
    }

    void nextClicked() {
        // With 5 POIs and currentPosition 4, this test fails and nothing happens.
        if (currentPosition < numberOfPoi - 1) {
            showPoi(currentPosition + 1);
        }
    }

    private void showPoi(int position) {
        currentPosition = position;
        // Recomputed on every move, e.g. position 0 disables previous, and the last index disables
        // next.
        previousButton.setEnabled(currentPosition > 0);
        nextButton.setEnabled(currentPosition < numberOfPoi - 1);
        runScript("showPoi(" + currentPosition + ")");
    }

    void onShareClicked() {
        Poi poi = tour.getPois().get(currentPosition);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Gives text such as "Tour name - POI name : " followed by the lbl_share_url string, the
        // tour id, "/" and the slug.
        sendIntent.putExtra(Intent.EXTRA_TEXT, tour.getName() + " - " + poi.getName() + " : "
                + getString(R.string.lbl_share_url) + tour.getId() + "/" + tour.getSlug());
        startActivity(Intent.createChooser(sendIntent, getString(R.string.lbl_share_title)));
    }

    void onDirectionsClicked() {
        Poi poi = tour.getPois().get(currentPosition);
        // The label is URI-encoded so that spaces or parentheses in the POI name cannot break the
        // geo:lat,lon?q=lat,lon(label) form.
        Uri destination = Uri.parse("geo:" + poi.getLat() + "," + poi.getLon() + "?q=" + poi.getLat() + "," + poi.getLon()
                + "(" + Uri.encode(poi.getName()) + ")");
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, destination));
        } catch (ActivityNotFoundException e) {
            Utils.error(TAG, "No map application for directions", e);
        }
    }

    /**
     * The current POI's contents, online.
     */
    public void showContents() {
        Intent intent = new Intent(this, NavigationContentActivity.class);
        intent.putExtra("circuit_id", String.valueOf(tour.getId()));
        intent.putExtra("poi", tour.getPois().get(currentPosition));
        // Opens the contents at the first item, in online mode; the result returns through
        // onActivityResult.
        intent.putExtra("position", 0);
        intent.putExtra("isOnline", 1);
        startActivityForResult(intent, REQUEST_CONTENTS);
    }

    /**
     * Back from a POI's contents with "next": the next POI, or after the last one the rating of
     * the tour.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the contents screen returned OK with "next" set to true; a back press or
        // a cancel keeps the current POI.
        if (requestCode != REQUEST_CONTENTS || resultCode != RESULT_OK || data == null || !data.getBooleanExtra("next", false)) {
            return;
        }
        // For example, with 5 POIs, "next" from POI 2 shows POI 3, and from POI 4 it opens the
        // rating screen.
        if (currentPosition < numberOfPoi - 1) {
            showPoi(currentPosition + 1);
        } else {
            Intent intent = new Intent(this, RatingActivity.class);
            intent.putExtra("circuit_id", String.valueOf(tour.getId()));
            intent.putExtra("title", tour.getName());
            intent.putExtra("slug", tour.getSlug());
            startActivity(intent);
        }
    }

    @Override
    public void onCenterMapSelected(DialogFragmentCenterOn dialog) {
        runScript("centerOnMap()");
    }

    @Override
    public void onCenterPoiSelected(DialogFragmentCenterOn dialog) {
        runScript("showPoi(" + currentPosition + ")");
    }

    @Override
    public void onCenterPositionSelected(DialogFragmentCenterOn dialog) {
        // Locating is turned on first, so there is a position to centre on; the page call is still
        // made at once, before any fix may have arrived.
        if (!isLocating) {
            onLocateMeClicked();
        }
        runScript("centerOnPosition()");
    }

    @Override
    public void onLocateMeClicked() {
        if (isLocating) {
            stopLocating();
            isLocating = false;
            // Turning locating off also removes the position marker from the page.
            runScript("hidePosition()");
        } else {
            // The flag is set before startLocating, so a refused permission can clear it again in
            // onRequestPermissionsResult.
            isLocating = true;
            startLocating();
        }
    }

    @Override
    public void onFollowsDirections() {
        mapGyrationEnabled = !mapGyrationEnabled;
        runScript("followDirections(" + mapGyrationEnabled + ")");
    }

    @Override
    public void onSeeAround() {
        isMapSeeingAround = !isMapSeeingAround;
        runScript("seeAround(" + isMapSeeingAround + ")");
    }

    private void startLocating() {
        // Both location permissions are requested and the method returns;
        // onRequestPermissionsResult calls it again once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Each enabled provider sends updates on the main looper, at most every 2000 ms or every 5
        // m of movement; the last known fix is pushed at once so the marker appears before the
        // first update.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 2000, 5, locationListener, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    locationListener.onLocationChanged(last);
                }
            }
        }
    }

    private void stopLocating() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // Only the first result, the fine-location permission, is checked; a refusal clears
            // isLocating so onStart does not ask again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocating();
            } else {
                isLocating = false;
            }
        }
    }

    /**
     * A no-op until setupWebView has created the WebView, so commands sent earlier are lost.
     */
    void runScript(String script) {
        if (webView != null) {
            webView.loadUrl("javascript:" + script);
        }
    }

    /**
     * What the map page calls, as window.Android.
     */
    public class JavaScriptInterface {

        JavaScriptInterface(Context context) {
        }

        @JavascriptInterface
        public void showContents() {
            // JavascriptInterface methods are called on a WebView thread rather than the UI
            // thread, so any work that touches views is posted to the UI thread.
            runOnUiThread(MapBaseActivity.this::showContents);
        }

        @JavascriptInterface
        public void pageLoaded() {
            runOnUiThread(MapBaseActivity.this::onPageLoaded);
        }

        @JavascriptInterface
        public int getCurrentPosition() {
            // Read directly on the WebView thread, without posting.
            return currentPosition;
        }

        /**
         * The tour's POIs as a JSON array of {id, name, lat, lng}.
         */
        @JavascriptInterface
        public String getPois() throws JSONException {
            // Coordinates are parsed from strings so that the page gets numbers, e.g.
            // [{"id":3,"name":"Square","lat":45.5,"lng":-73.6}]; any parse error goes back to the
            // page call.
            JSONArray pois = new JSONArray();
            for (Poi poi : tour.getPois()) {
                pois.put(new JSONObject().put("id", poi.getId()).put("name", poi.getName())
                        .put("lat", Double.parseDouble(poi.getLat())).put("lng", Double.parseDouble(poi.getLon())));
            }
            return pois.toString();
        }

        /**
         * Where the tour's map tiles are served, ending in "/": tiles are named z_x_y.png.
         */
        @JavascriptInterface
        public String getTilesUrl() {
            // For tour 12 the result ends in "map_tiles/circuit12/", after the environment URL.
            return Utils.getEnvironmentUrl(MapBaseActivity.this) + "map_tiles/circuit" + tour.getId() + "/";
        }

        /**
         * The custom map's metadata (JSON text with "image" and "bounds"), or "" for a plain map.
         */
        @JavascriptInterface
        public String getCustomMap() {
            // An empty string tells the page to draw a plain map.
            return tour.useCustomMap() ? tour.getCustomMapMetadata() : "";
        }
    }

    protected class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Called after each page load, e.g. with 5 POIs, a 420 dpi screen and French it runs
            // showMap(5,'420','normal','fr').
            runScript("showMap(" + numberOfPoi + ",'" + getResources().getDisplayMetrics().densityDpi + "','normal','"
                    + LanguageUtils.getCurrentLangCode(MapBaseActivity.this) + "')");
        }
    }
}
