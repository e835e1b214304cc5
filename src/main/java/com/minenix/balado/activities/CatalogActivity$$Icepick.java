/*
 * Saves and restores CatalogActivity's three @State fields in a Bundle: two tour lists stored as
 * parcelable lists and a language stored as a serializable value. The helper H prefixes every key
 * with this class's name, so these keys cannot clash with other entries in the same bundle.
 */
package com.minenix.balado.activities;

import android.os.Bundle;

import com.minenix.balado.utilities.Language;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CatalogActivity$$Icepick<T extends CatalogActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.minenix.balado.activities.CatalogActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      // A null bundle, as on a first launch, leaves the fields as they were.
      return;
    }
    target.tourData = H.getParcelableArrayList(state, "tourData");
    // The language is stored as a Serializable, so it must be cast back on the way out.
    target.tourDataLang = (Language) H.getSerializable(state, "tourDataLang");
    target.featuredTourData = H.getParcelableArrayList(state, "featuredTourData");
    // Superclass state is restored after this class's own fields.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Superclass state is written first, then this class's three entries.
    super.save(target, state);
    H.putParcelableArrayList(state, "tourData", target.tourData);
    H.putSerializable(state, "tourDataLang", target.tourDataLang);
    H.putParcelableArrayList(state, "featuredTourData", target.featuredTourData);
  }
}
