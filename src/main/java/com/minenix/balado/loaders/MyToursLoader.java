/*
 * Reads every saved tour row from the local database in the background and turns its stored JSON
 * into a list of PreloadedTourFull objects with their points of interest, contents, local
 * thumbnail path, rating average and language links. onStartLoading hands out the cached list and
 * decides whether to reload; loadInBackground builds a fresh list; deliverResult swaps it into the
 * tours field that onStartLoading and onReset read. The string arrays are working state filled row
 * by row during one background load.
 */
package com.minenix.balado.loaders;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.loader.content.AsyncTaskLoader;

import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.models.Content;
import com.minenix.balado.models.Poi;
import com.minenix.balado.models.PreloadedTourFull;
import com.minenix.balado.models.TourManager;
import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyToursLoader extends AsyncTaskLoader<List<PreloadedTourFull>> {

    private static final String TAG = MyToursLoader.class.getName();

    // Holds the loaded tours
    private List<PreloadedTourFull> tours;

    // Stored tour data read from the database
    private String[] idCircuit, dates, tourString, thumbImage, city;

    /**
     * Fixed at construction; decides whether the HD thumbnail is tried first when building
     * thumbnail paths.
     */
    private final boolean isHighDensity;


    // The PackageManager of the context
    public final PackageManager pm;

    public MyToursLoader(Context context){
        super(context);
        isHighDensity = Utils.isHighDensity(context);
        pm = getContext().getPackageManager();
    }


    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // If we currently have a result available, deliver it immediately.
        if (tours != null)
            deliverResult(tours);

        // A new background load runs only when the loader was told the content changed or no list
        // exists yet; otherwise the cached list just delivered is kept.
        if (takeContentChanged() || tours == null)
            forceLoad();
    }

    @Override
    public List<PreloadedTourFull> loadInBackground() {

        // This local list shadows the field and is what gets returned; the field only changes when
        // the result passes through deliverResult.
        List<PreloadedTourFull> tours = new ArrayList<>();
        BaladoDatabaseManager db = null;

        try {
            db = new BaladoDatabaseManager(getContext());
            // Each row is read by position: index 0 is the tour id, 1 the saved date and 3 the
            // tour JSON; index 2 is not read.
            ArrayList<ArrayList<Object>> rawOldTours = db.getAllRowsAsArrays();
            // With no rows the arrays are left untouched and an empty list is returned.
            if(rawOldTours.size() != 0) {
                idCircuit = new String[rawOldTours.size()];
                dates = new String[rawOldTours.size()];
                tourString = new String[rawOldTours.size()];

                for (int i = 0; i < rawOldTours.size(); i++) {
                    ArrayList<Object> arrayRow = rawOldTours.get(i);
                    idCircuit[i] = String.valueOf(arrayRow.get(0));
                    dates[i] = String.valueOf((arrayRow.get(1)));
                    tourString[i] = (String) arrayRow.get(3);
                }

                // Parse the stored tours
                tours = new ArrayList<>();
                JSONObject eachOffer, eachPoi, eachContent;
                thumbImage = new String[tourString.length];
                city = new String[tourString.length];
                for (int i = 0; i < rawOldTours.size(); i++) {
                    // The stored text is a JSON array, and each object in it becomes one tour tied
                    // to this row's id and date.
                    JSONArray tourArray = new JSONArray(tourString[i]);
                    for (int j = 0; j < tourArray.length(); j++) {
                        eachOffer = tourArray.getJSONObject(j);
                        // The city value is stored as the text of one JSON object, so wrapping it
                        // in brackets lets it parse as a one-element array whose first object
                        // gives the city name.
                        JSONArray cityArr = new JSONArray("[" + eachOffer.getString("city") + "]");
                        JSONObject cityObject = cityArr.getJSONObject(0);
                        thumbImage[i] = eachOffer.getString("circuit_imagepath");

                        // The thumbnail path is the row's tours folder plus the tour id plus a
                        // rewritten image path; on high density screens the thumbHD file is
                        // preferred and thumb is used only if that file is missing, and otherwise
                        // the order is reversed.
                        if (isHighDensity) {
                            if (thumbImage[i].equals("images/default_image.png")) {
                                // The default image maps to a fixed default_thumbHD.jpg inside the
                                // tour's folder.
                                String x = thumbImage[i].replace("images/default_image.png", "default_thumbHD.jpg");
                                thumbImage[i] = Utils.getMyToursFolder(getContext()) + idCircuit[i] + "/" + x;
                            } else {
                                String x = thumbImage[i].replace("upload_pic/resized", "thumbHD");
                                File check = new File(Utils.getMyToursFolder(getContext()) + idCircuit[i] + "/" + x);
                                if (!check.exists())
                                    x = thumbImage[i].replace("upload_pic/resized", "thumb");
                                thumbImage[i] = Utils.getMyToursFolder(getContext()) + idCircuit[i] + "/" + x;
                            }
                        } else {
                            if (thumbImage[i].equals("images/default_image.png")) {
                                // Only the base name is replaced, so the .png extension is kept
                                // and the result is default_thumb.png.
                                String x = thumbImage[i].replace("images/default_image", "default_thumb");
                                thumbImage[i] = Utils.getMyToursFolder(getContext()) + idCircuit[i] + "/" + x;
                            } else {
                                String x = thumbImage[i].replace("upload_pic/resized", "thumb");
                                File check = new File(Utils.getMyToursFolder(getContext()) + idCircuit[i] + "/" + x);
                                if (!check.exists())
                                    x = thumbImage[i].replace("upload_pic/resized", "thumbHD");
                                thumbImage[i] = Utils.getMyToursFolder(getContext()) + idCircuit[i] + "/" + x;
                            }
                        }

                        // Points of interest are kept as JSON text inside the tour object and need
                        // a second parse.
                        JSONArray poiArr = new JSONArray(eachOffer.getString("poi"));
                        ArrayList<Poi> poiList = new ArrayList<>(poiArr.length());
                        for (int k = 0; k < poiArr.length(); k++) {
                            eachPoi = poiArr.getJSONObject(k);
                            ArrayList<Content> contentList = null;
                            // A content value equal to the text null leaves contentList as null
                            // for that point rather than an empty list.
                            if (!eachPoi.getString("content").equals("null")) {
                                JSONArray contentArr = new JSONArray(eachPoi.getString("content"));
                                contentList = new ArrayList<>(contentArr.length());
                                for (int l = 0; l < contentArr.length(); l++) {
                                    eachContent = contentArr.getJSONObject(l);
                                    Content c = new Content(
                                            eachContent.getString("content_id"),
                                            Integer.parseInt(eachContent.getString("content_order")),
                                            eachContent.getString("title"),
                                            eachContent.getString("description"),
                                            eachContent.getString("lang"),
                                            eachContent.getString("type"),
                                            eachContent.getString("first_posted"),
                                            eachContent.getString("last_updated"),
                                            eachContent.getString("metadata"));
                                    contentList.add(c);
                                }
                            }
                            Poi p = new Poi(Integer.parseInt(eachPoi.getString("poi_id")),
                                    eachPoi.getString("poi_name"),
                                    eachPoi.getString("lat"),
                                    eachPoi.getString("long"),
                                    eachPoi.getString("first_posted"),
                                    eachPoi.getString("last_updated"),
                                    eachPoi.getString("city"),
                                    contentList);
                            poiList.add(p);
                        }
                        float average;
                        // A counter of 0 yields an average of 0 instead of dividing; otherwise,
                        // for example, a score of 45 over a counter of 10 gives 4.5.
                        if (eachOffer.getString("rating_total_counter").equals("0"))
                            average = 0f;
                        else {
                            float total = Float.parseFloat(eachOffer.getString("rating_total_score")),
                                    counter = Float.parseFloat(eachOffer.getString("rating_total_counter"));
                            average = total / counter;
                        }

                        // The date comes from the database row, not the JSON, and both the
                        // resolved local thumbnail and the original image path are passed on.
                        PreloadedTourFull p = TourManager.createPreloadedTour(
                                Integer.parseInt(eachOffer.getString("circuit_id")),
                                Integer.parseInt(eachOffer.getString("org_id")),
                                eachOffer.getString("org_name"),
                                eachOffer.getString("title"),
                                eachOffer.getString("slug"),
                                eachOffer.getString("description"),
                                dates[i],
                                eachOffer.getString("price"),
                                eachOffer.getString("size"),
                                eachOffer.getString("length"),
                                eachOffer.getString("poi_count"),
                                Integer.parseInt(eachOffer.getString("is_linked")) == 1,
                                thumbImage[i],
                                eachOffer.getString("circuit_imagepath"),
                                cityObject.getString("name"),
                                eachOffer.getString("type_transport"),
                                eachOffer.getString("language"),
                                average,
                                Integer.parseInt(eachOffer.getString("is_featured")) == 1,
                                Integer.parseInt(eachOffer.getString("is_circuit_head")) == 1,
                                Integer.parseInt(eachOffer.getString("use_custom_map")) == 1,
                                eachOffer.getString("custom_map_metadata"),
                                poiList);

                        tours.add(p);

                        // A value of 0 means no linked tour in that language; otherwise the
                        // integer before the first slash is the linked id, so 42/abc links tour 42
                        // with the matching circuit order.
                        if (!eachOffer.getString("id_circuit_fr").equals("0"))
                            p.addLanguage(Language.FR, Integer.parseInt(eachOffer.getString("id_circuit_fr").substring(0, eachOffer.getString("id_circuit_fr").indexOf('/'))), eachOffer.getInt("circuitOrder"));
                        if (!eachOffer.getString("id_circuit_en").equals("0"))
                            p.addLanguage(Language.EN, Integer.parseInt(eachOffer.getString("id_circuit_en").substring(0, eachOffer.getString("id_circuit_en").indexOf('/'))), eachOffer.getInt("circuitOrderEn"));
                        if (!eachOffer.getString("id_circuit_es").equals("0"))
                            p.addLanguage(Language.ES, Integer.parseInt(eachOffer.getString("id_circuit_es").substring(0, eachOffer.getString("id_circuit_es").indexOf('/'))), eachOffer.getInt("circuitOrderEs"));
                    }
                }
            }
        } catch (JSONException e) {
            // Any parse or lookup failure stops the whole load, but tours already added stay in
            // the list and are returned.
            Utils.error(TAG, e);
        } catch (Exception e) {
            Utils.error(TAG, e);
        }
        // Closed after both success and failure, because every exception is caught above.
        if (db != null)
            db.close();
        return tours;
    }

    @Override
    // Sends the result of the load to the registered listener
    public void deliverResult(List<PreloadedTourFull> data) {
        // A result arriving after reset is released but still stored and passed on below.
        if (isReset() && data != null)
            // The Loader has been reset; ignore the result and release the resources
            onReleaseResources(data);

        // The previous list is kept aside so it can be released only after the new one has been
        // handed out.
        List<PreloadedTourFull> oldTours = tours;
        tours = data;

        if (isStarted())
            // If the Loader is in a started state, deliver result immediately
            super.deliverResult(data);

        if (oldTours != null)
            // Release the resources of the previous data
            onReleaseResources(oldTours);
    }

    /**
     * Handles a request to stop the loader
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load
     */
    @Override
    public void onCanceled(List<PreloadedTourFull> data) {
        // Results of cancelled loads are dropped without being cached.
        super.onCanceled(data);

        // Release the resources of the canceled data if possible
        onReleaseResources(data);
    }

    /**
     * Handles a request to completely reset the loader
     */
    @Override
    protected void onReset() {
        // Stopping first cancels any running load so it cannot deliver after the cache is cleared.
        super.onReset();

        // Ensure the loader is stopped; this forces a call to onStopLoading() to cancel any pending load task
        onStopLoading();

        // Release all previously saved data
        if (tours != null) {
            onReleaseResources(tours);
            tours = null;
        }
    }

    /**
     * Helper method to take care of releasing the resources associated with current data
     */
    private void onReleaseResources(List<PreloadedTourFull> data) {
        // Nothing to release for this data
    }
}
