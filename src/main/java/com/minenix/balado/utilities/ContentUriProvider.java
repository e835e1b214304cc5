package com.minenix.balado.utilities;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * A Wrapper for Android's {@link FileProvider} class which includes numerous
 * work-arounds of issues found in the Android ecosystem.
 */
public class ContentUriProvider {

    /**
     * Logging tag.
     */
    private static final String TAG = ContentUriProvider.class.getSimpleName();

    /**
     * The name of the directory used as a cache location.
     */
    private static final String HUAWEI_MANUFACTURER = "Huawei";

    /**
     * Empties all cached files used by the content URI provider
     *
     * @param context The context
     */
    public static void emptyCachedFiles(@NonNull Context context) {
        // The subdirectory is named after the manufacturer constant, which is also matched against
        // Build.MANUFACTURER; changing it moves the cache and changes the device check.
        final File baseDirectory = new File(context.getCacheDir(), HUAWEI_MANUFACTURER);
        final File[] allFiles = baseDirectory.listFiles();
        // listFiles returns null when the directory does not exist.
        if (allFiles == null) {
            return;
        }
        for (File file : allFiles) {
            // Only direct children are deleted; non-empty subdirectories fail to delete and are
            // silently kept.
            if (file.delete()) {
                Log.i(TAG, "Deleted cached file: " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Clear a cached file used by the content URI provider
     *
     * @param context The context
     * @param uri     The URI with the specific file to clear
     */
    public static void clearCachedFile(@NonNull Context context, @NonNull Uri uri) {
        final File baseDirectory = new File(context.getCacheDir(), HUAWEI_MANUFACTURER);
        // The file is found by the URI's last path segment alone, matching copies made under
        // file.getName(); a URI with no path segments throws IndexOutOfBoundsException.
        final File cachedFile = new File(baseDirectory, uri.getPathSegments().get(uri.getPathSegments().size() - 1));
        if (cachedFile.exists() && cachedFile.delete()) {
            Log.e(TAG, "Deleted cached file: " + uri.getPath());
        }
    }

    /**
     * Generates a Content URI for the given File that can be used by external applications.
     *
     * @param context   The context
     * @param authority The FileProvider authority, should be the same as the one found in the Manifest
     * @param file      The real file that should be transformed into a Uri
     * <p>
     * @return The formed Uri for the given file.
     */
    @NonNull
    public static Uri getUriForFile(@NonNull Context context, @NonNull String authority, @NonNull File file) {
        // Case-insensitive, so "HUAWEI" matches as well.
        if (HUAWEI_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER)) {
            Log.w(TAG, "Using a Huawei device Increased likelihood of failure...");

            try {
                return FileProvider.getUriForFile(context, authority, file);

            } catch (IllegalArgumentException exception) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Log.w(TAG, "Returning Uri.fromFile to avoid Huawei 'external-files-path' bug for pre-N devices", exception);

                    return Uri.fromFile(file);

                } else {
                    Log.w(TAG, "ANR Risk -- Copying the file the location cache to avoid Huawei 'external-files-path' bug for N+ devices", exception);

                    File baseDirectory = new File(context.getCacheDir(), HUAWEI_MANUFACTURER);
                    // Copies keep only the file name, so same-named files from different
                    // directories overwrite each other here.
                    File ret = new File(baseDirectory, file.getName());

                    // mkdir, not mkdirs: the app cache directory itself is expected to exist.
                    if (!baseDirectory.isDirectory()) {
                        boolean status = baseDirectory.mkdir();
                        if (!status) {
                            Utils.error(TAG, "Failed to create directory");
                            throw new IllegalArgumentException("Huawei devices are unsupported for Android N");
                        }
                    }

                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;

                    try {
                        inputStream = new FileInputStream(file);
                        fileOutputStream = new FileOutputStream(ret);

                        // The copy runs on the calling thread, so large files can block it long
                        // enough to cause an ANR.
                        IOUtils.copy(inputStream, fileOutputStream);

                        Log.i(TAG, "Completed Android N+ Huawei file copy. Attempting to return the cached file");

                        // Succeeds only if the authority's configured paths cover this cache
                        // subdirectory; otherwise IllegalArgumentException propagates.
                        return FileProvider.getUriForFile(context, authority, ret);

                    } catch (IOException ex) {
                        Utils.error(TAG, "Failed to copy the Huawei file, re-throwing exception", ex);

                        throw new IllegalArgumentException("Huawei devices are unsupported for Android N", ex);

                    } finally {
                        // closeQuietly accepts null and ignores close errors, so both streams are
                        // handled even if the first open failed.
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(fileOutputStream);
                    }
                }
            }

        } else {
            // On other devices an IllegalArgumentException from FileProvider goes straight to the
            // caller.
            return FileProvider.getUriForFile(context, authority, file);
        }
    }
}
