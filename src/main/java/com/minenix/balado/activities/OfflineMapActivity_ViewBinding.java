/*
 * Wires the center button container to onCenterClicked, on top of the parent map bindings, and
 * undoes this in unbind. The one-argument constructor searches the window's decor view. unbind
 * throws on a second call, clears this listener, and then lets the parent clear its own bindings.
 */
package com.minenix.balado.activities;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenix.balado.R;

public class OfflineMapActivity_ViewBinding extends MapBaseActivity_ViewBinding {
  private OfflineMapActivity target;

  private View view2131362026;

  @UiThread
  public OfflineMapActivity_ViewBinding(OfflineMapActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public OfflineMapActivity_ViewBinding(final OfflineMapActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // findRequiredView throws if the layout lacks the container. The debouncing listener ignores
    // taps that follow too closely after a handled one.
    view = Utils.findRequiredView(source, R.id.layout_center_button_container, "method 'onCenterClicked'");
    view2131362026 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCenterClicked();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131362026.setOnClickListener(null);
    view2131362026 = null;

    super.unbind();
  }
}
