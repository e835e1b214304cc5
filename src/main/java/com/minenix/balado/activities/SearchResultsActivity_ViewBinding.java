/*
 * Binds SearchResultsActivity's fields. The constructor looks up each required view by id inside
 * source, which defaults to the window's decor view. Each lookup fails when the view is missing or
 * of the wrong type. It then reads the three tab-title strings from the resources of the source's
 * context. The superclass binds its own fields first, and unbind clears the view fields before
 * delegating to it.
 */
package com.minenix.balado.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.Utils;

import com.astuetz.PagerSlidingTabStrip;
import com.minenix.balado.R;

public class SearchResultsActivity_ViewBinding extends BaseLocationActivity_ViewBinding {
	private SearchResultsActivity target;

	@UiThread
	public SearchResultsActivity_ViewBinding(SearchResultsActivity target) {
		// Uses the whole window's view tree, so the content view must already be set when this
		// constructor runs.
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public SearchResultsActivity_ViewBinding(SearchResultsActivity target, View source) {
		super(target, source);

		this.target = target;

		target.singleContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_single_container, "field 'singleContainerLayout'", LinearLayout.class);
		target.pagerContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_pager_container, "field 'pagerContainerLayout'", LinearLayout.class);
		target.loadingContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_loading_container, "field 'loadingContainerLayout'", LinearLayout.class);
		target.txtLoadingLocalization = Utils.findRequiredViewAsType(source, R.id.txtLoadingLocalization, "field 'txtLoadingLocalization'", TextView.class);
		target.tabBarTitleView = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'tabBarTitleView'", TextView.class);
		target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", PagerSlidingTabStrip.class);
		target.pager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);

		// The strings are resolved once at bind time and are not cleared by unbind.
		Context context = source.getContext();
		Resources res = context.getResources();
		target.distanceString = res.getString(R.string.list_distance);
		target.recentsString = res.getString(R.string.list_recents);
		target.ratedString = res.getString(R.string.list_rated);
	}

	@Override
	public void unbind() {
		SearchResultsActivity target = this.target;
		// A second unbind throws, because target is set to null on the first call.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.singleContainerLayout = null;
		target.pagerContainerLayout = null;
		target.loadingContainerLayout = null;
		target.txtLoadingLocalization = null;
		target.tabBarTitleView = null;
		target.tabs = null;
		target.pager = null;

		super.unbind();
	}
}
