/*
 * Fills a MyToursAdapter.ViewHolder from an inflated row: each of its eleven view fields is found
 * by id and checked to be present and of the expected type. unbind nulls those fields once.
 * Calling it again throws.
 */
package com.minenix.balado.adapters;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.minenix.balado.R;

public class MyToursAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the bound holder for unbind; null marks bindings already cleared.
   */
  private MyToursAdapter.ViewHolder target;

  @UiThread
  public MyToursAdapter$ViewHolder_ViewBinding(MyToursAdapter.ViewHolder target, View source) {
    this.target = target;

    // A missing id or a view of the wrong class fails here with an exception that names the quoted
    // field.
    target.leftContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_left_container, "field 'leftContainerLayout'", FrameLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.thumbImage = Utils.findRequiredViewAsType(source, R.id.image_thumb, "field 'thumbImage'", ImageView.class);
    target.additionalInfoContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_additional_info_container, "field 'additionalInfoContainerLayout'", FrameLayout.class);
    target.sizeContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_size_container, "field 'sizeContainerLayout'", LinearLayout.class);
    target.sizeView = Utils.findRequiredViewAsType(source, R.id.text_size, "field 'sizeView'", TextView.class);
    target.updatesAvailableView = Utils.findRequiredViewAsType(source, R.id.text_update_available, "field 'updatesAvailableView'", TextView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'nameView'", TextView.class);
    target.cityView = Utils.findRequiredViewAsType(source, R.id.text_city, "field 'cityView'", TextView.class);
    target.languageView = Utils.findRequiredViewAsType(source, R.id.text_language, "field 'languageView'", TextView.class);
    target.updateProgressBar = Utils.findRequiredViewAsType(source, R.id.updateProgress, "field 'updateProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    MyToursAdapter.ViewHolder target = this.target;
    // Guards against a double unbind by throwing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields are reset, so any later unbind call hits the guard.
    this.target = null;

    target.leftContainerLayout = null;
    target.progressBar = null;
    target.thumbImage = null;
    target.additionalInfoContainerLayout = null;
    target.sizeContainerLayout = null;
    target.sizeView = null;
    target.updatesAvailableView = null;
    target.nameView = null;
    target.cityView = null;
    target.languageView = null;
    target.updateProgressBar = null;
  }
}
