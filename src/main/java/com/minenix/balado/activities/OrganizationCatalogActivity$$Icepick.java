/*
 * Saves and restores the catalog activity's tour list, organization id and organization name
 * through a helper built from this class's name. The tour list goes through the custom bundler
 * registered in the static block, because it is stored as a parcelable list. String fields use the
 * helper's plain string calls. Restore does nothing for a null bundle.
 */
package com.minenix.balado.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrganizationCatalogActivity$$Icepick<T extends OrganizationCatalogActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final String H = "com.minenix.balado.activities.OrganizationCatalogActivity$$Icepick.";

  private static final Injector.Helper HELPER = new Injector.Helper(H, BUNDLERS);

  static {
      // Runs when the class is initialized, before any save or restore looks up the bundler by the
      // "tours_list" key.
      BUNDLERS.put("tours_list", new OrganizationCatalogActivity.TourListBundler());
  }

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    // The raw List cast accepts whatever the bundler returns, without element type checks.
    target.tours_list = (List) HELPER.getWithBundler(state, "tours_list");
    target.org_id = HELPER.getString(state, "org_id");
    target.org_name = HELPER.getString(state, "org_name");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putWithBundler(state, "tours_list", target.tours_list);
    HELPER.putString(state, "org_id", target.org_id);
    HELPER.putString(state, "org_name", target.org_name);
  }
}
