/*
 * Fills a CatalogAdapter.ViewHolder from an inflated row: each of its fourteen view fields is
 * found by id and checked to be present and of the expected type, and the from-my-location label
 * is loaded from resources. unbind nulls those view fields once. Calling it a second time throws.
 */
package com.minenix.balado.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatRatingBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.minenix.balado.R;

public class CatalogAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Keeps the bound holder so that unbind can reach it; null means the bindings are already
   * cleared.
   */
  private CatalogAdapter.ViewHolder target;

  @UiThread
  public CatalogAdapter$ViewHolder_ViewBinding(CatalogAdapter.ViewHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception that names the quoted field if the id is
    // missing from the row or the view has another type.
    target.leftContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_left_container, "field 'leftContainerLayout'", FrameLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progressBar'", ProgressBar.class);
    target.thumbImage = Utils.findRequiredViewAsType(source, R.id.image_thumb, "field 'thumbImage'", ImageView.class);
    target.additionalInfoContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_additional_info_container, "field 'additionalInfoContainerLayout'", FrameLayout.class);
    target.ratingContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_rating_container, "field 'ratingContainerLayout'", LinearLayout.class);
    target.ratingBar = Utils.findRequiredViewAsType(source, R.id.rating_bar, "field 'ratingBar'", AppCompatRatingBar.class);
    target.premiumView = Utils.findRequiredViewAsType(source, R.id.image_premium, "field 'premiumView'", ImageView.class);
    target.notEvaluatedView = Utils.findRequiredViewAsType(source, R.id.text_not_evaluated, "field 'notEvaluatedView'", TextView.class);
    target.networkImage = Utils.findRequiredViewAsType(source, R.id.image_network, "field 'networkImage'", ImageView.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'nameView'", TextView.class);
    target.cityView = Utils.findRequiredViewAsType(source, R.id.text_city, "field 'cityView'", TextView.class);
    target.distanceContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_distance_container, "field 'distanceContainerLayout'", LinearLayout.class);
    target.distanceView = Utils.findRequiredViewAsType(source, R.id.text_distance, "field 'distanceView'", TextView.class);
    target.languageView = Utils.findRequiredViewAsType(source, R.id.text_language, "field 'languageView'", TextView.class);
    // The string is resolved with the row's own context, so it follows that context's
    // configuration, such as its locale.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.fromMyLocationString = res.getString(R.string.lbl_from_my_location);
  }

  @Override
  public void unbind() {
    CatalogAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and throws instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so a later call takes the throwing branch.
    this.target = null;

    // Only the view fields are reset; fromMyLocationString keeps its value.
    target.leftContainerLayout = null;
    target.progressBar = null;
    target.thumbImage = null;
    target.additionalInfoContainerLayout = null;
    target.ratingContainerLayout = null;
    target.ratingBar = null;
    target.premiumView = null;
    target.notEvaluatedView = null;
    target.networkImage = null;
    target.nameView = null;
    target.cityView = null;
    target.distanceContainerLayout = null;
    target.distanceView = null;
    target.languageView = null;
  }
}
