/*
 * Connects SearchTabMap's view fields and its center-map click handler to views in the inflated
 * layout, and clears them again on unbind. The constructor looks up each required view by id and
 * assigns it to the target's field. The button is kept in a field so that unbind can remove its
 * listener.
 */
package com.minenix.balado.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenix.balado.R;

public class SearchTabMap_ViewBinding implements Unbinder {
  private SearchTabMap target;

  /**
   * Holds the center-map button so that unbind can detach its click listener.
   */
  private View view2131361883;

  public SearchTabMap_ViewBinding(final SearchTabMap target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type.
    target.mapActionsContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_map_actions_container, "field 'mapActionsContainerLayout'", LinearLayout.class);
    target.waiting = Utils.findRequiredViewAsType(source, R.id.waiting, "field 'waiting'", ProgressBar.class);
    target.webviewContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_webview_container, "field 'webviewContainerLayout'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.button_center_map, "method 'onCenterMapClicked'");
    view2131361883 = view;
    // The debouncing listener drops clicks that arrive in quick succession before forwarding to
    // onCenterMapClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCenterMapClicked();
      }
    });
  }

  @Override
  public void unbind() {
    SearchTabMap target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mapActionsContainerLayout = null;
    target.waiting = null;
    target.webviewContainerLayout = null;

    view2131361883.setOnClickListener(null);
    view2131361883 = null;
  }
}
