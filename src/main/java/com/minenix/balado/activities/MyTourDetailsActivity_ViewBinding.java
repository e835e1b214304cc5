/*
 * Makes a click on the view with id img in a MyTourDetailsActivity call its consult method, and
 * removes that listener again on unbind. The base binding runs first.
 */
package com.minenix.balado.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenix.balado.R;

public class MyTourDetailsActivity_ViewBinding extends BaseActivity_ViewBinding {
  private MyTourDetailsActivity target;

  private View view7f0a00dd;

  public MyTourDetailsActivity_ViewBinding(MyTourDetailsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MyTourDetailsActivity_ViewBinding(final MyTourDetailsActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.img, "method 'consult'");
    view7f0a00dd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.consult(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Clearing target first lets unbind run only once, since a second call throws. The listener is
    // detached before the view reference is dropped, and the base bindings are released last.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view7f0a00dd.setOnClickListener(null);
    view7f0a00dd = null;

    super.unbind();
  }
}
