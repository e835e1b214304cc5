package com.minenix.balado.services.preload;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.minenix.balado.services.DeleteTourService;
import com.minenix.balado.utilities.Utils;

import java.io.File;

/**
 * Cleans up the downloads directory, in case there are any stale download
 * directories left over.
 */
public class PreloadCleanupService extends IntentService {
    private static final String TAG = PreloadCleanupService.class.getName();

    /**
     * We need this to determine what tours to clean up. Once it's bound,
     * doCleanupScan() is called.
     */
    private PreloadTourService preloadTourService;

    /**
     * onServiceConnected runs on the main thread, so the scan runs there, not on the IntentService
     * worker.
     */
    private final ServiceConnection preloadTourServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            preloadTourService = ((PreloadTourService.LocalBinder) service)
                    .getService();
            doCleanupScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            preloadTourService = null;
        }

    };

    public PreloadCleanupService() {
        super("PreloadCleanup");
    }

    /**
     * Deletes every "<id>_dl" directory except the one for the tour now preloading. The id is the
     * text before the first '_', so "42_dl" gives 42, and "abc_dl" throws NumberFormatException
     * and is skipped. A missing tour directory lists as null and is left alone.
     */
    private void doCleanupScan() {
        File dir = new File(Utils.getMyToursFolder(this));
        File[] directories = dir.listFiles();
        if (directories != null) {
            for (File directory : directories) {
                try {
                    if (directory.isDirectory()
                            && directory.getName().endsWith("_dl")) {
                        String name = directory.getName();
                        int id = Integer.parseInt(name.substring(0,
                                name.indexOf('_')));
                        File tourDirectory = new File(directory.getParent()
                                + "/" + id);

                        if (preloadTourService.getPreloadingTourId() != id) {
                            Log.d(TAG, "Deleting lost download directory "
                                    + directory.getName());
                            Utils.deleteRecursive(directory);

                            // Delete any tour whose directory holds a single
                            // entry.
                            String[] directoryContents = tourDirectory.list();
                            if (directoryContents != null && directoryContents.length == 1) {
                                Intent serviceIntent = new Intent(this, DeleteTourService.class);
                                serviceIntent.putExtra(DeleteTourService.ARG_TOUR_ID, id);
                                startService(serviceIntent);
                            }
                        }
                    }
                } catch (NumberFormatException ex) {
                    // Name doesn't start with a tour id.
                }
            }
        }

        // Unbinding lets the bound service stop; each connection produces one scan.
        getApplicationContext().unbindService(preloadTourServiceConnection);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The scan happens later, when the connection arrives, not within this call. The
        // application binds, since this service is destroyed as soon as this call returns.
        getApplicationContext().bindService(new Intent(this, PreloadTourService.class),
                preloadTourServiceConnection, BIND_AUTO_CREATE);
    }
}
