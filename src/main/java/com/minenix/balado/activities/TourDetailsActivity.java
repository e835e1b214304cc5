/*
 * Shows one tour, fetched from the server, and starts the actions on it. onCreate checks the
 * network, binds the preload service and starts a REST loader for getFullCircuit. parseTour turns
 * the first result into a TourFull registered through TourManager, and showTour fills the views
 * and reveals the action buttons. The buttons then use tour: the map, download through the bound
 * service, a catalogue loader filtered to the tour's organisation, and the sub-tours search. Every
 * action handler expects tour to be set, which is only true once the actions layout is visible.
 */
package com.minenix.balado.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.minenix.balado.R;
import com.minenix.balado.fragments.DialogFragmentAlertOneButton;
import com.minenix.balado.loaders.CatalogLoader;
import com.minenix.balado.loaders.RESTLoader;
import com.minenix.balado.models.Content;
import com.minenix.balado.utilities.Language;
import com.minenix.balado.models.Poi;
import com.minenix.balado.models.Tour;
import com.minenix.balado.models.TourFull;
import com.minenix.balado.models.TourManager;
import com.minenix.balado.services.preload.PreloadTourService;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.LanguageStringBuilder;
import com.minenix.balado.utilities.ProgressRequestListener;
import com.minenix.balado.utilities.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A tour's page, from the server: its details, its map, its download for offline use, its
 * organisation's tours and, for a circuit head, its sub-tours. Extra "id" (a String) names the
 * tour. The full tour it fetches is registered with TourManager as a normal tour, which the map
 * and the download read.
 */
public class TourDetailsActivity extends BaseActivity {

    private static final String TAG = TourDetailsActivity.class.getName();
    private static final String ARGS_URI = "com.minenix.balado.ARGS_URI";
    private static final int LOADER_TOUR = 0;
    private static final int LOADER_CATALOG = 1;

    private TourFull tour;
    private PreloadTourService preloadTourService;
    /**
     * Records whether bindService succeeded, so that onDestroy unbinds only a binding that exists.
     */
    private boolean preloadServiceBound;

    private final ServiceConnection preloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, preloadTourService is null and download does nothing.
            preloadTourService = ((PreloadTourService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            preloadTourService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_details);

        // Without a network, the method returns before binding the service or starting the loader.
        if (!Utils.isNetworkAvailable((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
            showConnexionErrorDialog();
            return;
        }
        setToolbarTitle("");
        preloadServiceBound = bindService(new Intent(this, PreloadTourService.class), preloadConnection, BIND_AUTO_CREATE);

        Bundle args = new Bundle();
        // For an "id" extra of 42 the request is the API URL followed by
        // "getFullCircuit/42/?callback=no".
        args.putParcelable(ARGS_URI, Uri.parse(Utils.getApiUrl(this) + "getFullCircuit/" + getIntent().getStringExtra("id") + "/?callback=no"));
        // initLoader reuses an existing loader after recreation instead of fetching again.
        LoaderManager.getInstance(this).initLoader(LOADER_TOUR, args, tourCallbacks);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preloadServiceBound) {
            unbindService(preloadConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private final LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse> tourCallbacks = new LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>() {
        @NonNull
        @Override
        public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
            return new RESTLoader(TourDetailsActivity.this, args.getParcelable(ARGS_URI));
        }

        @Override
        public void onLoadFinished(@NonNull Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {
            try {
                // A non-200 code or an empty body is turned into a JSONException, so one catch
                // handles both it and bad JSON.
                if (data.getCode() != 200 || data.getData() == null) {
                    throw new JSONException("No tour: HTTP " + data.getCode());
                }
                // Only the first entry of "results" is used.
                tour = parseTour(new JSONObject(data.getData()).getJSONArray("results").getJSONObject(0));
                showTour();
            } catch (JSONException | RuntimeException e) {
                Utils.error(TAG, "Could not read the tour " + getIntent().getStringExtra("id"), e);
                showAlert(R.string.hdr_error, R.string.dia_tour_unavailable, true);
            }
        }

        @Override
        public void onLoaderReset(@NonNull Loader<RESTLoader.RESTResponse> loader) {
        }
    };

    /**
     * The catalogue, for the organisation's tours.
     */
    private final LoaderManager.LoaderCallbacks<ArrayList<Tour>> catalogCallbacks = new LoaderManager.LoaderCallbacks<ArrayList<Tour>>() {
        @NonNull
        @Override
        public Loader<ArrayList<Tour>> onCreateLoader(int id, Bundle args) {
            return new CatalogLoader(TourDetailsActivity.this);
        }

        @Override
        public void onLoadFinished(@NonNull Loader<ArrayList<Tour>> loader, ArrayList<Tour> catalog) {
            ArrayList<Tour> organizationTours = new ArrayList<>();
            for (Tour each : catalog) {
                // Keeps the catalogue tours whose organisation id matches this tour's.
                if (each.getOrgId() == tour.getOrgId()) {
                    organizationTours.add(each);
                }
            }
            Intent intent = new Intent(TourDetailsActivity.this, OrganizationCatalogActivity.class);
            intent.putParcelableArrayListExtra("tours_list", organizationTours);
            intent.putExtra("org_id", String.valueOf(tour.getOrgId()));
            intent.putExtra("org_name", tour.getOrgName());
            startActivity(intent);
            // The loader is destroyed after use, so it does not deliver again and reopen the
            // organisation screen; openOrganizationTours starts a fresh one on each click.
            LoaderManager.getInstance(TourDetailsActivity.this).destroyLoader(LOADER_CATALOG);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<ArrayList<Tour>> loader) {
        }
    };

    /**
     * The full tour object of getFullCircuit, read as a stored tour is read.
     */
    private static TourFull parseTour(JSONObject c) throws JSONException {
        // "poi" holds JSON text, not an array, so it is parsed a second time; "content" and "city"
        // are handled the same way.
        JSONArray poiArray = new JSONArray(c.getString("poi"));
        ArrayList<Poi> pois = new ArrayList<>(poiArray.length());
        for (int i = 0; i < poiArray.length(); i++) {
            JSONObject p = poiArray.getJSONObject(i);
            ArrayList<Content> contents = null;
            // The literal text "null" means the POI has no contents, and its list stays null.
            if (!p.getString("content").equals("null")) {
                JSONArray contentArray = new JSONArray(p.getString("content"));
                contents = new ArrayList<>(contentArray.length());
                for (int k = 0; k < contentArray.length(); k++) {
                    JSONObject o = contentArray.getJSONObject(k);
                    contents.add(new Content(o.getString("content_id"), Integer.parseInt(o.getString("content_order")),
                            o.getString("title"), o.getString("description"), o.getString("lang"), o.getString("type"),
                            o.getString("first_posted"), o.getString("last_updated"), o.getString("metadata")));
                }
            }
            pois.add(new Poi(Integer.parseInt(p.getString("poi_id")), p.getString("poi_name"), p.getString("lat"),
                    p.getString("long"), p.getString("first_posted"), p.getString("last_updated"), p.getString("city"), contents));
        }
        // An average score, guarded against dividing by zero, e.g. a total of 18 over 4 ratings
        // gives 4.5, and a counter of "0" gives 0.
        float rating = c.getString("rating_total_counter").equals("0") ? 0f
                : Float.parseFloat(c.getString("rating_total_score")) / Float.parseFloat(c.getString("rating_total_counter"));
        TourFull full = TourManager.createNormalTour(Integer.parseInt(c.getString("circuit_id")),
                Integer.parseInt(c.getString("org_id")), c.getString("org_name"), c.getString("title"), c.getString("slug"),
                c.getString("description"), c.optString("last_updated"), c.getString("price"), c.getString("size"),
                c.getString("length"), c.getString("poi_count"), c.getString("is_linked").equals("1"), null,
                c.getString("circuit_imagepath"), new JSONObject(c.getString("city")).getString("name"),
                c.getString("type_transport"), c.getString("language"), rating, c.getString("is_featured").equals("1"),
                c.getString("is_circuit_head").equals("1"), c.getString("use_custom_map").equals("1"),
                c.getString("custom_map_metadata"), pois);
        // Each row pairs a linked-tour field with its order field, in the same order as languages.
        String[][] translations = {{"id_circuit_fr", "circuitOrder"}, {"id_circuit_en", "circuitOrderEn"}, {"id_circuit_es", "circuitOrderEs"}};
        Language[] languages = {Language.FR, Language.EN, Language.ES};
        for (int i = 0; i < languages.length; i++) {
            String linked = c.getString(translations[i][0]);
            // A value of "0" means no tour in that language; otherwise the id is the part before
            // '/', e.g. "57/x" gives 57, and a value without '/' throws.
            if (!linked.equals("0")) {
                full.addLanguage(languages[i], Integer.parseInt(linked.substring(0, linked.indexOf('/'))), c.getInt(translations[i][1]));
            }
        }
        return full;
    }

    private void showTour() {
        ((TextView) findViewById(R.id.name)).setText(Html.fromHtml(tour.getName()));
        ((TextView) findViewById(R.id.city)).setText(tour.getCity());
        // A distance of 0 shows the not-available text instead of a converted distance.
        String distance = Float.parseFloat(tour.getDistance()) == 0 ? getString(R.string.parcours_na)
                : Utils.getDistanceAsSelectedUnit(this, tour.getDistance());
        ((TextView) findViewById(R.id.tv_distance)).setText(distance);
        ((TextView) findViewById(R.id.tv_noOfPOI)).setText(tour.getPoiCount());
        ((TextView) findViewById(R.id.tv_size)).setText(tour.getSize() + " mb");
        ((TextView) findViewById(R.id.tv_org_name)).setText(tour.getOrgName());

        TextView description = findViewById(R.id.desc);
        description.setMovementMethod(LinkMovementMethod.getInstance());
        description.setText(Html.fromHtml(Utils.cleanString(tour.getDescription(this))));

        TextView languages = findViewById(R.id.button_languages);
        languages.setMovementMethod(LinkMovementMethod.getInstance());
        languages.setText(new LanguageStringBuilder(this).get(tour, true, true), TextView.BufferType.SPANNABLE);

        // Picks the drawable named "transport_" plus the transport type, e.g. transport_bike;
        // getIdentifier returns 0 when no such drawable exists, and the foot icon is used.
        int transport = getResources().getIdentifier("transport_" + tour.getTransport(), "drawable", getPackageName());
        ((ImageView) findViewById(R.id.img_transport)).setImageResource(transport != 0 ? transport : R.drawable.transport_foot);

        ImageView image = findViewById(R.id.img);
        Glide.with(this)
                .load(Utils.getEnvironmentUrl(this) + tour.getThumbBase())
                .apply(new RequestOptions().transform(new RoundedCorners(10)))
                .fallback(R.drawable.thumb_image_default)
                .listener(new ProgressRequestListener(image, (ProgressBar) findViewById(R.id.progress_bar)))
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(image);

        // The sub-tours button appears only for a circuit head; the actions layout is revealed
        // last, once tour is set.
        findViewById(R.id.button_sub_tours).setVisibility(tour.isCircuitHead() ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_actions).setVisibility(View.VISIBLE);
    }

    public void openMap(View view) {
        AnalyticsUtils.trackEvent("ui_action", "button_press", "Map from tour page - " + tour.getName());
        Intent intent = new Intent(this, MapActivity.class);
        intent.putExtra("tourId", tour.getId());
        startActivity(intent);
    }

    public void download(View view) {
        // Storage is checked first; if the service is not connected yet, the click is ignored
        // without a message.
        if (!Utils.isSdAvailable()) {
            showAlert(R.string.hdr_error, R.string.dia_sd_unavailable, false);
            return;
        }
        if (preloadTourService == null) {
            return;
        }
        AnalyticsUtils.trackEvent("ui_action", "button_press", "Download from tour page - " + tour.getName());
        // Downloads from the same getFullCircuit URL that loaded this page.
        preloadTourService.startPreload(Utils.getApiUrl(this) + "getFullCircuit/" + tour.getId() + "/?callback=no", tour.getId(), false);
        Button button = (Button) view;
        // The button is disabled so that a second click cannot start the download twice.
        button.setEnabled(false);
        button.setText(R.string.hdr_downloading);
    }

    public void openOrganizationTours(View view) {
        LoaderManager.getInstance(this).restartLoader(LOADER_CATALOG, null, catalogCallbacks);
    }

    public void openSubTours(View view) {
        Intent intent = new Intent(this, SearchResultsActivity.class);
        intent.putExtra("searchSubTours", true);
        intent.putExtra("id_circuit", tour.getId());
        intent.putExtra("useTitle", true);
        intent.putExtra("title", tour.getName());
        startActivity(intent);
    }

    private void showAlert(int title, int message, boolean closing) {
        DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        dialog.setCancelable(false);
        dialog.setDialogTitle(getString(title));
        dialog.setDialogMessage(getString(message));
        dialog.setDismissButtonLabel("Ok");
        // Passed to the dialog; the load error passes true and the storage error passes false.
        dialog.setIsClosingActivity(closing);
        dialog.show(getSupportFragmentManager(), "showAlert");
    }
}
