/*
 * Binds the panorama view field and routes the close button's clicks to onBackPressed, and undoes
 * both in unbind. The one-argument constructor searches from the window's decor view.
 * findRequiredView throws if either view is missing from the layout. unbind throws on a second
 * call, then nulls the view field and clears the button's listener.
 */
package com.minenix.balado.activities;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenix.balado.R;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

public class PanoViewActivity_ViewBinding implements Unbinder {
  private PanoViewActivity target;

  private View view2131361872;

  @UiThread
  public PanoViewActivity_ViewBinding(PanoViewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PanoViewActivity_ViewBinding(final PanoViewActivity target, View source) {
    this.target = target;

    View view;
    target.panoView = Utils.findRequiredViewAsType(source, R.id.pano_view, "field 'panoView'", VrPanoramaView.class);
    view = Utils.findRequiredView(source, R.id.btn_close_pano, "method 'onBackPressed'");
    view2131361872 = view;
    // The debouncing listener ignores a click that follows too closely after a handled one, so
    // quick double taps call onBackPressed only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackPressed();
      }
    });
  }

  @Override
  public void unbind() {
    PanoViewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.panoView = null;

    view2131361872.setOnClickListener(null);
    view2131361872 = null;
  }
}
