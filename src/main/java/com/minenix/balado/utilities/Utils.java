package com.minenix.balado.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.minenix.balado.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

/**
 * Static helpers shared by the whole app: server addresses, storage, network, formatting and logging.
 */
public final class Utils {

    private static final String TAG = "Balado";
    private static final float MILES_PER_KM = 0.621371f;
    private static final Pattern LINK_PATTERN = Pattern.compile("\\b(?:https?://|www\\.)[-A-Za-z0-9+&@#/%?=~_|!:,.;]*[-A-Za-z0-9+&@#/%=~_|]");

    private static OkHttpClient okHttpClient;

    private Utils() {
    }

    /**
     * The web API's base address, ending in "/". It is a setting of the app (res/values/config.xml).
     */
    public static String getApiUrl(Context context) {
        return context.getString(R.string.api_url);
    }

    /**
     * The site's base address for images, thumbnails and map tiles, ending in "/".
     */
    public static String getEnvironmentUrl(Context context) {
        return context.getString(R.string.environment_url);
    }

    public static boolean isUsingSSL() {
        return getApiUrl(BaladoApplication.getInstance()).startsWith("https:");
    }

    /**
     * The folder that holds the downloaded tours, one sub-folder per tour id, ending in "/".
     */
    public static String getMyToursFolder(Context context) {
        return context.getExternalFilesDir(null) + "/circuits/";
    }

    public static boolean isSdAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isHighDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }

    public static boolean isNetworkAvailable(ConnectivityManager connectivityManager) {
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static synchronized OkHttpClient getOkHttpClient(Context context) {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * The bundle's entries as name and value pairs, for a form post.
     */
    public static List<Pair<String, String>> bundleToList(Bundle bundle) {
        List<Pair<String, String>> list = new ArrayList<>();
        for (String key : bundle.keySet()) {
            list.add(new Pair<>(key, String.valueOf(bundle.get(key))));
        }
        return list;
    }

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String milliSecondsToTimer(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The web links found in a text, in order.
     */
    public static List<String> pullLinks(String text) {
        List<String> links = new ArrayList<>();
        Matcher matcher = LINK_PATTERN.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /**
     * Removes the escaping backslashes, tabs and carriage returns that stored texts carry.
     */
    public static String cleanString(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\\", "").replace("\t", "").replace("\r", "").trim();
    }

    /**
     * A distance given in km as text, in the unit chosen in the settings, or null if it is not a number.
     */
    public static String getDistanceAsSelectedUnit(Context context, String kilometres) {
        try {
            float km = Float.parseFloat(kilometres);
            if ("miles".equals(AppPreferences.getInstance().getDistanceUnit())) {
                return String.format(Locale.US, "%.1f miles", km * MILES_PER_KM);
            }
            return String.format(Locale.US, "%.1f km", km);
        } catch (NumberFormatException e) {
            warn(TAG, "Not a distance: " + kilometres, e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static int getCurrentVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            error(TAG, "No package info", e);
            return -1;
        }
    }

    public static void error(Throwable throwable) {
        error(TAG, throwable);
    }

    public static void error(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void warn(String tag, Throwable throwable) {
        Log.w(tag, throwable);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }
}
