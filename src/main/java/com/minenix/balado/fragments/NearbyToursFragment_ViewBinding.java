/*
 * Finds NearbyToursFragment's loading container and list in a root view, assigns them to its
 * fields, and clears them again on unbind.
 */
package com.minenix.balado.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.minenix.balado.R;

public class NearbyToursFragment_ViewBinding implements Unbinder {
  private NearbyToursFragment target;

  public NearbyToursFragment_ViewBinding(NearbyToursFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, if the view is missing or has another type.
    target.loadingContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_loading_container, "field 'loadingContainerLayout'", LinearLayout.class);
    target.listView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'listView'", ListView.class);
  }

  @Override
  public void unbind() {
    NearbyToursFragment target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.loadingContainerLayout = null;
    target.listView = null;
  }
}
