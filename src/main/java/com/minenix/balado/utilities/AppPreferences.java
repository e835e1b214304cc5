/*
 * Typed getters, setters and removers over one private SharedPreferences file, reachable app-wide
 * through a stored singleton. createInstance must run before getInstance, which otherwise returns
 * null; BaladoApplication calls it in onCreate. Every write goes through one shared Editor and is
 * committed with apply, which updates memory at once and writes to disk in the background.
 */
package com.minenix.balado.utilities;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    public static final String DEFAULT_LANGUAGE = "en";

    public static final String DEFAULT_DISTANCE_UNIT = "km";

    private static final String APP_PREFERENCES = "com.minenix.balado.SHARED_PREFERENCES";

    private static final String KEY_LANGUAGE = "language";

    private static final String KEY_DISTANCE_UNIT = "distanceUnit";

    private static final String KEY_SHOULD_SHOW_MAP_TUTORIAL = "isfirstrun";

    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requestingLocationUpdatesTrueByDefault";

    public static final String KEY_LAST_VERSION_CODE = "lastVersionCode";

    private final SharedPreferences sharedPreferences;

    /**
     * Created once in the constructor and reused for every write; each save or clear calls apply
     * right after its single change.
     */
    private final SharedPreferences.Editor preferencesEditor;

    private static AppPreferences instance;

    public AppPreferences(Context context) {
        this.sharedPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        this.preferencesEditor = this.sharedPreferences.edit();
    }

    public static void createInstance(Context context) {
        // Only the first call builds the instance; later calls, even with another context, keep
        // the existing one.
        if (instance == null) {
            instance = new AppPreferences(context);
        }
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    public String getDistanceUnit() {
        // Falls back to DEFAULT_DISTANCE_UNIT when nothing is stored or the key was cleared.
        return this.sharedPreferences.getString(KEY_DISTANCE_UNIT, DEFAULT_DISTANCE_UNIT);
    }

    public void saveDistanceUnit(String distanceUnit) {
        this.preferencesEditor.putString(KEY_DISTANCE_UNIT, distanceUnit);
        this.preferencesEditor.apply();
    }

    public void clearDistanceUnit() {
        // Skips the editor and apply when the key is absent.
        if (this.sharedPreferences.contains(KEY_DISTANCE_UNIT)) {
            this.preferencesEditor.remove(KEY_DISTANCE_UNIT);
            this.preferencesEditor.apply();
        }
    }

    public boolean isRequestingLocationUpdates() {
        // Defaults to true when the key was never saved or was cleared.
        return this.sharedPreferences.getBoolean(KEY_REQUESTING_LOCATION_UPDATES, true);
    }

    public void saveRequestingLocationUpdates(boolean isRequestingLocationUpdatesTrueByDefault) {
        this.preferencesEditor.putBoolean(KEY_REQUESTING_LOCATION_UPDATES, isRequestingLocationUpdatesTrueByDefault);
        this.preferencesEditor.apply();
    }

    public void clearRequestingLocationUpdates() {
        if (this.sharedPreferences.contains(KEY_REQUESTING_LOCATION_UPDATES)) {
            this.preferencesEditor.remove(KEY_REQUESTING_LOCATION_UPDATES);
            this.preferencesEditor.apply();
        }
    }

    public boolean containsShouldShowMapTutorial() {
        // Lets callers tell a stored false apart from a key that was never written, since
        // shouldShowMapTutorial returns false in both cases.
        return this.sharedPreferences.contains(KEY_SHOULD_SHOW_MAP_TUTORIAL);
    }

    public boolean shouldShowMapTutorial() {
        return this.sharedPreferences.getBoolean(KEY_SHOULD_SHOW_MAP_TUTORIAL, false);
    }

    public void saveShouldShowMapTutorial(boolean shouldShowMapTutorial) {
        this.preferencesEditor.putBoolean(KEY_SHOULD_SHOW_MAP_TUTORIAL, shouldShowMapTutorial);
        this.preferencesEditor.apply();
    }

    public void savePreviousVersionCode(int previousVersionCode) {
        this.preferencesEditor.putInt(KEY_LAST_VERSION_CODE, previousVersionCode);
        this.preferencesEditor.apply();
    }

    public int getPreviousVersionCode() {
        // Returns -1 when no version code has been saved, which is lower than any real Android
        // version code.
        return this.sharedPreferences.getInt(KEY_LAST_VERSION_CODE, -1);
    }

    public void clearShouldShowMapTutorial() {
        if (this.sharedPreferences.contains(KEY_SHOULD_SHOW_MAP_TUTORIAL)) {
            this.preferencesEditor.remove(KEY_SHOULD_SHOW_MAP_TUTORIAL);
            this.preferencesEditor.apply();
        }
    }

}
