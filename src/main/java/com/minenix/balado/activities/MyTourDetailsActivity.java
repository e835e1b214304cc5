/*
 * Shows the details of a tour stored on the device and lets the user open it on the offline map.
 * onCreate takes the tour id from a link URI's first path segment or from the tourId extra. In the
 * extra case it tries TourManager's preloaded tour first; otherwise it reads the tour row from the
 * local database, parses its JSON into Poi and Content models and builds a TourFull through
 * TourManager. showResult then fills the views, and getParsedDescription rewrites web tour links
 * in the description into in-app links when there is no network. While the screen is visible, the
 * activity binds to AudioPlayerService only to stop playback.
 */
package com.minenix.balado.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.minenix.balado.R;
import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.fragments.DialogFragmentAlertOneButton;
import com.minenix.balado.models.Content;
import com.minenix.balado.models.Poi;
import com.minenix.balado.models.TourFull;
import com.minenix.balado.models.TourManager;
import com.minenix.balado.services.AudioPlayerService;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageStringBuilder;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.ProgressRequestListener;
import com.minenix.balado.utilities.Utils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.livefront.bridge.Bridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyTourDetailsActivity extends BaseActivity {

    private static final String TAG = MyTourDetailsActivity.class.getName();

    // Link fragments identifying tour pages on the tour websites
    private static final String BALADODISCOVERY_LINKS = "walkingtours-en.example/circuits/";
    private static final String BALADODECOUVERTE_LINKS = "walkingtours-fr.example/circuits/";

    /**
     * Stays 0 when a link has no path segment, and is -1 when the tourId extra is missing.
     */
    private int id_circuit;

    private TextView distance;
    private TextView noOfPoi;
    private TextView size;
    private TextView orgName;
    private TextView name;
    private TextView city;
    private TextView desc;
    private ImageView imgTransport;
    private ImageView img;
    private ProgressBar progressBar;
    private TextView languages;

    /**
     * Set either by the TourManager lookup or by the database parse; if it is still null at the
     * end of onCreate, the activity finishes.
     */
    private TourFull tour;

    /**
     * Built once in onCreate; showResult uses it to render the languages line as clickable spans.
     */
    private LanguageStringBuilder langStringBuilder;

    private Intent mAudioPlayerServiceIntent;
    private final ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final AudioPlayerService.LocalBinder binder = (AudioPlayerService.LocalBinder) service;
            // The connection is used only for this call: stopAudioPlayer(true) runs as soon as the
            // service is connected, and nothing else touches the service.
            binder.getService().stopAudioPlayer(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // With flags 0, bindService does not create the service, so the connection, and the stop,
        // only happen when the player service already exists.
        bindService(mAudioPlayerServiceIntent, mAudioServiceConnection, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the bind in onStart, so the connection is released each time the screen
        // leaves view.
        unbindService(mAudioServiceConnection);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Bridge saves this activity's state; onCreate restores it only when a saved bundle
        // exists, and onDestroy clears it.
        Bridge.saveInstanceState(this, bundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action-bar home arrow closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Bound by ButterKnife.bind in onCreate; it opens the offline map for the shown tour and
     * passes the id under tourId, the same key this activity reads.
     */
    @OnClick(R.id.button_consult)
    public void consult(@SuppressWarnings("unused") View view) {
        // Track button press
        AnalyticsUtils.trackEvent("ui_action", "button_press", "Consult from My tours - " + tour.getName());

        Intent intent = new Intent(this, OfflineMapActivity.class);
        intent.putExtra("tourId", tour.getId());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clear the bridge
        Bridge.clear(this);
    }

    /**
     * Fills every view from tour, so it must run only after the views have been looked up and tour
     * is non-null, which is the order onCreate follows.
     */
    private void showResult() {
        name.setText(Html.fromHtml(tour.getName()));
        city.setText(tour.getCity());


        // The distance arrives as a string; exactly 0 shows the not-available text instead of a
        // value in a unit.
        if (Float.parseFloat(tour.getDistance()) == 0) {
            distance.setText(this.getResources().getString(R.string.parcours_na));
        } else {
            // Convert the distance into the selected unit
            String d = Utils.getDistanceAsSelectedUnit(this, tour.getDistance());

            if (d == null) {
                d = "";
            }
            // Use a comma as decimal separator in French
            if (LanguageUtils.getCurrentLang(this) == Language.FR) {
                // replaceAll takes a regex, so the dot is escaped to match only literal dots; for
                // example, 3.5 becomes 3,5.
                distance.setText(d.replaceAll("\\.", ","));
            } else {
                distance.setText(d);
            }
        }

        // The size gets a fixed suffix, so 12 is shown as "12 mb".
        size.setText(tour.getSize() + " mb");

        noOfPoi.setText(tour.getPoiCount());

        desc.getLinksClickable();
        // LinkMovementMethod makes links in the HTML description tappable, including the in-app
        // links that getParsedDescription may insert.
        desc.setMovementMethod(LinkMovementMethod.getInstance());
        // The description is processed in this order: offline link rewriting, then
        // Utils.cleanString, then HTML parsing.
        desc.setText(Html.fromHtml(Utils.cleanString(getParsedDescription(tour.getDescription(this)))));

        // Both a null path and the literal text "null" skip the image load.
        if (tour.getLocalThumbPath() != null && !tour.getLocalThumbPath().equals("null")) {

            // The stored thumb path becomes the resized image's path, matching how onCreate built
            // it: on high-density screens "thumbHD" is replaced, otherwise "thumb". For example,
            // folder/12/thumbHD/a.jpg becomes folder/12/resized/a.jpg.
            if(Utils.isHighDensity(this))
                Glide.with(this)
                        .load(tour.getLocalThumbPath().replace("thumbHD", "resized"))
                        .apply(new RequestOptions().transform(new RoundedCorners(10)))
                        .fallback(R.drawable.thumb_image_default)
                        .listener(new ProgressRequestListener(img, progressBar))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(img);
            else
                Glide.with(this)
                        .load(tour.getLocalThumbPath().replace("thumb", "resized"))
                        .apply(new RequestOptions().transform(new RoundedCorners(10)))
                        .fallback(R.drawable.thumb_image_default)
                        .listener(new ProgressRequestListener(img, progressBar))
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(img);
        }

        // Any transport value not listed here shows the foot icon.
        switch (tour.getTransport()) {
            case "car":
                imgTransport.setImageResource(R.drawable.transport_car);
                break;
            case "foot":
                imgTransport.setImageResource(R.drawable.transport_foot);
                break;
            case "bike":
                imgTransport.setImageResource(R.drawable.transport_bike);
                break;
            case "horse":
                imgTransport.setImageResource(R.drawable.transport_horse);
                break;
            case "train":
                imgTransport.setImageResource(R.drawable.transport_train);
                break;
            case "boat":
                imgTransport.setImageResource(R.drawable.transport_boat);
                break;
            case "snowmobile":
                imgTransport.setImageResource(R.drawable.transport_snowmobile);
                break;
            case "atv":
                imgTransport.setImageResource(R.drawable.transport_atv);
                break;
            default:
                imgTransport.setImageResource(R.drawable.transport_foot);
                break;
        }
        languages.setMovementMethod(LinkMovementMethod.getInstance());
        // The builder returns spanned text; the SPANNABLE buffer and the movement method keep its
        // links clickable.
        languages.setText(langStringBuilder.get(tour, false, false) , TextView.BufferType.SPANNABLE);
        languages.setClickable(true);

        orgName.setText(tour.getOrgName());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view is set and bound before any lookup; ButterKnife.bind also wires the
        // consult click.
        setContentView(R.layout.activity_my_tour_details);
        ButterKnife.bind(this);

        // Show an error dialog in case SD card unavailable
        if (!Utils.isSdAvailable())
            showSdUnavailableDialog();

        langStringBuilder = new LanguageStringBuilder(this);

        // A URI means the screen was opened from a link, such as an in-app link written by
        // getParsedDescription. For example, circuits/12 has the path segments [12], so the id is
        // 12.
        Uri intentData = getIntent().getData();

        if (intentData != null) {
            // Extract the tour id from uri
            List<String> param = intentData.getPathSegments();
            try {
                // With no path segment, get(0) throws; that exception is caught below, id_circuit
                // stays 0 and loading goes on.
                String tourId = param.get(0);
                if (tourId != null)
                    id_circuit = Integer.parseInt(tourId);
                else
                    throw new Exception();
            } catch (NumberFormatException nfe) {
                // Display a toast if the id is not a number
                Toast.makeText(getApplicationContext(), getString(R.string.dia_tour_not_preloaded), Toast.LENGTH_LONG).show();
                // Kill the activity
                this.finish();
                // return skips the rest of onCreate, so no views are looked up and the service
                // intent is not created.
                return;
            } catch (Exception e) {
                // Any other failure is logged and reported, and onCreate carries on with whatever
                // value id_circuit holds.
                Log.e(TAG, e.getMessage());
                FirebaseCrashlytics.getInstance().log("Error parsing in MyToursDetailsActivity " + e.getMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            Intent intent = getIntent();
            id_circuit = intent.getIntExtra("tourId", -1);
            // When TourManager already holds the tour, the database step below is skipped; the
            // link path always reads the database.
            tour = TourManager.getPreloadedTour(id_circuit);
        }

        if (savedInstanceState != null)
            Bridge.restoreInstanceState(this, savedInstanceState);

        imgTransport = findViewById(R.id.img_transport);
        name = findViewById(R.id.name);
        city = findViewById(R.id.city);
        desc = findViewById(R.id.desc);
        distance = findViewById(R.id.tv_distance);
        noOfPoi = findViewById(R.id.tv_noOfPOI);
        size = findViewById(R.id.tv_size);
        orgName = findViewById(R.id.tv_org_name);
        img = findViewById(R.id.img);
        progressBar = findViewById(R.id.progress_bar);
        languages = findViewById(R.id.button_languages);

        // Taken for every link, and for an extra when TourManager had no tour under that id.
        if (tour == null) {
            BaladoDatabaseManager databaseManager = new BaladoDatabaseManager(this);
            try {
                // Fetch the tour
                ArrayList<Object> resultArr = databaseManager.getTourRowAsArray(id_circuit);

                // If tour found, display the content
                if (resultArr.size() > 0) {
                    String tourJson = (String) resultArr.get(3);
                    String circuitTitle = String.valueOf(resultArr.get(1));

                    // Parse JSON
                    JSONArray jArray = new JSONArray(tourJson);

                    // Each entry in the array builds a new tour, so with several entries tour ends
                    // up as the last one.
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject c = jArray.getJSONObject(i);
                        // city holds a single object, which is wrapped in brackets and parsed as a
                        // one-element array to get it as a JSONObject.
                        String cityIs = "[" + c.getString("city") + "]";

                        JSONArray jarrayCityArray = new JSONArray(cityIs);
                        JSONObject jb = jarrayCityArray.getJSONObject(0);

                        String localImagePath;
                        String circuitImagePath = c.getString("circuit_imagepath");

                        // The local thumb path mirrors the download layout: the default image maps
                        // to default_thumbHD.jpg or default_thumb.png, and other images swap
                        // upload_pic/resized for thumbHD or thumb. For example,
                        // upload_pic/resized/a.jpg for tour 12 gives the tours folder plus
                        // 12/thumbHD/a.jpg.
                        if (Utils.isHighDensity(this)) {
                            // Set HD thumb image path
                            if (circuitImagePath.equals("images/default_image.png")) {
                                String thumb = circuitImagePath.replace("images/default_image.png", "default_thumbHD.jpg");
                                localImagePath = Utils.getMyToursFolder(this) + id_circuit + "/" + thumb;
                            } else {
                                String thumb = circuitImagePath.replace("upload_pic/resized", "thumbHD");
                                localImagePath = Utils.getMyToursFolder(this) + id_circuit + "/" + thumb;
                            }
                        } else {
                            // Set thumb image path
                            if (circuitImagePath.equals("images/default_image.png")) {
                                String thumb = circuitImagePath.replace("images/default_image", "default_thumb");
                                localImagePath = Utils.getMyToursFolder(this) + id_circuit + "/" + thumb;
                            } else {
                                String thumb = circuitImagePath.replace("upload_pic/resized", "thumb");
                                localImagePath = Utils.getMyToursFolder(this) + id_circuit + "/" + thumb;
                            }
                        }

                        // Create array of pois
                        JSONArray poiArray = new JSONArray(c.getString("poi"));
                        ArrayList<Poi> pois = new ArrayList<>(poiArray.length());

                        // Create model for each poi and add in array
                        for (int j = 0; j < poiArray.length(); j++) {
                            JSONObject poiJson = poiArray.getJSONObject(j);

                            ArrayList<Content> contents = null;
                            // Parse content
                            if (!poiJson.getString("content").equals("null")) {
                                JSONArray contentArray = new JSONArray(poiJson.getString("content"));
                                contents = new ArrayList<>(contentArray.length());
                                for (int k = 0; k < contentArray.length(); k++) {
                                    JSONObject contentJson = contentArray.getJSONObject(k);
                                    // content_order arrives as a string and is parsed to int; a
                                    // non-numeric value throws and ends the whole load in the
                                    // outer catch.
                                    Content content = new Content(contentJson.getString("content_id"),
                                            Integer.parseInt(contentJson.getString("content_order")),
                                            contentJson.getString("title"),
                                            contentJson.getString("description"),
                                            contentJson.getString("lang"),
                                            contentJson.getString("type"),
                                            contentJson.getString("first_posted"),
                                            contentJson.getString("last_updated"),
                                            contentJson.getString("metadata")
                                    );
                                    contents.add(content);
                                }
                            }

                            Poi poi = new Poi(Integer.parseInt(poiJson.getString("poi_id")),
                                    poiJson.getString("poi_name"),
                                    poiJson.getString("lat"),
                                    poiJson.getString("long"),
                                    poiJson.getString("first_posted"),
                                    poiJson.getString("last_updated"),
                                    poiJson.getString("city"),
                                    contents);

                            pois.add(poi);
                        }

                        String rating;
                        // The rating is the average score, so a total score of 45 over a counter
                        // of 10 gives 4.5; a counter of "0" gives "0" instead of dividing.
                        if (!c.getString("rating_total_counter").equals("0")) {
                            rating = String.valueOf(Float.parseFloat(c.getString("rating_total_score")) / Float.parseFloat(c.getString("rating_total_counter")));
                        } else {
                            rating = "0";
                        }

                        int id = Integer.parseInt(c.getString("circuit_id"));
                        int orgId = Integer.parseInt(c.getString("org_id"));
                        String _orgName = c.getString("org_name");
                        String _name = c.getString("title");
                        String slug = c.getString("slug");
                        String _description = c.getString("description");
                        String price = c.getString("price");
                        String size = c.getString("size");
                        String distance = c.getString("length");
                        String poiCount = c.getString("poi_count");
                        // These flags arrive as numeric strings, and only 1 counts as true.
                        boolean isLinked = Integer.parseInt(c.getString("is_linked")) == 1;
                        String cityName = jb.getString("name");
                        String transport = c.getString("type_transport");
                        String _language = c.getString("language");
                        float ratingCount = Float.parseFloat(rating);
                        boolean isFeatured = Integer.parseInt(c.getString("is_featured")) == 1;
                        boolean isHead = Integer.parseInt(c.getString("is_circuit_head")) == 1;
                        boolean useCustomMap = Integer.parseInt(c.getString("use_custom_map")) == 1;
                        String customMapMetadata = c.getString("custom_map_metadata");

                        // The created tour is kept as tour, and its translations are added to it
                        // after creation.
                        tour = TourManager.createPreloadedTour(id,
                                orgId,
                                _orgName,
                                _name,
                                slug,
                                _description,
                                circuitTitle,
                                price,
                                size,
                                distance,
                                poiCount,
                                isLinked,
                                localImagePath,
                                circuitImagePath,
                                cityName,
                                transport,
                                _language,
                                ratingCount,
                                isFeatured,
                                isHead,
                                useCustomMap,
                                customMapMetadata,
                                pois
                        );

                        // Determine the languages into which the tour has been translated
                        boolean hasOtherLang = Boolean.parseBoolean(c.getString("hasOtherLang"));

                        if(hasOtherLang) {
                            // Add each translation that has a tour id (the part before the '/')
                            if(!c.getString("id_circuit_fr").equals("0")) {
                                // Each id field is "0" when there is no translation, or an id
                                // followed by '/'. The part before the slash is the translated
                                // tour id, so "34/x" gives 34, stored with that language's order
                                // value.
                                String frenchIdCircuitId = c.getString("id_circuit_fr").substring(0, c.getString("id_circuit_fr").indexOf('/'));
                                tour.addLanguage(Language.FR, Integer.parseInt(frenchIdCircuitId), c.getInt("circuitOrder"));
                            }

                            if(!c.getString("id_circuit_en").equals("0")) {
                                String englishIdCircuitId = c.getString("id_circuit_en").substring(0, c.getString("id_circuit_en").indexOf('/'));
                                tour.addLanguage(Language.EN, Integer.parseInt(englishIdCircuitId), c.getInt("circuitOrderEn"));
                            }

                            if(!c.getString("id_circuit_es").equals("0")) {
                                String spanishIdCircuitId = c.getString("id_circuit_es").substring(0, c.getString("id_circuit_es").indexOf('/'));
                                tour.addLanguage(Language.ES, Integer.parseInt(spanishIdCircuitId), c.getInt("circuitOrderEs"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is reported and swallowed. tour stays null, so the screen tells it
                // and closes, unless it was already built, as when a translation id fails to parse.
                Utils.error(e);
            } finally {
                // Release database
                databaseManager.close();
            }
        }

        if (tour != null) {
            showResult();
        } else {
            // No stored tour under this id: told as for a "not_found" link
            Toast.makeText(getApplicationContext(), getString(R.string.dia_tour_not_preloaded), Toast.LENGTH_LONG).show();
            finish();
        }

        // Reached on every path except the early return; onStart binds with this intent.
        mAudioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
    }

    /**
     * Shows a dialog to alert the user that he cannot continue
     * given the fact that SD card is not accessible.
     */
    private void showSdUnavailableDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragmentAlertOneButton reset = new DialogFragmentAlertOneButton();
        reset.setCancelable(true);
        reset.setDialogTitle(getResources().getString(R.string.hdr_error));
        reset.setDialogMessage(getResources().getString(R.string.dia_sd_unavailable));
        reset.setDismissButtonLabel("Ok");
        reset.setIsClosingActivity(true);
        reset.show(fm, "showSdUnavailableDialog");
    }

    /**
     * When offline, rewrites links to tour pages into in-app links,
     * pointing to the stored tour or to a not-found page.
     */
    private String getParsedDescription(String description) {
        // Rewriting happens only without a network; when online, the links keep pointing at the
        // web pages.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if(!Utils.isNetworkAvailable(connectivityManager)) {
            // Each link pulled from the text is matched case-insensitively against the two site
            // fragments.
            for(String link : Utils.pullLinks(description)) {
                if(link.toLowerCase().contains(BALADODECOUVERTE_LINKS) || link.toLowerCase().contains(BALADODISCOVERY_LINKS)) {
                    // The path of a tour link is taken as circuits followed by the id, so
                    // /circuits/57 gives [circuits, 57] and the id 57.
                    List<String> params = Uri.parse(link).getPathSegments();
                    if(params != null) {
                        String idCircuit = "0";
                        try {
                            // A link with only one path segment ends the pass at once: the
                            // description is returned as rewritten so far, and later links stay as
                            // they are.
                            if(params.size() == 1)
                                return description;
                            // The parse and valueOf pair normalizes the id, so "057" gives "57";
                            // if parsing fails, idCircuit stays "0" and the lookup uses id 0.
                            idCircuit = String.valueOf(Integer.parseInt(params.get(1)));
                        } catch (Exception e) {
                            Log.e(TAG, "There was a problem getting id of the tour");
                        }

                        // Open the database
                        BaladoDatabaseManager baladoDatabaseManager = new BaladoDatabaseManager(this);

                        try {
                            // Fetch the row
                            ArrayList<Object> resultArr = baladoDatabaseManager.getTourRowAsArray(Integer.parseInt(idCircuit));

                            // If tour found, rewrite the link
                            if (resultArr.size() > 0) {
                                // replace rewrites every occurrence of the link. A stored tour
                                // gets an in-app link whose first path segment onCreate reads as
                                // the id; the not_found form makes onCreate show a toast and
                                // finish.
                                description = description.replace(link, "com.minenix.balado://circuits/" + idCircuit);
                            } else {
                                description = description.replace(link, "com.minenix.balado://circuits/not_found");
                            }
                        } catch (Exception e) {
                            Utils.error(e);
                        } finally {
                            // Release database
                            baladoDatabaseManager.close();
                        }
                    }
                    else
                        return description;
                }
            }
        }
        return description;
    }

}
