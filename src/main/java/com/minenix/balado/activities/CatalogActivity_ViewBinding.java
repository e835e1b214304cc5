/*
 * Extends the base binding: super fills the optional toolbar fields, then this class binds the
 * required tab strip and pager and reads the three tab titles from resources. unbind clears its
 * own views before handing off to the base unbind.
 */
package com.minenix.balado.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.Utils;

import com.astuetz.PagerSlidingTabStrip;
import com.minenix.balado.R;

public class CatalogActivity_ViewBinding extends BaseActivity_ViewBinding {
  private CatalogActivity target;

  @UiThread
  public CatalogActivity_ViewBinding(CatalogActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CatalogActivity_ViewBinding(CatalogActivity target, View source) {
    super(target, source);

    this.target = target;

    // Required lookups throw if the layout lacks the id, unlike the base class's optional ones.
    target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", PagerSlidingTabStrip.class);
    target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
    Context context = source.getContext();
    Resources res = context.getResources();
    target.featuredString = res.getString(R.string.list_featured);
    target.recentsString = res.getString(R.string.list_recents);
    // The titles are read once at bind time, and unbind does not clear them.
    target.ratedString = res.getString(R.string.list_rated);
  }

  @Override
  public void unbind() {
    CatalogActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing this target first makes a repeated unbind throw. super.unbind then clears the
    // toolbar fields.
    this.target = null;

    target.tabs = null;
    target.pager = null;

    super.unbind();
  }
}
