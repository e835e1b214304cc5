/*
 * Shows a downloaded tour on a map that a local HTML page draws inside a WebView. onCreate loads
 * the tour and its stored string from the database, or restores them from saved state through
 * Bridge. It then builds the tour and tile folder paths, starts the audio service and creates the
 * WebView. When the page finishes loading, MyWebViewClient calls the page's showMap function. The
 * page calls back through the object registered as "Android" to get the paths, the current
 * position and the tour info. filesPath and tilesPath are set only when SD storage is available,
 * and tourString only when a non-empty database row is found, so those bridge getters depend on
 * that setup.
 */
package com.minenix.balado.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.minenix.balado.R;
import com.minenix.balado.database.BaladoDatabaseManager;
import com.minenix.balado.fragments.DialogFragmentAlertOneButton;
import com.minenix.balado.fragments.DialogFragmentCenterOn;
import com.minenix.balado.models.TourManager;
import com.minenix.balado.services.AudioPlayerService;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.Utils;
import com.livefront.bridge.Bridge;

import java.io.File;
import java.util.ArrayList;

public class OfflineMapActivity extends MapBaseActivity {
    private static final String TAG = OfflineMapActivity.class.getCanonicalName();
    protected static final String EXTRA_TOUR_STRING = "tourString";

    /**
     * Loaded once by setupWebView and loaded again by the console handler when showMap turns out
     * to be undefined.
     */
    private final String webViewHtmlFileUrlString = "file:///android_asset/offline.html";

    /**
     * Holds element 3 of the tour's database row. It is saved and restored by the generated
     * Icepick class, and getTourInfo hands it to the page with its outer characters removed.
     */
    protected String tourString;
    private File filesPath;     // Path to tour folder
    private File tilesPath;     // Path to map tiles

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this window shows the map.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_map);
        ButterKnife.bind(this);

        // On recreation the fields saved through Bridge come back, and the database is not read
        // again.
        if (savedInstanceState != null) {
            Bridge.restoreInstanceState(this, savedInstanceState);
        } else {
            Bundle extras = getIntent().getExtras();

            // Without extras the method returns before the location setup, the WebView, the
            // service and the loading animation. tour stays unset, so onStart then finishes the
            // activity if tour is null.
            if (extras == null) {
                return;
            }

            // Retrieving the ID of current tour
            tourId = extras.getInt("tourId", -1);
            tour = TourManager.getPreloadedTour(tourId);
            currentPosition = 0;

            // Retrieving the tour string from the database
            BaladoDatabaseManager dbManager = null;
            // The manager is closed in finally whether the lookup succeeds or throws. Any
            // exception is only logged, which leaves tourString unset.
            try {
                dbManager = new BaladoDatabaseManager(this);
                ArrayList<Object> tourRow = dbManager.getTourRowAsArray(tour.getId());
                // An empty row leaves tourString unset; otherwise element 3 is taken as the tour
                // string.
                if (tourRow.size() != 0)
                    tourString = (String) tourRow.get(3);
            } catch (Exception e) {
                Utils.warn(TAG, e);
            } finally {
                if (dbManager != null) {
                    dbManager.close();
                }
            }
        }

        setupLocationRelated();
        setupWebView(webViewHtmlFileUrlString);

        // The intent is kept in a field, so the same service intent stays reachable from the
        // activity.
        audioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
        startService(audioPlayerServiceIntent);

        if (tour != null) {
            // The POI count arrives as a string, and a non-numeric value throws
            // NumberFormatException here. The parsed number is the first argument passed to
            // showMap.
            numberOfPoi = Integer.parseInt(tour.getPoiCount());

            mapActionsContainerLayout.setVisibility(View.GONE);
            navigationButtonsContainerLayout.setVisibility(View.GONE);
            centerButtonView.setText(R.string.lbl_center_on);

            previousButton.setEnabled(false);

            // The tour id is appended directly to the my-tours folder string. For id 12 this gives
            // the folder ".../12", with tiles in ".../12/tiles".
            if (Utils.isSdAvailable()) {
                filesPath = new File(Utils.getMyToursFolder(this) + tour.getId());
                tilesPath = new File(Utils.getMyToursFolder(this) + tour.getId() + "/tiles");
            } else {
                // The paths stay null here. The dialog is flagged to close the activity.
                showSdUnavailableDialog();
            }

            // Overrides the label set above: custom-map tours keep "center on", and all other
            // tours show map options.
            if (tour.useCustomMap()) {
                centerButtonView.setText(getString(R.string.lbl_center_on));
            } else {
                centerButtonView.setText(R.string.map_options);
            }

            // Both buttons are enabled for a real tour id, then "previous" is disabled again while
            // the position is the first point (0).
            if (tourId != -1) {
                nextButton.setEnabled(true);
                previousButton.setEnabled(true);

                if (currentPosition == 0) {
                    previousButton.setEnabled(false);
                }
            }
        }
        startLoadingAnimation();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Covers launches without extras or without a preloaded tour, since nothing on this screen
        // works without a tour.
        if (tour == null) {
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Bridge stores the @State fields, tourString among them, outside the Bundle it is given.
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the state Bridge kept for this instance once the activity is destroyed.
        Bridge.clear(this);
    }

    @Override
    public void onHowItWorksClicked() {
        super.onHowItWorksClicked();

        SpannableStringBuilder spannableBuilder;
        int first_wildcard;
        int second_wildcard;

        // Each help string must contain two '*' characters, and each one is replaced by an icon.
        // For "Tap * then *", first_wildcard is 4 and second_wildcard is 11. Each span covers
        // exactly one character, so the asterisk itself is drawn as the icon.
        if (tour.useCustomMap()) {
            spannableBuilder = new SpannableStringBuilder(getString(R.string.mnu_how_it_works_custum_map));
            first_wildcard = getString(R.string.mnu_how_it_works_custum_map).indexOf('*');
            second_wildcard = getString(R.string.mnu_how_it_works_custum_map).indexOf('*', first_wildcard + 1);
        } else {
            spannableBuilder = new SpannableStringBuilder(getString(R.string.mnu_how_it_works_offline));
            first_wildcard = getString(R.string.mnu_how_it_works_offline).indexOf('*');
            second_wildcard = getString(R.string.mnu_how_it_works_offline).indexOf('*', first_wildcard + 1);
        }

        Drawable directionsIcon = getBaseContext().getResources().getDrawable(R.drawable.ic_directions_black_24dp);
        // An ImageSpan draws its drawable using these bounds, so the directions and share icons
        // get fixed pixel sizes here.
        directionsIcon.setBounds(0, 0, 60, 60);
        ImageSpan directionsSpan = new ImageSpan(directionsIcon, ImageSpan.ALIGN_BOTTOM);

        Drawable shareIcon = getBaseContext().getResources().getDrawable(R.drawable.ic_share_black_24dp);
        shareIcon.setBounds(0, 0, 50, 50);
        ImageSpan shareSpan = new ImageSpan(shareIcon, ImageSpan.ALIGN_BOTTOM);

        spannableBuilder.setSpan(directionsSpan, first_wildcard, first_wildcard + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableBuilder.setSpan(shareSpan, second_wildcard, second_wildcard + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textViewHowItWorks.setText(spannableBuilder, TextView.BufferType.SPANNABLE);

    }

    /**
     * The click is wired by the generated view binding class and always opens the center-on
     * dialog.
     */
    @OnClick(R.id.layout_center_button_container)
    @Override
    public void onCenterClicked() {
        showCenterOnDialog();
    }

    @Override
    public void showContents() {
        // Opens the content screen for the current point with offline flag 0. The result returns
        // under REQUEST_CONTENTS.
        Intent intent = new Intent(this, NavigationContentActivity.class);
        intent.putExtra("current_position", currentPosition);
        intent.putExtra("circuit_id", String.valueOf(tour.getId()));
        // currentPosition must be a valid index into the tour's POI list.
        intent.putExtra("poi", tour.getPois().get(currentPosition));
        intent.putExtra("position", 0);
        intent.putExtra("isOnline", 0);
        startActivityForResult(intent, REQUEST_CONTENTS);
    }

    @Override
    void showCenterOnDialog() {
        FragmentManager fm = getSupportFragmentManager();
        // The dialog receives the current locating, rotation, custom-map and look-around flags,
        // and setOnline(false) marks it as the offline variant.
        DialogFragmentCenterOn centerDialog = new DialogFragmentCenterOn(isLocating, mapGyrationEnabled, isCustomMap, isMapSeeingAround);
        centerDialog.setOnline(false);
        centerDialog.setCancelable(true);
        centerDialog.show(fm, "showCenterOnDialog");
    }

    @Override
    protected void setupWebView(String urlString) {
        // The WebView is built in code and added to the container, rather than taken from the
        // layout.
        webView = new WebView(this);
        webviewContainerLayout.addView(webView);

        try {
            // Registered before loadUrl, so the page's scripts find the "Android" object once the
            // page loads. A failure is only logged, and the page then loads without the bridge.
            webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        } catch (Exception e) {
            Utils.error(TAG, "error in binding JavascriptInterface");
        }

        webView.loadUrl(urlString);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setScrollContainer(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // These file settings apply to the file: page loaded above. The bridge hands that page the
        // tour and tile folder paths, whose images it shows; its script reaches no other origin.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // Scripts in the file: page cannot read content from other origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // This error means the showMap call from onPageFinished ran before the page's
                // script defined it. Reloading the page fires onPageFinished again, which retries
                // the call. Returning true marks the message as handled.
                if (consoleMessage.message().equals("Uncaught ReferenceError: showMap is not defined"))
                    OfflineMapActivity.this.webView.loadUrl(webViewHtmlFileUrlString);
                Log.d(TAG, consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return true;
            }
        });
    }

    /**
     * Error dialog shown when SD storage is unavailable; it is flagged to close the activity when
     * it is dismissed.
     */
    private void showSdUnavailableDialog() {
        FragmentManager fm = getSupportFragmentManager();
        DialogFragmentAlertOneButton dialogue = new DialogFragmentAlertOneButton();

        dialogue.setCancelable(true);
        dialogue.setDialogTitle(getResources().getString(R.string.hdr_error));
        dialogue.setDialogMessage(getResources().getString(R.string.dia_sd_unavailable));
        dialogue.setDismissButtonLabel("Ok");
        dialogue.setIsClosingActivity(true);

        dialogue.show(fm, "showSdUnavailableDialog");
    }

    public class JavaScriptInterface extends MapBaseActivity.JavaScriptInterface {

        JavaScriptInterface(Context c) {
            super(c);
        }

        @JavascriptInterface
        @Override
        public void showContents() {
            OfflineMapActivity.this.showContents();
        }

        @JavascriptInterface
        public String getFilesPath() {
            // Returns the tour folder path. filesPath is set only in onCreate's SD-available
            // branch.
            return OfflineMapActivity.this.filesPath.toString();
        }

        @JavascriptInterface
        public String getTilesPath() {
            return OfflineMapActivity.this.tilesPath.toString();
        }

        @JavascriptInterface
        public int getCurrentPosition() {
            return OfflineMapActivity.this.currentPosition;
        }

        @JavascriptInterface
        public String getTourInfo() {
            // Drops the first and last characters of tourString, so "[abc]" becomes "abc". The
            // string must be non-null and at least two characters long.
            return OfflineMapActivity.this.tourString.substring(1, OfflineMapActivity.this.tourString.length() - 1);
        }
    }

    protected class MyWebViewClient extends MapBaseActivity.MyWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Builds the showMap call from the POI count, the screen density in dpi, a screen size
            // bucket and the current language code. For example, 8 POIs at 420 dpi on a normal
            // screen in French give javascript:showMap(8,'420','normal','fr').
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displaymetrics = new DisplayMetrics();
            // Masking screenLayout keeps only its size bits; any undefined or unlisted size falls
            // to the "normal" default.
            int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            String screenSize;

            display.getMetrics(displaymetrics);

            switch (size) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    screenSize = "large";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                    screenSize = "normal";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_SMALL:
                    screenSize = "small";
                    break;
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    screenSize = "xlarge";
                    break;
                default:
                    screenSize = "normal";
            }
            Log.d(TAG, String.valueOf(numberOfPoi));
            // If the call throws, it is retried once, and a second failure propagates.
            try {
                webView.loadUrl("javascript:showMap(" + numberOfPoi + ",'" + displaymetrics.densityDpi + "','" + screenSize + "','" + LanguageUtils.getCurrentLangCode(OfflineMapActivity.this) + "')");
            } catch (Exception e) {
                Log.e("Error javascript", "retry loading...");

                webView.loadUrl("javascript:showMap(" + numberOfPoi + ",'" + displaymetrics.densityDpi + "','" + screenSize + "','" + LanguageUtils.getCurrentLangCode(OfflineMapActivity.this) + "')");
            }
        }
    }
}
