/*
 * Runs in the background to ask the server which saved tours have updates and stores the answer in
 * the local database. It reads every saved tour's id and date from the database, posts them as a
 * "tours" JSON parameter to the isUpdatesAvailable endpoint, then clears all update flags and sets
 * the flag to "1" for each id the server returns. Any failure along the way is logged and ends the
 * run, and the database is closed in every case.
 */
package com.minenix.balado.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.utilities.HttpConnection;
import com.minenix.balado.utilities.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Check for updates service
 */
public class CheckTourUpdateService extends IntentService {
    private static final String TAG = CheckTourUpdateService.class.getName();

    public CheckTourUpdateService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle postParams = new Bundle();

        BaladoDatabaseManager db = new BaladoDatabaseManager(this);

        ArrayList<ArrayList<Object>> myToursList = new ArrayList<>();

        try {
            myToursList = db.getAllRowsAsArrays();

            // With no saved tours, no request is sent and the stored flags are left as they are.
            if (myToursList.size() > 0) {
                String[] ids = new String[myToursList.size()];
                String[] dates = new String[myToursList.size()];

                for (int idx = 0; idx < myToursList.size(); idx++) {
                    ArrayList<Object> myToursArray;
                    myToursArray = myToursList.get(idx);

                    // Column 0 of each row is taken as the tour id and column 1 as its date.
                    ids[idx] = String.valueOf(myToursArray.get(0));
                    dates[idx] = String.valueOf(myToursArray.get(1));
                }

                // A single tour is wrapped in a one-element array by hand because accumulate
                // stores a lone value as a plain object; with two or more rows, accumulate turns
                // "tours" into an array.
                if (myToursList.size() == 1) {
                    JSONObject tourJson = new JSONObject();
                    String tours = "";

                    try {
                        tourJson.put("id", String.valueOf(ids[0]));
                        tourJson.put("date", dates[0]);
                        tours = "{\"tours\":[" + tourJson + "]}";
                    } catch (JSONException e) {
                        throw new Exception();
                    }

                    postParams.putString("tours", tours);
                }
                else {
                    JSONObject tours = new JSONObject();

                    for (int idx = 0; idx < myToursList.size(); idx++) {
                        JSONObject temp = new JSONObject();
                        try {
                            temp.put("id", ids[idx]);
                            temp.put("date", dates[idx]);
                            tours.accumulate("tours", temp);
                        } catch (JSONException e) {
                            Utils.error(TAG, "Failed to parse JSON", e);
                        }
                    }
                    postParams.putString("tours", tours.toString());
                }

                HttpConnection http = new HttpConnection(this, Utils.getApiUrl(this) + "isUpdatesAvailable/?callback=no", "post", Utils.bundleToList(new Bundle(postParams)));

                String json = http.getResult();

                // The body is wrapped in brackets so it can be parsed as a JSON array whose first
                // element is the response object; a null or empty body fails the run.
                if (json != null && !json.equals("")) {
                    json = "[" + json + "]";
                } else {
                    throw new Exception();
                }

                JSONArray arr;
                JSONArray resultsArray;
                String results;

                arr = new JSONArray(json);
                JSONObject obj = arr.getJSONObject(0);
                results = obj.getString("results");

                // The literal "undefined" leaves every flag untouched; any other value must be a
                // JSON array of objects with an "id".
                if (!"undefined".equals(results)) {
                    resultsArray = new JSONArray(results);

                    // All flags are cleared before the new ones are set, so tours missing from the
                    // reply end up with no update flag.
                    db.clearUpdateAvailableFields();

                    if (resultsArray.length() > 0) {
                        for (int idx = 0; idx < resultsArray.length(); idx++) {

                            JSONObject updatedTour = resultsArray.getJSONObject(idx);

                            try {
                                db.updateAvailableUpdateField(updatedTour.getString("id"), "1");
                            } catch (Exception e) {
                                throw new Exception();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Utils.error(TAG, e);
        }
        db.close();
    }
}
