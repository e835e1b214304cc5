/*
 * Saves and restores MapBaseActivity's six saved-state fields in a Bundle through the helper H,
 * which prefixes each key with this class's name. save writes the parent class's state first and
 * then the fields; restore sets the fields and then lets the parent restore its own state. A null
 * Bundle leaves every field unchanged, so defaults such as tourId -1 survive a first launch.
 */
package com.minenix.balado.activities;

import android.os.Bundle;

import com.minenix.balado.models.TourFull;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class MapBaseActivity$$Icepick<T extends MapBaseActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.minenix.balado.activities.MapBaseActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    // The cast needs the stored Parcelable to be a TourFull; a missing key yields whatever
    // H.getParcelable returns for absent entries.
    target.tour = (TourFull) H.getParcelable(state, "tour");
    target.tourId = H.getInt(state, "tourId");
    target.currentPosition = H.getInt(state, "currentPosition");
    target.isLocating = H.getBoolean(state, "isLocating");
    target.mapGyrationEnabled = H.getBoolean(state, "mapGyrationEnabled");
    target.isMapSeeingAround = H.getBoolean(state, "isMapSeeingAround");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "tour", target.tour);
    H.putInt(state, "tourId", target.tourId);
    H.putInt(state, "currentPosition", target.currentPosition);
    H.putBoolean(state, "isLocating", target.isLocating);
    H.putBoolean(state, "mapGyrationEnabled", target.mapGyrationEnabled);
    H.putBoolean(state, "isMapSeeingAround", target.isMapSeeingAround);
  }
}
