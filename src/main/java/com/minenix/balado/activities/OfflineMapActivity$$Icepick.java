/*
 * Saves and restores the activity's tourString under the key "tourString", on top of the parent
 * map activity's saved state. Restore reads this field before the parent's fields; save writes it
 * after the parent's fields.
 */
package com.minenix.balado.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class OfflineMapActivity$$Icepick<T extends OfflineMapActivity> extends MapBaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final String H = "com.minenix.balado.activities.OfflineMapActivity$$Icepick.";

  private static final Injector.Helper HELPER = new Injector.Helper(H, BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so neither this field nor the parent's fields
    // are touched.
    if (state == null) {
      return;
    }
    target.tourString = HELPER.getString(state, "tourString");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putString(state, "tourString", target.tourString);
  }
}
