/*
 * Connects ParametersActivity's annotated fields and its title click handler to views in the
 * layout, and undoes this in unbind. The constructor first lets the base binding run. It then
 * looks up each required view by id and attaches one click listener to each of the nine titles.
 * Each listener casts the clicked view to TextView and calls onAccordionTitleClicked. Finally it
 * builds the title and content arrays in the same order as the activity's annotations. Title views
 * are also kept in this object's own fields so unbind can detach their listeners. Unbind clears
 * this class's bindings before calling the parent's.
 */
package com.minenix.balado.activities;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.minenix.balado.R;

public class ParametersActivity_ViewBinding extends BaseActivity_ViewBinding {
	/**
	 * Null after unbind; this null is how unbind detects a second call.
	 */
	private ParametersActivity target;

	/**
	 * Held only so unbind can remove the click listeners it attached.
	 */
	private View aboutUsTitleView, accessibilityTitleView, practicalInformationTitleView, howToCreateTourTitleView, creditsTitleView, mapsCreditsTitleView, reportContentTitleView;

	private View legalNoticeTitleView, contactTitleView;

	public ParametersActivity_ViewBinding(ParametersActivity target) {
		// Uses the window's decor view as the root, so lookups search the whole activity layout.
		this(target, target.getWindow().getDecorView());
	}

	public ParametersActivity_ViewBinding(final ParametersActivity target, View source) {
		// The parent binding runs first and fills BaseActivity's own fields.
		super(target, source);

		this.target = target;

		View view;
		// findRequiredViewAsType throws, naming the field, if the id is missing or the view has
		// the wrong type.
		target.englishRadioButton = Utils.findRequiredViewAsType(source, R.id.radio_en, "field 'englishRadioButton'", RadioButton.class);
		target.frenchRadioButton = Utils.findRequiredViewAsType(source, R.id.radio_fr, "field 'frenchRadioButton'", RadioButton.class);
		target.spanishRadioButton = Utils.findRequiredViewAsType(source, R.id.radio_es, "field 'spanishRadioButton'", RadioButton.class);
		target.kilometersRadioButton = Utils.findRequiredViewAsType(source, R.id.radio_km, "field 'kilometersRadioButton'", RadioButton.class);
		target.milesRadioButton = Utils.findRequiredViewAsType(source, R.id.radio_miles, "field 'milesRadioButton'", RadioButton.class);
		// The description names the handler method for the error message if the view is absent.
		view = Utils.findRequiredView(source, R.id.text_about_us_title, "method 'onAccordionTitleClicked'");
		aboutUsTitleView = view;
		// The debouncing listener ignores further clicks until the current one has been handled,
		// so a quick double tap does not open and then close a section.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				// castParam throws, citing these method names and positions, if the clicked view
				// is not a TextView.
				target.onAccordionTitleClicked(Utils.<TextView>castParam(clickedView, "doClick", 0, "onAccordionTitleClicked", 0, TextView.class));
			}
		});
		// Each following block repeats the pattern for one more title. All nine call the same
		// handler, which finds its section by locating the view in accordionTitlesViews.
		view = Utils.findRequiredView(source, R.id.text_accessibility_title, "method 'onAccordionTitleClicked'");
		accessibilityTitleView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onAccordionTitleClicked(Utils.<TextView>castParam(clickedView, "doClick", 0, "onAccordionTitleClicked", 0, TextView.class));
			}
		});
		view = Utils.findRequiredView(source, R.id.text_practical_information_title, "method 'onAccordionTitleClicked'");
		practicalInformationTitleView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onAccordionTitleClicked(Utils.<TextView>castParam(clickedView, "doClick", 0, "onAccordionTitleClicked", 0, TextView.class));
			}
		});
		view = Utils.findRequiredView(source, R.id.text_how_to_create_tour_title, "method 'onAccordionTitleClicked'");
		howToCreateTourTitleView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onAccordionTitleClicked(Utils.<TextView>castParam(clickedView, "doClick", 0, "onAccordionTitleClicked", 0, TextView.class));
			}
		});
		view = Utils.findRequiredView(source, R.id.text_credits_title, "method 'onAccordionTitleClicked'");
		creditsTitleView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onAccordionTitleClicked(Utils.<TextView>castParam(clickedView, "doClick", 0, "onAccordionTitleClicked", 0, TextView.class));
			}
		});
		view = Utils.findRequiredView(source, R.id.text_maps_credits_title, "method 'onAccordionTitleClicked'");
		mapsCreditsTitleView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onAccordionTitleClicked(Utils.<TextView>castParam(clickedView, "doClick", 0, "onAccordionTitleClicked", 0, TextView.class));
			}
		});
		view = Utils.findRequiredView(source, R.id.text_report_content_title, "method 'onAccordionTitleClicked'");
		reportContentTitleView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onAccordionTitleClicked(Utils.<TextView>castParam(clickedView, "doClick", 0, "onAccordionTitleClicked", 0, TextView.class));
			}
		});
		view = Utils.findRequiredView(source, R.id.text_legal_notice_title, "method 'onAccordionTitleClicked'");
		legalNoticeTitleView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onAccordionTitleClicked(Utils.<TextView>castParam(clickedView, "doClick", 0, "onAccordionTitleClicked", 0, TextView.class));
			}
		});
		view = Utils.findRequiredView(source, R.id.text_contact_title, "method 'onAccordionTitleClicked'");
		contactTitleView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clickedView) {
				target.onAccordionTitleClicked(Utils.<TextView>castParam(clickedView, "doClick", 0, "onAccordionTitleClicked", 0, TextView.class));
			}
		});
		// Argument order sets the array indices and must stay in step with the contents array
		// below. Every lookup is required, so none is null and the array keeps all nine entries.
		target.accordionTitlesViews = Utils.arrayFilteringNull(
				Utils.findRequiredViewAsType(source, R.id.text_about_us_title, "field 'accordionTitlesViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_accessibility_title, "field 'accordionTitlesViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_practical_information_title, "field 'accordionTitlesViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_how_to_create_tour_title, "field 'accordionTitlesViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_credits_title, "field 'accordionTitlesViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_maps_credits_title, "field 'accordionTitlesViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_report_content_title, "field 'accordionTitlesViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_legal_notice_title, "field 'accordionTitlesViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_contact_title, "field 'accordionTitlesViews'", TextView.class));
		// Content i here belongs to title i in the array above; reordering only one list would
		// open the wrong section.
		target.accordionContentsViews = Utils.arrayFilteringNull(
				Utils.findRequiredViewAsType(source, R.id.text_about_us_content, "field 'accordionContentsViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_accessibility_content, "field 'accordionContentsViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_practical_information_content, "field 'accordionContentsViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_how_to_create_tour_content, "field 'accordionContentsViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_credits_content, "field 'accordionContentsViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_maps_credits_content, "field 'accordionContentsViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_report_content_content, "field 'accordionContentsViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_legal_notice_content, "field 'accordionContentsViews'", TextView.class),
				Utils.findRequiredViewAsType(source, R.id.text_contact_content, "field 'accordionContentsViews'", TextView.class));
	}

	@Override
	public void unbind() {
		ParametersActivity target = this.target;
		// A second unbind call fails here instead of dereferencing already-cleared views.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Cleared before the field resets, so any later call fails the check above.
		this.target = null;

		// Nulling the fields stops the activity from keeping references to the layout's views
		// after unbinding.
		target.englishRadioButton = null;
		target.frenchRadioButton = null;
		target.spanishRadioButton = null;
		target.kilometersRadioButton = null;
		target.milesRadioButton = null;
		target.accordionTitlesViews = null;
		target.accordionContentsViews = null;

		// Removing each listener drops its reference to the activity captured when the listener
		// was created.
		aboutUsTitleView.setOnClickListener(null);
		aboutUsTitleView = null;
		accessibilityTitleView.setOnClickListener(null);
		accessibilityTitleView = null;
		practicalInformationTitleView.setOnClickListener(null);
		practicalInformationTitleView = null;
		howToCreateTourTitleView.setOnClickListener(null);
		howToCreateTourTitleView = null;
		creditsTitleView.setOnClickListener(null);
		creditsTitleView = null;
		mapsCreditsTitleView.setOnClickListener(null);
		mapsCreditsTitleView = null;
		reportContentTitleView.setOnClickListener(null);
		reportContentTitleView = null;
		legalNoticeTitleView.setOnClickListener(null);
		legalNoticeTitleView = null;
		contactTitleView.setOnClickListener(null);
		contactTitleView = null;

		// The parent is unbound last, the reverse of the constructor's order.
		super.unbind();
	}
}
