/*
 * Saves and restores the activity's displayedTours list in a Bundle, under a key built from a
 * fixed prefix plus the field name, through a shared helper. Restore does nothing when the bundle
 * is null. Save calls the superclass first, while restore calls it last.
 */
package com.minenix.balado.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SearchResultsActivity$$Icepick<T extends SearchResultsActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.minenix.balado.activities.SearchResultsActivity$$Icepick.", BUNDLERS);

  public void restore(T target, Bundle state) {
    if (state == null) return;
    target.displayedTours = H.getParcelableArrayList(state, "displayedTours");
    super.restore(target, state);
  }

  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelableArrayList(state, "displayedTours", target.displayedTours);
  }
}
