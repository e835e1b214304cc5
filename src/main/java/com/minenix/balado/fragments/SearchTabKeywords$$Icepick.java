/*
 * Saves and restores three SearchTabKeywords fields in a Bundle, each under its field name as the
 * key, with keys built through a helper that carries this class's name.
 */
package com.minenix.balado.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SearchTabKeywords$$Icepick<T extends SearchTabKeywords> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper HELPER = new Injector.Helper("com.minenix.balado.fragments.SearchTabKeywords$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is nothing to restore, so the fields and the superclass keep their
    // current values.
    if (state == null) {
      return;
    }

    target.selectedLanguage = HELPER.getBoxedInt(state, "selectedLanguage");
    target.isoLanguages = HELPER.getStringArray(state, "isoLanguages");
    target.languages = HELPER.getStringArray(state, "languages");

    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass saves first, and in restore the fields are set before the superclass runs.
    super.save(target, state);

    HELPER.putBoxedInt(state, "selectedLanguage", target.selectedLanguage);
    HELPER.putStringArray(state, "isoLanguages", target.isoLanguages);
    HELPER.putStringArray(state, "languages", target.languages);

  }
}
