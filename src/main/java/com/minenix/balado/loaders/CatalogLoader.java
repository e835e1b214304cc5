/*
 * Loads the tour catalog from the API on a background thread and turns each JSON entry into a Tour
 * localized to the current language. onStartLoading delivers the cached list and starts a load
 * when none is cached or the content changed. loadInBackground fetches and parses the catalog, and
 * deliverResult swaps the cache and forwards the result when the loader is started. onStopLoading
 * cancels, and onReset cancels and drops the cache. A failed fetch or JSON error yields the tours
 * parsed so far, and an empty list if none were parsed.
 */
package com.minenix.balado.loaders;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.loader.content.AsyncTaskLoader;

import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.HttpConnection;
import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogLoader extends AsyncTaskLoader<ArrayList<Tour>> {

    private static final String TAG = CatalogLoader.class.getName();
    /**
     * Runs after super(context), so getContext is set. The code is read once per loader and used
     * as the suffix of localized JSON keys.
     */
    private final String currentLangCode = LanguageUtils.getCurrentLangCode(getContext());
    /**
     * Chooses between HD and normal thumbnails, fixed when the loader is built.
     */
    private final Boolean isHighDensity;
    public final PackageManager pm;

    /**
     * Cached result, shared by deliverResult, onStartLoading and onReset.
     */
    private ArrayList<Tour> tours;

    public CatalogLoader(Context context) {
        super(context);
        isHighDensity = Utils.isHighDensity(context);

        //get PackageManager
        pm = getContext().getPackageManager();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Gives the client the cached list at once, without waiting for a reload.
        if (tours != null)
            deliverResult(tours);

        // takeContentChanged also clears the changed flag, so one change triggers one reload.
        if (takeContentChanged() || tours == null)
            forceLoad();
    }

    @Override
    public ArrayList<Tour> loadInBackground() {
        String url = Utils.getApiUrl(getContext()) + "getSimpleListCatalogV2/newApi?callback=no";
        // If the fetch fails, "[]" remains, getJSONObject(0) then throws, and the catch below
        // returns an empty list.
        String result = new JSONArray().toString();
        ArrayList<Tour> tours = new ArrayList<>();

        try {
            // The response is wrapped in brackets so it parses as a one-element array whose first
            // object carries "results".
            result = "[" + new HttpConnection(getContext(), url, "get", null).getResult() + "]";
        } catch (Exception e) {
            Utils.error(TAG, "Exception fetching catalog", e);
        }

        //Parse result
        try {
            tours = new ArrayList<>();
            JSONArray jarray = new JSONArray(result);
            // "results" is read as text and parsed again, so it may hold a JSON array or a string
            // containing one.
            JSONArray liste = new JSONArray(jarray.getJSONObject(0).getString("results"));

            String[] lstimages = new String[liste.length()];
            String[] ratings   = new String[liste.length()];
            for (int i = 0; i < liste.length(); i++) {
                JSONObject objTour = liste.getJSONObject(i);

                // The counter is compared as text, and the rating is the total score divided by
                // the counter. For example, score "9" and counter "2" give "4.5", while a counter
                // of "0" gives "0".
                if (!objTour.getString("rating_total_counter").equals("0"))
                    ratings[i] = String.valueOf( Float.parseFloat(objTour.getString("rating_total_score")) / Float.parseFloat(objTour.getString("rating_total_counter")));
                else
                    ratings[i] = "0";

                lstimages[i] = objTour.getString("circuit_imagepath");
                // In the image path, every "resized" becomes "thumbHD" or "thumb", and the
                // environment URL is prefixed. The default image maps to a fixed default thumbnail
                // instead.
                if (isHighDensity) {
                    if (lstimages[i].equals("images/default_image.png"))
                        lstimages[i] = Utils.getEnvironmentUrl(getContext()) + "images/default_thumbHD.jpg";
                    else {
                        lstimages[i] = lstimages[i].replace("resized", "thumbHD");
                        lstimages[i] = Utils.getEnvironmentUrl(getContext()) + lstimages[i];
                    }
                } else {
                    if (lstimages[i].equals("images/default_image.png"))
                        lstimages[i] = Utils.getEnvironmentUrl(getContext()) + "images/default_thumb.png";
                    else {
                        lstimages[i] = lstimages[i].replace("resized", "thumb");
                        lstimages[i] = Utils.getEnvironmentUrl(getContext()) + lstimages[i];
                    }
                }

                // getString returns "null" for a JSON null and throws for a missing key, which
                // ends parsing for this and all later entries.
                String cityName   = objTour.getString("city_name_" + currentLangCode);
                String stateName  = objTour.getString("state_name_" + currentLangCode);
                String countryName;
                //City name
                if (cityName.equals("null")) {
                    // A city missing in the current language falls back to English.
                    cityName = objTour.getString("city_name_en");
                }

                //State name
                if (stateName.equals("null"))
                    stateName = objTour.getString("state_name_en");
                // A state still null after the English fallback is left out of the address.
                if (stateName.equals("null"))
                    stateName = null;

                //Country name
                countryName = objTour.getString("country_nom_" + currentLangCode);

                //Address name
                String addressName = null;
                // For example, "Lyon" with no state gives "Lyon, France", and "Montreal" with
                // state "Quebec" gives "Montreal (Quebec), Canada".
                if (stateName == null)
                    addressName = cityName + ", " + countryName;
                else
                    addressName = cityName + " (" + stateName + ")" + ", " + countryName;

                // Numeric fields arrive as strings and are parsed here, and only JSONException is
                // caught around this loop.
                Tour tour = new Tour(
                        Integer.parseInt(objTour.getString("circuit_id")),
                        objTour.getString("title"),
                        Integer.parseInt(objTour.getString("org_id")),
                        objTour.getString("org_name"),
                        objTour.getString("moderation_date"),
                        objTour.getString("price"),
                        null,
                        null,
                        lstimages[i],
                        addressName,
                        objTour.getString("type_transport"),
                        objTour.getString("language"),
                        Float.parseFloat(ratings[i]),
                        Integer.parseInt(objTour.getString("is_featured")),
                        Integer.parseInt(objTour.getString("is_circuit_head")),
                        Integer.parseInt(objTour.getString("poi_count")));

                //Add localized tour ids
                switch (LanguageUtils.getCurrentLang(getContext())) {
                    // The tour's own id is registered under the current language with that
                    // language's order field. The per-language ids below may add further entries,
                    // including one for the same language.
                    case FR:
                        tour.addLanguage(Language.FR,
                                Integer.parseInt(objTour.getString("circuit_id")),
                                Integer.parseInt(objTour.getString("circuitOrder")));
                        break;

                    case EN:
                        tour.addLanguage(Language.EN,
                                Integer.parseInt(objTour.getString("circuit_id")),
                                Integer.parseInt(objTour.getString("circuitOrderEn")));
                        break;

                    case ES:
                        tour.addLanguage(Language.ES,
                                Integer.parseInt(objTour.getString("circuit_id")),
                                Integer.parseInt(objTour.getString("circuitOrderEs")));
                        break;
                }

                // Each translation id is added only when the catalog gives one, that is, when the
                // value is not JSON null.
                if (!objTour.getString("id_circuit_fr").equals("null")) {
                    tour.addLanguage(Language.FR,
                            Integer.parseInt(objTour.getString("id_circuit_fr")),
                            Integer.parseInt(objTour.getString("circuitOrder")));
                }

                if (!objTour.getString("id_circuit_en").equals("null")) {
                    tour.addLanguage(Language.EN,
                            Integer.parseInt(objTour.getString("id_circuit_en")),
                            Integer.parseInt(objTour.getString("circuitOrderEn")));
                }

                if (!objTour.getString("id_circuit_es").equals("null")) {
                    tour.addLanguage(Language.ES,
                            Integer.parseInt(objTour.getString("id_circuit_es")),
                            Integer.parseInt(objTour.getString("circuitOrderEs")));
                }

                tours.add(tour);
            }
        } catch (JSONException e) {
            Utils.error(TAG, "Error parsing JSON", e);
        }
        // Returns the list even after a parse error, keeping the tours added before the error.
        return tours;
    }

    @Override
    public void deliverResult(ArrayList<Tour> data) {
        // A result that arrives while the loader is reset is released, but it is still stored
        // below.
        if (isReset()) {
            // A result came in while the loader is reset. We
            // don't need the result.
            if (data != null) {
                onReleaseResources(data);
            }
        }
        // The old list is kept until the new one has been delivered, then released.
        ArrayList<Tour> oldTours = tours;
        tours = data;

        if (isStarted()) {
            // If the Loader is in a started state, have the superclass deliver the
            // results to the client.
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldTours != null) {
            onReleaseResources(oldTours);
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(ArrayList<Tour> data) {
        // A cancelled load's list is released instead of being cached.
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data'
        // if needed.
        onReleaseResources(data);
    }

    @Override
    protected void onReset() {
        // Cancels any running load, then drops the cache so the next start loads again.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'tours'
        // if needed.
        if (tours != null) {
            onReleaseResources(tours);
            tours = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    private void onReleaseResources(ArrayList<Tour> data) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }
}
