package com.minenix.balado.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

/**
 * An Async task that stores an image to the cache directory and displays
 * it using an {@link Intent}.
 *
 * @param <T> The type of the Context
 */
public abstract class AbstractDownloadImageTask<T extends Context> extends AsyncTask<String, Void, String> {

    /**
     * Logging tag.
     */
    private static final String TAG = AbstractDownloadImageTask.class.getName();

    /**
     * A weak reference to the current active context.
     */
    private final WeakReference<T> ctxRef;

    /**
     * The cache directory where the image will be downloaded.
     */
    private final File cacheDir;

    /**
     * Constructor - Shouldn't be used outside the context of
     * direct sub-classing.
     *
     * @param context   The current active context.
     */
    public AbstractDownloadImageTask(T context) {
        super();
        this.ctxRef = new WeakReference<>(context);
        // The cache directory is read here, on the constructing thread, so the background step
        // never needs the context, which the weak reference may have dropped by then.
        this.cacheDir = context.getExternalCacheDir();
    }

    /**
     * Retrieve the context stored during construction.
     *
     * @return The context.
     */
    protected final T getContext() {
        return ctxRef.get();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        onBeforeDownload();
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            URL url = new URL(params[0]);
            URLConnection connection;

            connection = url.openConnection();
            connection.connect();

            InputStream input = url.openStream();
            if (!new File(cacheDir.getPath()).exists()) {
                //noinspection ResultOfMethodCallIgnored
                new File(cacheDir.getPath()).mkdirs();
            }
            if (!new File(cacheDir.getPath()+"/.nomedia").exists()) {
                //noinspection ResultOfMethodCallIgnored
                new File(cacheDir.getPath()+"/.nomedia").mkdirs();
            }
            // Every run writes to the same temp_image.jpg, so each download replaces the previous
            // one and concurrent tasks share one file.
            OutputStream output = new FileOutputStream(cacheDir.getPath() + "/temp_image.jpg");

            byte data[] = new byte[1024];

            int count;
            // Only count bytes are written, so a short final read does not append stale bytes left
            // in the buffer.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            input.close();
            output.close();

        } catch (Exception e) {
            Utils.error(TAG, e);
            // No path when the download threw, so the viewer is not pointed at an older image.
            return null;
        }
        return this.cacheDir.getPath();
    }

    @Override
    protected void onPostExecute(String imagePath) {
        Intent intent = getIntent();
        // A null intent skips both the launch and onAfterStartActivity.
        if (intent == null) {
            return;
        }
        intent.setDataAndType(Uri.fromFile(new File(imagePath + "/temp_image.jpg")), "image/*");
        try {
            // The context may have been collected during the download; then nothing is launched.
            Context actualContext = this.ctxRef.get();
            if (actualContext != null && imagePath != null) {
                actualContext.startActivity(intent);
            }
            // Runs even when the context was gone or the download failed and nothing was started,
            // but not when no activity could handle the intent.
            onAfterStartActivity();
        } catch (ActivityNotFoundException e) {
            Utils.warn(TAG, "Could not find an activity to handle the image", e);
        }
    }

    /**
     * The Intent that will be used to display the downloaded image.
     *
     * @return the Intent or NULL if no activity should be launched.
     */
    protected abstract Intent getIntent();

    /**
     * Optional Hook to execute code before the image is downloaded.
     */
    protected void onBeforeDownload() {}

    /**
     * Optional Hook to execute code after the activity has been launched.
     */
    protected void onAfterStartActivity() {}

}
