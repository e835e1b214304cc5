/*
 * Sends a tour rating to the backend on the IntentService worker thread and reports the outcome to
 * the caller. onHandleIntent reads the circuit id and rating, builds a GET URL with the device's
 * ANDROID_ID, and reads "status" from the JSON reply. The result code and status go back through
 * the Messenger in the "messenger" extra.
 */
package com.minenix.balado.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.minenix.balado.utilities.HttpConnection;
import com.minenix.balado.utilities.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateTourService extends IntentService {
	
	private static final String TAG =
            RateTourService.class.getName();

    /**
     * IntentService handles intents one at a time, so this field only ever holds the status of the
     * request being handled.
     */
    private String response = null;
    /**
     * A constructor is required, and must call the super
     * IntentService(String) constructor with a name for the worker thread.
     */
    public RateTourService() {
        super(TAG);
    }
    

    @Override
    protected void onHandleIntent(Intent rateIntent) {
    	
    	String circuitId = rateIntent.getStringExtra("id_circuit");
		// The rating defaults to 0 and is put into the URL in float form: 4.5 becomes "4.5" and 4
		// becomes "4.0".
		float rating = rateIntent.getFloatExtra("rating", 0);
		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
    	
    	/* Go get data
    	 * RATE TOUR: the response contains the status of the rating
    	 * setRating/{Id Circuit}/{Rate}/{Android ID}/?callback=no
    	 */

        int resCode = Activity.RESULT_CANCELED;
        // A failed request replies with no status, not with the previous request's.
        this.response = null;
        try {
            String url = Utils.getApiUrl(this) + "setRating/" + circuitId + "/" + rating + "/" + android_id + "/?callback=no";
            HttpConnection httpConn = new HttpConnection(this, url, "get", null);
            String jsonString = httpConn.getResult();
            // An empty body counts as failure and jumps to the catch, leaving resCode at
            // RESULT_CANCELED.
            if (jsonString.equals("")) throw new Exception();
            // Wrapping the body in brackets turns one object into a one-element array:
            // {"status":"ok"} becomes [{"status":"ok"}], and element 0 is that object.
            jsonString = "[" + jsonString + "]";
            JSONArray ja = new JSONArray(jsonString);
            JSONObject jo = ja.getJSONObject(0);
            this.response = jo.getString("status");
            resCode = Activity.RESULT_OK;

        } catch (Exception e) {
            Utils.error(TAG, "Rate service error", e);
        }

        // The reply is sent even after a failure, with arg1 set to RESULT_CANCELED and obj null.
        Bundle extras = rateIntent.getExtras();
        if (extras != null) {
            Messenger messenger = (Messenger) extras.get("messenger");
            if (messenger != null) {
                Message message = Message.obtain();
                message.arg1 = resCode;
                message.obj = this.response;
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    Utils.error(TAG, "Exception sending message ", e);
                }
            } else {
                // A missing messenger is only logged; the rating request has already been made.
                Utils.error(TAG, "RateTourService received no 'messenger'");
            }
        }
    }

}
