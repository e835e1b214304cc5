/*
 * Copies the four nullable Integer selection fields of a SearchTabPlaces (language, country,
 * state, city) into a Bundle on save and back onto the fragment on restore, each under a key equal
 * to its field name. Restore returns at once on a null bundle and leaves the fields as they were;
 * the superclass step runs first on save and last on restore.
 */
package com.minenix.balado.fragments;

import android.os.Bundle;

import androidx.annotation.Nullable;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class SearchTabPlaces$$Icepick<T extends SearchTabPlaces> extends Injector.Object<T> {
    /**
     * Nothing in this class adds to this map.
     */
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper H = new Injector.Helper("com.minenix.balado.fragments.SearchTabPlaces$$Icepick.", BUNDLERS);

    @Override public void restore(T target, @Nullable Bundle state) {
        if (state == null) return;
        target.selectedLanguage = H.getBoxedInt(state, "selectedLanguage");
        target.selectedCountry = H.getBoxedInt(state, "selectedCountry");
        target.selectedState = H.getBoxedInt(state, "selectedState");
        target.selectedCity = H.getBoxedInt(state, "selectedCity");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        H.putBoxedInt(state, "selectedLanguage", target.selectedLanguage);
        H.putBoxedInt(state, "selectedCountry", target.selectedCountry);
        H.putBoxedInt(state, "selectedState", target.selectedState);
        H.putBoxedInt(state, "selectedCity", target.selectedCity);
    }
}
