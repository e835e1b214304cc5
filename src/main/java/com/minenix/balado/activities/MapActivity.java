package com.minenix.balado.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.minenix.balado.R;
import com.minenix.balado.models.TourManager;
import com.minenix.balado.services.AudioPlayerService;
import com.minenix.balado.utilities.AppPreferences;
import com.minenix.balado.utilities.Utils;
import com.livefront.bridge.Bridge;

public class MapActivity extends MapBaseActivity {

    public static final String TAG = MapBaseActivity.class.getName();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State saved through Bridge is read back in onCreate.
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // make sure the screen don't turn off while the user is using the app
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_map);
        ButterKnife.bind(this);

        if (savedInstanceState != null) {
            // Restore instance state
            Bridge.restoreInstanceState(this, savedInstanceState);
            if (tour == null) {
                Utils.error(TAG, "Tour is 'null' in storage, can't continue");
                finish();
                return;
            }
        } else {
            Bundle extras = this.getIntent().getExtras();
            if (extras == null) {
                // No extras means no tour to show: the screen closes with no setup at all.
                finish();
                return;
            }

            // Get the tour from the intent and set the current
            // position from the intent or to 0
            tourId = extras.getInt("tourId", -1);
            tour = TourManager.getNormalTour(tourId);
            if (tour == null) {
                Utils.error(TAG, "Tour is 'null' for tourID #" + tourId);
                finish();
                return;
            }

            if (this.getIntent().hasExtra("currentPosition")) {
                currentPosition = extras.getInt("currentPosition");
            } else {
                // With no position given, the tour starts at the first point.
                currentPosition = 0;
            }
        }

        // Set the number of POIs
        numberOfPoi = Integer.parseInt(tour.getPoiCount());

        setupLocationRelated();

        // Set up the webview
        setupWebView(webViewHtmlFileUrlString);

        // Set the visibility of the elements
        mapActionsContainerLayout.setVisibility(View.GONE);
        navigationButtonsContainerLayout.setVisibility(View.GONE);
        // Previous stays disabled unless a tour id is present, handled below.
        previousButton.setEnabled(false);
        String centerButtonLabel;

        if (tour.useCustomMap()) {
            centerButtonLabel = this.getString(R.string.lbl_center_on);
        } else {
            centerButtonLabel = this.getString(R.string.map_options);
        }
        centerButtonView.setText(centerButtonLabel);

        // With a tour id both buttons are enabled, except Previous at position 0.
        if (tourId != -1) {
            nextButton.setEnabled(true);
            previousButton.setEnabled(true);

            if (currentPosition == 0) {
                previousButton.setEnabled(false);
            }
        }

        // Check if we should show the tutorial
        boolean shouldShowTutorial;
        int currentVersionCode = Utils.getCurrentVersionCode(this);
        int previousVersionCode = AppPreferences.getInstance().getPreviousVersionCode();

        // If the app was updated, we show the tutorial again
        if (currentVersionCode > previousVersionCode) {
            shouldShowTutorial = true;
        } else {
            shouldShowTutorial = currentVersionCode == previousVersionCode &&
                    AppPreferences.getInstance().containsShouldShowMapTutorial() &&
                    AppPreferences.getInstance().shouldShowMapTutorial();
        }

        // Show the tutorial if needed
        if (shouldShowTutorial) {
            // The result comes back under request code 136, so any handler must check that same
            // value.
            startActivityForResult(new Intent(this, ShowcaseOverlayActivity.class), 136);
        }

        // Start the audio player service
        audioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
        startService(audioPlayerServiceIntent);

        // Runs last, after the webview and the service have been set up.
        startLoadingAnimation();
    }

    /**
     * Show the how it works section
     */
    @Override
    public void onHowItWorksClicked() {
        super.onHowItWorksClicked();

        SpannableStringBuilder ssb;
        // Exclusive on both ends, so text inserted at a span edge does not join the icon span.
        int FLAG = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
        int firstStar;
        int secondStar;

        // Customise text depending on whether the tour uses a custom map
        if (tour.useCustomMap()) {
            ssb = new SpannableStringBuilder(getString(R.string.mnu_how_it_works_custum_map));
            // The text must contain two '*' marks: the first becomes the directions icon, the
            // second the share icon. Example: "Tap * then *" gives 4 and 11. If either is missing,
            // indexOf returns -1 and setSpan throws.
            firstStar = getString(R.string.mnu_how_it_works_custum_map).indexOf('*');
            secondStar = getString(R.string.mnu_how_it_works_custum_map).indexOf('*', firstStar + 1);
        } else {
            ssb = new SpannableStringBuilder(getString(R.string.mnu_how_it_works));
            firstStar = getString(R.string.mnu_how_it_works).indexOf('*');
            secondStar = getString(R.string.mnu_how_it_works).indexOf('*', firstStar + 1);
        }

        // Draw first icon in the text
        Drawable directionsIcon = getBaseContext().getResources().getDrawable(R.drawable.ic_directions_black_24dp);
        // Bounds are in pixels, so the icons are 60 and 50 px squares on every density.
        directionsIcon.setBounds(0, 0, 60, 60);

        ImageSpan directionsSpan = new ImageSpan(directionsIcon, ImageSpan.ALIGN_BOTTOM);

        // Draw second icon in the text
        Drawable shareIcon = getBaseContext().getResources().getDrawable(R.drawable.ic_share_black_24dp);
        shareIcon.setBounds(0, 0, 50, 50);
        ImageSpan shareSpan = new ImageSpan(shareIcon, ImageSpan.ALIGN_BOTTOM);

        // Replace '*' in the text with the icon
        ssb.setSpan(directionsSpan, firstStar, firstStar + 1, FLAG);
        ssb.setSpan(shareSpan, secondStar, secondStar + 1, FLAG);

        textViewHowItWorks.setText(ssb, TextView.BufferType.SPANNABLE);
    }
}
