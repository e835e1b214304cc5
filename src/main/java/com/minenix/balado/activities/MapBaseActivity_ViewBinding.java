/*
 * Connects a MapBaseActivity's layout views to its fields and click handlers, after the base
 * binding has done its own part. The constructor looks up each required view under the given root,
 * casts it where a typed field needs it, and attaches a click listener that calls one target
 * method. The clickable views are also kept in private fields so that unbind can detach their
 * listeners. unbind clears the activity's fields and listeners, then runs the superclass unbind,
 * and works only once per binding.
 */
package com.minenix.balado.activities;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenix.balado.R;

public class MapBaseActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set to null by unbind, so a null here marks the binding as already cleared.
   */
  private MapBaseActivity target;

  /**
   * The clickable views are held only so unbind can remove their listeners; each one is paired
   * with one handler in the constructor.
   */
  private View view7f0a00ef;

  private View view7f0a00ea;

  private View view7f0a0064;

  private View view7f0a0063;

  private View view7f0a0066;

  private View view7f0a005c;

  public MapBaseActivity_ViewBinding(MapBaseActivity target) {
    // Binds against the whole window's decor view, so the activity's content view must already be
    // set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public MapBaseActivity_ViewBinding(final MapBaseActivity target, View source) {
    // The base binding runs first, so its fields are set before the ones below.
    super(target, source);

    this.target = target;

    View view;
    // The locate-me container is bound both as a field and as a click target, and a click on it
    // runs onHowItWorksClicked.
    view = Utils.findRequiredView(source, R.id.layout_locate_me_button_container, "field 'locateMeButton' and method 'onHowItWorksClicked'");
    target.locateMeButton = Utils.castView(view, R.id.layout_locate_me_button_container, "field 'locateMeButton'", LinearLayout.class);
    view7f0a00ef = view;
    // DebouncingOnClickListener drops a click that arrives before the previous click's debounce is
    // reset on the main thread, so a double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHowItWorksClicked();
      }
    });
    target.locateMeView = Utils.findRequiredViewAsType(source, R.id.text_locate_me, "field 'locateMeView'", TextView.class);
    target.buttonsSeparatorView = Utils.findRequiredView(source, R.id.view_tab_separator, "field 'buttonsSeparatorView'");
    view = Utils.findRequiredView(source, R.id.layout_center_button_container, "field 'centerButton' and method 'onCenterClicked'");
    target.centerButton = Utils.castView(view, R.id.layout_center_button_container, "field 'centerButton'", LinearLayout.class);
    view7f0a00ea = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCenterClicked();
      }
    });
    target.centerButtonView = Utils.findRequiredViewAsType(source, R.id.text_center, "field 'centerButtonView'", TextView.class);
    target.mapActionsContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_map_actions_container, "field 'mapActionsContainerLayout'", LinearLayout.class);
    target.webviewContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_webview_container, "field 'webviewContainerLayout'", FrameLayout.class);
    target.navigationButtonsContainerLayout = Utils.findRequiredViewAsType(source, R.id.layout_navigation_buttons_container, "field 'navigationButtonsContainerLayout'", FrameLayout.class);
    view = Utils.findRequiredView(source, R.id.button_previous, "field 'previousButton' and method 'previousClicked'");
    target.previousButton = Utils.castView(view, R.id.button_previous, "field 'previousButton'", ImageButton.class);
    view7f0a0064 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.previousClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_next, "field 'nextButton' and method 'nextClicked'");
    target.nextButton = Utils.castView(view, R.id.button_next, "field 'nextButton'", ImageButton.class);
    view7f0a0063 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextClicked();
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.waiting, "field 'progressBar'", ImageView.class);
    target.progressBarFader = Utils.findRequiredViewAsType(source, R.id.waiting_fader, "field 'progressBarFader'", FrameLayout.class);
    // Share and directions are bound for clicks only, with no activity field, but unbind still
    // needs their references.
    view = Utils.findRequiredView(source, R.id.button_share, "method 'onShareClicked'");
    view7f0a0066 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_directions, "method 'onDirectionsClicked'");
    view7f0a005c = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDirectionsClicked();
      }
    });
  }

  @Override
  public void unbind() {
    MapBaseActivity target = this.target;
    // A second call throws, because the first call nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Dropping the view references keeps the activity from holding the old views after unbinding.
    target.locateMeButton = null;
    target.locateMeView = null;
    target.buttonsSeparatorView = null;
    target.centerButton = null;
    target.centerButtonView = null;
    target.mapActionsContainerLayout = null;
    target.webviewContainerLayout = null;
    target.navigationButtonsContainerLayout = null;
    target.previousButton = null;
    target.nextButton = null;
    target.progressBar = null;
    target.progressBarFader = null;

    // Each listener is removed because each anonymous listener holds the target activity.
    view7f0a00ef.setOnClickListener(null);
    view7f0a00ef = null;
    view7f0a00ea.setOnClickListener(null);
    view7f0a00ea = null;
    view7f0a0064.setOnClickListener(null);
    view7f0a0064 = null;
    view7f0a0063.setOnClickListener(null);
    view7f0a0063 = null;
    view7f0a0066.setOnClickListener(null);
    view7f0a0066 = null;
    view7f0a005c.setOnClickListener(null);
    view7f0a005c = null;

    // The base bindings are cleared last, in reverse of the constructor's order.
    super.unbind();
  }
}
