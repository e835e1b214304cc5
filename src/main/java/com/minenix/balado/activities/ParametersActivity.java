/*
 * Settings screen. It checks the radio buttons that match the current language and the stored
 * distance unit. A radio click sends analytics events and then saves the chosen language or unit.
 * Nine title/content text pairs behave as an accordion in which at most one content is open at a
 * time. The views are bound in onCreate, and both arrays must list their views in the same order
 * so that title i always opens content i.
 */
package com.minenix.balado.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import com.minenix.balado.R;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.AppPreferences;
import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageUtils;

/**
 * Activity for preferences
 *
 * @see android.app.Activity
 */
public class ParametersActivity extends BaseActivity {

	/**
	 * Applied by ViewCollections.set to every view of an array; the index argument is ignored, so
	 * each view gets the same visibility.
	 */
	private static final Setter<View, Integer> VISIBILITY =
			(view, value, index) -> view.setVisibility(value);
	/**
	 * Resets a title's left icon to the expand-more drawable; the value is ignored, so callers
	 * pass null.
	 */
	private static final Setter<TextView, Void> SET_PLUS_DRAWABLE =
			(view, value, index) ->
					view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand_more_black_24dp, 0, 0, 0);
	/**
	 * The value is ignored; each content view gets the shared LinkMovementMethod so links inside
	 * its text respond to taps.
	 */
	private static final Setter<TextView, Object> MAKE_LINKS_CLICKABLE =
			(v, value, index) ->
					v.setMovementMethod(LinkMovementMethod.getInstance());

	@BindView(R.id.radio_en)
	RadioButton englishRadioButton;
	@BindView(R.id.radio_fr)
	RadioButton frenchRadioButton;
	@BindView(R.id.radio_es)
	RadioButton spanishRadioButton;
	@BindView(R.id.radio_km)
	RadioButton kilometersRadioButton;
	@BindView(R.id.radio_miles)
	RadioButton milesRadioButton;

	/**
	 * Index order here must match accordionContentsViews, because onAccordionTitleClicked pairs
	 * the two arrays by position.
	 */
	@BindViews({R.id.text_about_us_title, R.id.text_accessibility_title, R.id.text_practical_information_title,
			R.id.text_how_to_create_tour_title, R.id.text_credits_title, R.id.text_maps_credits_title,
			R.id.text_report_content_title, R.id.text_legal_notice_title, R.id.text_contact_title})
	TextView[] accordionTitlesViews;
	@BindViews({R.id.text_about_us_content, R.id.text_accessibility_content, R.id.text_practical_information_content,
			R.id.text_how_to_create_tour_content, R.id.text_credits_content, R.id.text_maps_credits_content,
			R.id.text_report_content_content, R.id.text_legal_notice_content, R.id.text_contact_content})
	TextView[] accordionContentsViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parameters);

		// Must run before the setup calls below, which read the bound radio button fields.
		ButterKnife.bind(this);

		setupLocaleRadioButtons();
		setupDistanceUnitRadioButton();

		// Every content starts collapsed, so the first click on any title expands it.
		ViewCollections.set(accordionContentsViews, VISIBILITY, View.GONE);
		ViewCollections.set(accordionContentsViews, MAKE_LINKS_CLICKABLE, LinkMovementMethod.getInstance());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@OnClick({R.id.text_about_us_title, R.id.text_accessibility_title, R.id.text_practical_information_title,
			R.id.text_how_to_create_tour_title, R.id.text_credits_title, R.id.text_maps_credits_title,
			R.id.text_report_content_title, R.id.text_legal_notice_title, R.id.text_contact_title})
	void onAccordionTitleClicked(TextView view) {
		// Find the index of the selected title
		int accordionIndex = 0;
		// Compares by identity; the click handlers pass only views from this array, so the loop
		// stops within bounds.
		while (accordionTitlesViews[accordionIndex] != view)
			accordionIndex++;

		// Check if the content will become visible
		TextView contentView = accordionContentsViews[accordionIndex];
		// Read before everything is collapsed. Example: if content 2 is open, this gives false,
		// all contents close and none reopens, so clicking an open title closes it.
		boolean contentBecameVisible = contentView.getVisibility() == View.GONE;

		// Hide all accordion contents and update icons
		ViewCollections.set(accordionTitlesViews, SET_PLUS_DRAWABLE, null);
		ViewCollections.set(accordionContentsViews, VISIBILITY, View.GONE);

		// Show selected accordion's content and update icon to 'shrink' when needed
		if (contentBecameVisible) {
			view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expand_less_black_24dp, 0, 0, 0);
			contentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Action when radio buttons for language and distance unit param are clicked
	 *
	 * @param view radio button clicked
	 */
	public void onRadioButtonClicked(View view) {
		RadioButton radioButton = (RadioButton) view;

		// The toast and this generic event happen for every radio button, before the
		// group-specific event.
		Toast.makeText(this, radioButton.getText(), Toast.LENGTH_SHORT).show();
		AnalyticsUtils
				.trackEvent(
						"ui_action",
						"button_press",
						"Parameter changed to " + radioButton.getText().toString()
				);

		// Ids not listed fall through without changing any setting.
		switch (view.getId()) {
			case R.id.radio_en:
			case R.id.radio_fr:
			case R.id.radio_es:
				AnalyticsUtils
						.trackEvent(
								"ui_action",
								"button_press",
								"Parameters - Language changed to " + radioButton.getText().toString()
						);

				// The button's tag holds the language string that LanguageUtils converts to a
				// language value.
				LanguageUtils.setLanguage(LanguageUtils.getLanguageFromString(radioButton.getTag().toString()));
				break;

			case R.id.radio_km:
			case R.id.radio_miles:
				AnalyticsUtils
						.trackEvent(
								"ui_action",
								"button_press",
								"Parameters - Distance unit changed to " + radioButton.getText().toString()
						);

				// The tag string is stored unchanged; setupDistanceUnitRadioButton later compares
				// it with "miles".
				AppPreferences.getInstance().saveDistanceUnit(radioButton.getTag().toString());
				break;
		}

	}

	/**
	 * Set radio button matching active locale as checked
	 */
	private void setupLocaleRadioButtons() {
		// A language other than EN, FR or ES leaves every language button unchecked.
		switch (LanguageUtils.getCurrentLang(this)) {
			case EN:
				englishRadioButton.setChecked(true);
				break;
			case FR:
				frenchRadioButton.setChecked(true);
				break;
			case ES:
				spanishRadioButton.setChecked(true);
				break;
		}
	}

	/**
	 * Set radio button matching user's distance unit preference as checked
	 */
	private void setupDistanceUnitRadioButton() {
		String distanceUnit = AppPreferences.getInstance().getDistanceUnit();

		// Any stored value other than "miles" selects kilometers.
		if (distanceUnit.equals("miles")) {
			milesRadioButton.setChecked(true);
		} else {
			kilometersRadioButton.setChecked(true);
		}

	}

}
