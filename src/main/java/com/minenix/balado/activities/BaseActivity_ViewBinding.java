/*
 * Fills and clears BaseActivity's three optional view fields. The constructors look each id up in
 * a source view, defaulting to the window's decor view, and unbind nulls the fields again.
 */
package com.minenix.balado.activities;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.minenix.balado.R;

public class BaseActivity_ViewBinding implements Unbinder {
  private BaseActivity target;

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target, View source) {
    this.target = target;

    // The optional lookup leaves a field null when the layout has no such id, instead of failing.
    target.btnHome = Utils.findOptionalViewAsType(source, R.id.btn_home, "field 'btnHome'", ImageButton.class);
    target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.toolbarTitle = Utils.findOptionalViewAsType(source, R.id.text_toolbar_title, "field 'toolbarTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    BaseActivity target = this.target;
    // Unbinding works once. A second call throws because the target reference has already been
    // cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnHome = null;
    target.toolbar = null;
    target.toolbarTitle = null;
  }
}
