/*
 * Fills and clears BaseLocationActivity's three optional view fields from a source view, by
 * default the window's decor view. unbind resets them to null.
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

public class BaseLocationActivity_ViewBinding implements Unbinder {
  private BaseLocationActivity target;

  @UiThread
  public BaseLocationActivity_ViewBinding(BaseLocationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseLocationActivity_ViewBinding(BaseLocationActivity target, View source) {
    this.target = target;

    // Each lookup leaves its field null when the layout lacks that id, rather than throwing.
    target.btnHome = Utils.findOptionalViewAsType(source, R.id.btn_home, "field 'btnHome'", ImageButton.class);
    target.toolbar = Utils.findOptionalViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.toolbarTitle = Utils.findOptionalViewAsType(source, R.id.text_toolbar_title, "field 'toolbarTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    BaseLocationActivity target = this.target;
    // The target is cleared before the fields, so a repeated unbind throws instead of running
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnHome = null;
    target.toolbar = null;
    target.toolbarTitle = null;
  }
}
