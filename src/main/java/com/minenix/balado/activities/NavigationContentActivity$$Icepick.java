/*
 * Copies the five @State fields of NavigationContentActivity into a Bundle and back through
 * Icepick's helper, using the field names as keys. The helper is built with this class's name as
 * its key prefix. Restore reads the fields before passing the Bundle to the parent injector. Save
 * writes them after the parent injector has run.
 */
package com.minenix.balado.activities;

import android.os.Bundle;

import com.minenix.balado.models.Poi;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class NavigationContentActivity$$Icepick<T extends NavigationContentActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.minenix.balado.activities.NavigationContentActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is nothing to restore, so the target keeps its field initial
    // values.
    if (state == null) {
      return;
    }
    target.isOnline = H.getInt(state, "isOnline");
    target.idCircuit = H.getString(state, "idCircuit");
    target.contentPosition = H.getInt(state, "contentPosition");
    // The stored Parcelable comes back untyped and is cast back to Poi.
    target.poi = (Poi) H.getParcelable(state, "poi");
    target.isBroadcastActionSenderRegistered = H.getBoolean(state, "isBroadcastActionSenderRegistered");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "isOnline", target.isOnline);
    H.putString(state, "idCircuit", target.idCircuit);
    H.putInt(state, "contentPosition", target.contentPosition);
    H.putParcelable(state, "poi", target.poi);
    H.putBoolean(state, "isBroadcastActionSenderRegistered", target.isBroadcastActionSenderRegistered);
  }
}
