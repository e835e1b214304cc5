/*
 * Finds tours near the user and hands them to NearbyToursFragment. On start it first shows any
 * results JSON passed in the intent. It then searches around a location from the intent, or asks
 * the location library, set up by getLocationConfiguration, for a single fix. A search restarts a
 * RESTLoader on the getToursNearby API address, and a 200 response with a body is parsed by
 * getResultsFromJson into Tour objects. An empty result list sends a message to ShowDialogHandler,
 * which shows a no-results dialog. A failed location fix shows an error dialog instead.
 */
package com.minenix.balado.activities;

import android.Manifest;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.minenix.balado.R;
import com.minenix.balado.fragments.DialogFragmentAlertOneButton;
import com.minenix.balado.fragments.NearbyToursFragment;
import com.minenix.balado.loaders.RESTLoader;
import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.Utils;
import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration;
import com.yayandroid.locationmanager.configuration.GooglePlayServicesConfiguration;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.configuration.PermissionConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyToursActivity extends BaseLocationActivity implements LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse> {

    private static final String TAG = NearbyToursActivity.class.getCanonicalName();
    /**
     * onLoadFinished parses only responses from the loader with this id.
     */
    private static final int LOADER_RESULTS = 11;
    /**
     * This is the message code that ShowDialogHandler turns into the no-results dialog.
     */
    private static final int MSG_SHOW_DIALOG = 153;

    /**
     * Rebuilt on each successful parse and handed to the fragment, replacing the previous list.
     */
    private List<Tour> tours_list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLocale();

        setContentView(R.layout.activity_nearby_tours);

        // Lack of network only shows a dialog; onStart still goes on to search.
        if (!Utils.isNetworkAvailable((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)))
            showConnexionErrorDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Retrieve results passed in the intent extras
        if (getIntent().getExtras() != null)
            if (getIntent().getExtras().containsKey("results"))
                getResultsFromJson(getIntent().getExtras().getString("results"));

        // Check if we have a location. If we do, we call the searchByProximity function
        // else we try to get a location
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("location")) {
            // The extra must hold a Location; requireNonNull throws if the stored value is null.
            searchByProximity(Objects.requireNonNull(getIntent().getExtras().getParcelable("location")));
        } else {
            // The fix arrives later through onLocationChanged or onLocationFailed.
            getLocation();
            LocationManager.enableLog(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public LocationConfiguration getLocationConfiguration() {
        // keepTracking(false) asks for one fix rather than continuous updates. Fine and coarse
        // location permissions are requested. Google Play Services location is used and the user
        // may be asked for it, with the platform's default providers configured as well.
        return new LocationConfiguration.Builder()
                .keepTracking(false)
                .askForPermission(new PermissionConfiguration.Builder()
                        .requiredPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION})
                        .build())
                .useGooglePlayServices(new GooglePlayServicesConfiguration.Builder()
                        .askForGooglePlayServices(true)
                        .build())
                .useDefaultProviders(new DefaultProviderConfiguration.Builder()
                        .build())
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // New location has now been determined
        if (location != null)
            searchByProximity(location);
    }

    @Override
    public void onLocationFailed(int type) {
        // Display a dialog box to inform the user
        FragmentManager fm = getSupportFragmentManager();

        DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        dialog.setDialogTitle(getString(R.string.hdr_error));
        dialog.setDialogMessage(getString(R.string.dia_location_not_found));
        dialog.setCancelable(false);
        dialog.setDismissButtonLabel("OK");
        dialog.setIsClosingActivity(true);

        // Show the dialog telling the user that the location was not found
        fm.beginTransaction()
                .add(dialog, null)
                .commitAllowingStateLoss();
    }

    @Override
    public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle extras) {
        // searchByProximity always supplies this key; a bundle without it yields no loader.
        if (extras == null || !extras.containsKey("com.minenix.balado.ARGS_URI"))
            return null;

        Uri uri = extras.getParcelable("com.minenix.balado.ARGS_URI");
        return new RESTLoader(this, uri);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {
        int statusCode = data.getCode();
        String jsonResponse = data.getData();

        // A request that returns 200 with a body from another loader id is ignored. Any other
        // status, or an empty body, is only logged.
        if (statusCode == 200 && !jsonResponse.equals("")) {
            switch (loader.getId()) {
                case LOADER_RESULTS:
                    getResultsFromJson(jsonResponse);
                    break;
            }
        } else {
            Log.e(TAG, "Failed to load data. Check your internet settings.");
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<RESTLoader.RESTResponse> loader) {
        // Do nothing.
    }

    private void getResultsFromJson(String dataToParse) {
        try {
            // Wrapping the object in brackets makes it element 0 of an array. For example
            // {"results":[...]} becomes [{"results":[...]}]. The results field is then read as
            // text and parsed again as its own array.
            String formattedString = "[" + dataToParse + "]"; // Turn response into array
            JSONArray jsonArray = new JSONArray(formattedString);
            JSONArray jsonArrayResults = new JSONArray(jsonArray.getJSONObject(0).getString("results"));

            // Show dialog fragment if we have no results
            if (jsonArrayResults.length() == 0) {
                // Send message to UI handler
                ShowDialogHandler handler = new ShowDialogHandler(this);
                handler.sendEmptyMessage(MSG_SHOW_DIALOG);
                return;
            }

            tours_list = new ArrayList<>();
            JSONObject tour;
            // These three arrays are parallel, with slot i filled for the i-th result.
            String[] tours_thumbs = new String[jsonArrayResults.length()];
            String[] tours_ratings = new String[jsonArrayResults.length()];
            String[] tours_distances = new String[jsonArrayResults.length()];

            try {
                for (int i = 0; i < jsonArrayResults.length(); i++) {
                    tour = jsonArrayResults.getJSONObject(i);

                    // Calculate rating
                    if (!tour.getString("rating_total_counter").equals("0"))
                        tours_ratings[i] = String.valueOf(Float.parseFloat(tour.getString("rating_total_score")) / Float.parseFloat(tour.getString("rating_total_counter")));
                    else
                        tours_ratings[i] = "0";

                    // Check if the tour has a distance, if it does assign it to the local array
                    if (!tour.isNull("distance"))
                        tours_distances[i] = tour.getString("distance");
                    else
                        tours_distances[i] = null;

                    // Pick the thumbnail matching the screen density
                    tours_thumbs[i] = tour.getString("circuit_imagepath");

                    // If the device is high density, we load a different image
                    if (Utils.isHighDensity(this)) {
                        // The default image maps to a fixed thumbnail. Otherwise every "resized"
                        // in the path becomes "thumbHD" (or "thumb" below), so
                        // images/resized/a.jpg becomes the environment URL plus
                        // images/thumbHD/a.jpg.
                        if (tours_thumbs[i].equals("images/default_image.png"))
                            tours_thumbs[i] = Utils.getEnvironmentUrl(this) + "images/default_thumbHD.jpg";
                        else
                            tours_thumbs[i] = Utils.getEnvironmentUrl(this) + tours_thumbs[i].replace("resized", "thumbHD");
                    } else {
                        if (tours_thumbs[i].equals("images/default_image.png"))
                            tours_thumbs[i] = Utils.getEnvironmentUrl(this) + "images/default_thumb.png";
                        else
                            tours_thumbs[i] = Utils.getEnvironmentUrl(this) + tours_thumbs[i].replace("resized", "thumb");
                    }

                    // Use the city name in the current language, falling back to English
                    String cityName = tour.getString("city_name_" + LanguageUtils.getCurrentLangCode(this));
                    // getString returns the text "null" for a JSON null, so a missing translation
                    // falls back to the English city name.
                    if (cityName.equals("null"))
                        cityName = tour.getString("city_name_en");

                    // IDs and counters arrive as strings and are parsed here. The slot after the
                    // moderation date is always null for nearby results.
                    Tour tourObj = new Tour(Integer.parseInt(tour.getString("circuit_id")),
                            tour.getString("title"),
                            Integer.parseInt(tour.getString("org_id")),
                            tour.getString("org_name"),
                            tour.getString("moderation_date"),
                            tour.getString("price"),
                            null,
                            tours_distances[i],
                            tours_thumbs[i],
                            cityName,
                            tour.getString("type_transport"),
                            tour.getString("language"),
                            Float.parseFloat(tours_ratings[i]),
                            Integer.parseInt(tour.getString("is_featured")),
                            Integer.parseInt(tour.getString("is_circuit_head")),
                            Integer.parseInt(tour.getString("poi_count")));

                    tours_list.add(tourObj);
                }

            } catch (JSONException e) {
                // A JSONException inside the loop ends it early, but the tours parsed so far are
                // still passed to the fragment below.
                Utils.error(TAG, e);
            }

            // This is the fragment declared in activity_nearby_tours.
            NearbyToursFragment frag = (NearbyToursFragment) getSupportFragmentManager().findFragmentById(R.id.nearby_tours_fragment);
            frag.setData(tours_list);

        } catch (JSONException e) {
            // A malformed response, or one without a results field, is logged and leaves the
            // fragment's data untouched.
            Utils.error(TAG, "Failed to parse JSON", e);
        }
    }

    private void searchByProximity(Location location) {
        // Track event
        AnalyticsUtils.trackEvent("ui_action", "button_press", "Get tours nearby - " + location.getLatitude() + ", " + location.getLongitude());

        // Load content
        Uri uri = Uri.parse(Utils.getApiUrl(this) + "getToursNearby/" + location.getLatitude() + "/" + location.getLongitude() + "/all/25/newApi/?callback=no");
        Bundle args = new Bundle();
        args.putParcelable("com.minenix.balado.ARGS_URI", uri);
        // restartLoader drops an earlier loader with this id, so each location gets its own request.
        LoaderManager.getInstance(this).restartLoader(LOADER_RESULTS, args, this);
    }

    private void showNoResultsDialog() {
        FragmentManager fm = getSupportFragmentManager();

        DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        // Not cancelable, so only the button dismisses it; it is also flagged with
        // setIsClosingActivity(true).
        dialog.setCancelable(false);
        dialog.setDialogTitle(getResources().getString(R.string.hdr_search_no_results));
        dialog.setDialogMessage(getResources().getString(R.string.dia_search_no_tours_nearby));
        dialog.setDismissButtonLabel("Ok");
        dialog.setIsClosingActivity(true);
        dialog.show(fm, "showNoResultsDialog");
    }

    // Handle UI changes from a thread
    static class ShowDialogHandler extends Handler {
        /**
         * The activity is held weakly so a queued message does not keep it from being collected.
         */
        WeakReference<NearbyToursActivity> activityRef;

        ShowDialogHandler(NearbyToursActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NearbyToursActivity activity = activityRef.get();
            // Messages with any other code are ignored.
            if (msg.what == MSG_SHOW_DIALOG)
                activity.showNoResultsDialog();
        }
    }
}
