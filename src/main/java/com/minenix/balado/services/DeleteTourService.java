/*
 * Removes one saved tour by its id, deleting its database row and then its folder under the tours
 * directory, and optionally replies to the caller with the result. The id comes from the "tourId"
 * extra, and a missing id ends the call with only a log entry. When a Messenger is passed in
 * "messenger", it receives a Message whose arg1 is RESULT_OK, or RESULT_CANCELED if either step
 * threw.
 */
package com.minenix.balado.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.utilities.Utils;

import java.io.File;

/**
 * Deletes tour entry from both database and local filesystem
 */
public class DeleteTourService extends IntentService {

    private static final String TAG = DeleteTourService.class.getName();

    public static final String ARG_TOUR_ID = "tourId";
    public static final String ARG_MESSENGER = "messenger";

    public DeleteTourService() {
        super("DeleteTourService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;

        // -1 is the default when the extra is missing, and it is treated as no id given.
        int result = Activity.RESULT_OK, tourId = intent.getIntExtra(ARG_TOUR_ID, -1);

        if(tourId == -1) {
            Log.e(TAG, "No tour ID passed to DeleteTourService");
            return;
        }

        BaladoDatabaseManager db = new BaladoDatabaseManager(this);

        try {
            // For tour id 42 the folder is the tours folder path followed by "42/".
            String tourFolder = Utils.getMyToursFolder(this) + tourId + "/";

            // The row is deleted before the folder, so if this throws, the folder is left on disk
            // and the result is RESULT_CANCELED.
            db.toursDeleteRow(Integer.toString(tourId));

            Utils.deleteRecursive(new File(tourFolder));
        } catch (Exception e) {
            Utils.error(TAG, "Delete service error", e);
            result = Activity.RESULT_CANCELED;
        }
        db.close();

        if(intent.hasExtra(ARG_MESSENGER)) {
            Messenger messenger = intent.getParcelableExtra(ARG_MESSENGER);
            Message msg = Message.obtain();
            msg.arg1 = result;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Utils.error(e);
            }
        }
    }
}
