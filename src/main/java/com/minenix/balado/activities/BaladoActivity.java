/*
 * Runs the home screen. From the display's physical size in centimetres it sizes the compass,
 * logo, icon spacer and four navigation buttons, picks a background matched to the resolution and
 * language-specific compass and logo images, and shows a message from the server until it is
 * acknowledged. onCreate measures the display and finds the views, every onStart rebuilds the
 * background and layout, and onStop recycles those bitmaps. Tapping the full compass plays a
 * rotation while a one-shot location request starts a nearby-tours search, whose response goes to
 * NearbyToursActivity when the animation ends.
 */
package com.minenix.balado.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.minenix.balado.R;
import com.minenix.balado.loaders.RESTLoader;
import com.minenix.balado.services.CheckTourUpdateService;
import com.minenix.balado.services.preload.PreloadCleanupService;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.Utils;
import com.livefront.bridge.Bridge;
import com.yayandroid.locationmanager.LocationManager;
import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration;
import com.yayandroid.locationmanager.configuration.GooglePlayServicesConfiguration;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;
import com.yayandroid.locationmanager.configuration.PermissionConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import icepick.State;

/**
 * Implements LoaderCallbacks for the nearby search only; the message loader is registered with
 * restLoaderCallback instead, so each loader ID is answered by one handler.
 */
public class BaladoActivity extends BaseLocationActivity implements LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse> {

    private static final String TAG = BaladoActivity.class.getName();

    /**
     * Each callback set switches on the loader ID, so LOADER_MESSAGES is acted on only by
     * restLoaderCallback and LOADER_RESULTS only by the activity's own onLoadFinished.
     */
    private static final int LOADER_MESSAGES = 6;
    private static final int LOADER_RESULTS = 11;

    @State
    protected Boolean updateShown = false;
    /**
     * Stays false until the message dialog's OK button is pressed, so a dialog that is dismissed
     * or cancelled counts as not yet shown.
     */
    @State
    protected Boolean msgShown = false;
    @State
    protected String app_version = "";
    @State
    protected String last_version = "";
    /**
     * Server message per language; an empty string means nothing to show, which createMessages
     * tests for.
     */
    @State
    protected String message_en = "";
    @State
    protected String message_fr = "";

    /**
     * Supplies the xdpi and ydpi used by every cm-to-pixel conversion; it and rawDisplaySize are
     * set in onCreate and must exist before onStart lays out the screen.
     */
    private DisplayMetrics displayMetrics;
    private Point rawDisplaySize;
    /**
     * Computed once in onCreate; it chooses the half-compass images, the half-height compass size
     * and a tap that opens the nearby screen without the animation.
     */
    private boolean isHalfCompass;
    private Space iconLineSpace;
    private ImageButton btnCatalog;
    private ImageButton btnSearch;
    private ImageButton btnMyCircuit;
    private ImageButton btnParameters;
    private ImageView imgBaladoLogo;
    private AlertDialog messageDialog;
    /**
     * Raw JSON of the nearby search; null until a successful LOADER_RESULTS response, and reset to
     * null by each new location.
     */
    private String nearbySearchResults;
    private ImageView imgCompass;
    private ImageView imgBackground;
    /**
     * Decoded bitmaps are kept so onStop can recycle them; mLogoBitmap is only assigned on the
     * logo path used below Android P.
     */
    private Bitmap mLogoBitmap;
    private Bitmap mBackgroundBitmap;
    private Bitmap mCompassBitmapUp;
    private Bitmap mCompassBitmapDown;
    /**
     * Last location given to searchByProximity; it is forwarded to NearbyToursActivity when
     * present.
     */
    private Location searchLocation;

    /**
     * Width is the text between the first '_' and the first 'x', and height is everything after
     * that 'x', so the name prefix must contain no 'x'; every name in setBackgroundImage's list
     * fits this pattern, and any other form makes Integer.parseInt throw NumberFormatException.
     */
    private void drawableFieldNameToResolution(String str, Point point) {
        //background_1080x1920
        String widthString = str.substring(str.indexOf("_")+1, str.indexOf("x"));
        String heightString = str.substring(str.indexOf("x")+1);
        point.x = Integer.parseInt(widthString);
        point.y = Integer.parseInt(heightString);
    }

    /**
     * True when both points have the same dimensions in either orientation, e.g. (1080, 1920)
     * matches (1920, 1080) as well as itself.
     */
    private boolean isResolution(Point a, Point b) {
        return (a.x == b.x && a.y == b.y) || (a.y == b.x && a.x == b.y);
    }

    private void logKnownSize(PointF ps, String dev) {
    }


    private void logUnknownSize(PointF ps) {
    }
    /**
     * Worked cases in landscape: 1920x1200 gives a ratio of 1.6, so half compass; 2220x1080 gives
     * 2.06, so full; 2048x1536 gives 1.33, so full as well.
     */
    private boolean isHalfCompass(Point rawSize) {
        // HALF COMPASS ONLY IN LANDSCAPE MODE
        if (!(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
            return false;

        // FULL COMPASS FOR DEVICE SCREEN RATIOS OF 2:1 AND WIDER
        if (getAspectRatio(rawSize) >= 2.0)
            return false;

        // HALF COMPASS FOR DEVICE SCREEN RATIOS FROM 3:2 UP TO 2:1
        if (getAspectRatio(rawSize) >= 1.5)
            return true;

        // NOT SUPPORTED
        return false;

    }
    /**
     * Long edge over short edge, so the result is at least 1 and does not depend on orientation;
     * the float cast keeps the division from truncating, so 1920/1080 gives 1.78 rather than 1.
     */
    private float getAspectRatio(Point rawSize) {
        return ((float)Math.max(rawSize.x, rawSize.y))/Math.min(rawSize.x, rawSize.y);
    }
    /**
     * Multiplying size by 0.393701 gives inches; dividing by (pixels / dpi) and then multiplying
     * by the same pixel count cancels the pixels, leaving inches times dpi. Portrait uses xdpi,
     * landscape ydpi. Example: 2.5 cm at 420 dpi is 0.984 in * 420 = 413.4, cast to 413 px; the
     * cast truncates toward zero, so negative sizes give negative pixels.
     */
    private int cmWidthToPixel(Point rawSize, float size) {
        double factor;

        if (!(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            factor = size * 0.393701 / (rawSize.x / displayMetrics.xdpi);
            return (int) (factor * rawSize.x);
        }

        factor = size * 0.393701 / (rawSize.y / displayMetrics.ydpi);
        return (int) (factor * rawSize.y);

    }
    /**
     * Same formula and branches as cmWidthToPixel, so one centimetre value gives the same pixel
     * count from either method, and a size used for both edges stays square in pixels.
     */
    private int cmHeightToPixel(Point rawSize, float size) {
        double factor;

        if (!(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            factor = size * 0.393701 / (rawSize.x / displayMetrics.xdpi);
            return (int) (factor * rawSize.x);
        }

        factor = size * 0.393701 / (rawSize.y / displayMetrics.ydpi);
        return (int) (factor * rawSize.y);

    }

    /**
     * Works out every home-screen dimension in centimetres and applies it as pixels. Each value
     * starts as a fraction of the physical screen size; a band of physical sizes may then replace
     * it with fixed values. The results become layout params for the compass, logo, icon spacer
     * and four buttons, and the compass and logo images are loaded afterwards.
     */
    private void AwfulSizeAdjustments(Point rawDisplaySize) {

        // Phone* values serve the portrait branch and Wide* values the landscape branch; all are
        // centimetres until converted.
        float mPhoneCompassHeightCm;
        float mPhoneCompassBottomMarginCm;

        float mPhoneLogoWidthCm;
        float mPhoneLogoHeightCm;
        float mPhoneLogoTopMarginCm;
        float mPhoneLogoAreaCm;

        float mPhoneIconSectionCm;

        float mPhoneButtonWidthCm;
        float mPhoneButtonHeightCm;
        float mPhoneButtonMarginCm;

        float mWideCompassSizeCm;
        float mWideCompassBottomMarginCm;

        float mWideLogoWidthCm;
        float mWideLogoHeightCm;
        float mWideLogoTopMarginCm;
        float mWideLogoAreaCm;

        float mWideButtonWidthCm;
        float mWideButtonHeightCm;
        float mWideLeftButtonMarginCm;
        float mWideRightButtonMarginCm;
        float mWideButtonCenterPositionCm;


        PointF physicalSize = new PointF();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        // Fills physicalSize in cm with the axes swapped in landscape, so, given a raw size
        // measured in the current orientation, x is the short edge and y the long edge in both
        // branches below.
        getPhysicalSize(physicalSize);

        if (!isLandscape) {
            // Proportional defaults. On a 6.5 x 13.4 cm portrait screen the icon section starts at
            // 13.4 * 0.42 = 5.63 cm and the compass at 6.5 * 0.40 = 2.6 cm; a matching band below
            // overwrites these.
            mPhoneCompassBottomMarginCm = physicalSize.y * 0.05f;
            mPhoneCompassHeightCm = physicalSize.x * 0.40f;
            mPhoneIconSectionCm = physicalSize.y * 0.42f;
            mPhoneLogoAreaCm = physicalSize.y * 0.25f;
            mPhoneLogoTopMarginCm = physicalSize.y * 0.05f;
            mPhoneLogoHeightCm = physicalSize.y * 0.10f;
            mPhoneLogoWidthCm = physicalSize.x * 0.585f;
            mPhoneButtonHeightCm = physicalSize.y * 0.12f;
            mPhoneButtonWidthCm = physicalSize.x * 0.20f;
            mPhoneButtonMarginCm = physicalSize.x * 0.07f;

            // Bands test the short edge x first, then the long edge y, in cm. Bounds are checked
            // in order, so a value on a shared bound takes the earlier branch: y = 10.0 lands in
            // the 9 to 10 band, not 10 to 12. Short edges from 11 up to 13 cm, and any other
            // unmatched size, keep the proportional values.
            if (physicalSize.x >= 5 && physicalSize.x <= 8) {
                if (physicalSize.y >= 8 && physicalSize.y <= 9) {
                    logKnownSize(physicalSize,"Smaller phones (8cm to 9 cm height)");
                    mPhoneCompassHeightCm = 2.0f;
                    mPhoneCompassBottomMarginCm = 0.0f;
                    mPhoneIconSectionCm = 3.6f;
                    mPhoneLogoAreaCm = 1.8f;
                    mPhoneLogoTopMarginCm = 0.5f;
                    mPhoneLogoHeightCm = 1.2f;
                    mPhoneLogoWidthCm = 3.5f;
                    mPhoneButtonHeightCm = 1.4f;
                    mPhoneButtonWidthCm = 1.2f;
                    mPhoneButtonMarginCm = 0.25f;

                } else if (physicalSize.y >= 9 && physicalSize.y <= 10) {
                    logKnownSize(physicalSize,"BlackBerry Key2, Zen Mobile P40");
                    mPhoneCompassHeightCm = 2.0f;
                    mPhoneCompassBottomMarginCm = 0.0f;
                    mPhoneIconSectionCm = 4.5f;
                    mPhoneLogoAreaCm = 2.7f;
                    mPhoneLogoTopMarginCm = 0.7f;
                    mPhoneLogoHeightCm = 1.5f;
                    mPhoneLogoWidthCm = 3.8f;
                    mPhoneButtonHeightCm = 1.4f;
                    mPhoneButtonWidthCm = 1.2f;
                    mPhoneButtonMarginCm = 0.35f;

                } else if (physicalSize.y >= 10 && physicalSize.y <= 12) {
                    logKnownSize(physicalSize,"Galaxy S3, S4, S6, Huawei P10");
                    mPhoneCompassBottomMarginCm = 0.2f;
                    mPhoneCompassHeightCm = 2.5f;
                    mPhoneIconSectionCm = 4.9f;
                    mPhoneLogoAreaCm = 2.9f;
                    mPhoneLogoTopMarginCm = 0.7f;
                    mPhoneLogoHeightCm = 1.5f;
                    mPhoneLogoWidthCm = 3.8f;
                    mPhoneButtonHeightCm = 1.5f;
                    mPhoneButtonWidthCm = 1.3f;
                    mPhoneButtonMarginCm = 0.4f;

                } else if (physicalSize.y >= 12 && physicalSize.y <= 14) {
                    // A 6.5 x 13.4 cm screen falls in this band; the derived spacer height for it
                    // is traced after the branches.
                    logKnownSize(physicalSize,"Huawei P20, P20 Pro, P10 Pro, S9");
                    mPhoneCompassBottomMarginCm = 0.75f;
                    mPhoneCompassHeightCm = 2.5f;
                    mPhoneIconSectionCm = 5.3f;
                    mPhoneLogoAreaCm = 3.0f;
                    mPhoneLogoTopMarginCm = 0.7f;
                    mPhoneLogoHeightCm = 1.3f;
                    mPhoneLogoWidthCm = 3.5f;
                    mPhoneButtonHeightCm = 1.6f;
                    mPhoneButtonWidthCm = 1.4f;
                    mPhoneButtonMarginCm = 0.4f;

                } else if (physicalSize.y >= 14 && physicalSize.y <= 16) {
                    logKnownSize(physicalSize,"S9+");
                    mPhoneCompassBottomMarginCm = 0.6f;
                    mPhoneCompassHeightCm = 3.0f;
                    mPhoneIconSectionCm = 5.7f;
                    mPhoneLogoAreaCm = 3.3f;
                    mPhoneLogoTopMarginCm = 0.7f;
                    mPhoneLogoHeightCm = 1.2f;
                    mPhoneLogoWidthCm = 4.2f;
                    mPhoneButtonHeightCm = 1.7f;
                    mPhoneButtonWidthCm = 1.5f;
                    mPhoneButtonMarginCm = 0.4f;

                } else {
                    // An unmatched long edge inside this width band reassigns the same
                    // proportional values as the defaults above.
                    logUnknownSize(physicalSize);
                    mPhoneCompassBottomMarginCm = physicalSize.y * 0.05f;
                    mPhoneCompassHeightCm = physicalSize.x * 0.40f;
                    mPhoneIconSectionCm = physicalSize.y * 0.42f;
                    mPhoneLogoAreaCm = physicalSize.y * 0.25f;
                    mPhoneLogoTopMarginCm = physicalSize.y * 0.05f;
                    mPhoneLogoHeightCm = physicalSize.y * 0.10f;
                    mPhoneLogoWidthCm = physicalSize.x * 0.585f;
                    mPhoneButtonHeightCm = physicalSize.y * 0.12f;
                    mPhoneButtonWidthCm = physicalSize.x * 0.20f;
                    mPhoneButtonMarginCm = physicalSize.x * 0.07f;

                }
            } else if (physicalSize.x >= 8 && physicalSize.x < 11) {
                // Open bounds here: the long edge must lie strictly between 14 and 16 cm.
                if (physicalSize.y > 14 && physicalSize.y < 16) {
                    logKnownSize(physicalSize,"Nexus 7");
                    mPhoneCompassBottomMarginCm = 0.5f;
                    mPhoneCompassHeightCm = 3.5f;
                    mPhoneIconSectionCm = 6.8f;
                    mPhoneLogoAreaCm = 3.8f;
                    mPhoneLogoTopMarginCm = 0.7f;
                    mPhoneLogoHeightCm = 2.0f;
                    mPhoneLogoWidthCm = 4.3f;
                    mPhoneButtonHeightCm = 1.8f;
                    mPhoneButtonWidthCm = 1.6f;
                    mPhoneButtonMarginCm = 0.4f;

                } else {
                    logUnknownSize(physicalSize);
                    mPhoneCompassBottomMarginCm = physicalSize.y * 0.05f;
                    mPhoneCompassHeightCm = physicalSize.x * 0.40f;
                    mPhoneIconSectionCm = physicalSize.y * 0.42f;
                    mPhoneLogoAreaCm = physicalSize.y * 0.25f;
                    mPhoneLogoTopMarginCm = physicalSize.y * 0.05f;
                    mPhoneLogoHeightCm = physicalSize.y * 0.10f;
                    mPhoneLogoWidthCm = physicalSize.x * 0.585f;
                    mPhoneButtonHeightCm = physicalSize.y * 0.12f;
                    mPhoneButtonWidthCm = physicalSize.x * 0.20f;
                    mPhoneButtonMarginCm = physicalSize.x * 0.07f;

                }

            } else if (physicalSize.x >= 13 && physicalSize.x < 14) {
                if (physicalSize.y >= 19 && physicalSize.y <= 22) {
                    logKnownSize(physicalSize,"Galaxy Tab 2 10.1");
                    mPhoneCompassBottomMarginCm = 0.9f;
                    mPhoneCompassHeightCm = 4.25f;
                    mPhoneIconSectionCm = 9.5f;
                    mPhoneLogoAreaCm = 6.0f;
                    mPhoneLogoTopMarginCm = 1.5f;
                    mPhoneLogoHeightCm = 2.0f;
                    mPhoneLogoWidthCm = 5.4f;
                    mPhoneButtonHeightCm = 2.2f;
                    mPhoneButtonWidthCm = 2.0f;
                    mPhoneButtonMarginCm = 0.7f;

                } else {
                    logUnknownSize(physicalSize);
                    mPhoneCompassBottomMarginCm = physicalSize.y * 0.05f;
                    mPhoneCompassHeightCm = physicalSize.x * 0.40f;
                    mPhoneIconSectionCm = physicalSize.y * 0.42f;
                    mPhoneLogoAreaCm = physicalSize.y * 0.25f;
                    mPhoneLogoTopMarginCm = physicalSize.y * 0.05f;
                    mPhoneLogoHeightCm = physicalSize.y * 0.10f;
                    mPhoneLogoWidthCm = physicalSize.x * 0.585f;
                    mPhoneButtonHeightCm = physicalSize.y * 0.12f;
                    mPhoneButtonWidthCm = physicalSize.x * 0.20f;
                    mPhoneButtonMarginCm = physicalSize.x * 0.07f;

                }

            } else if (physicalSize.x >= 14 && physicalSize.x < 15) {
                if (physicalSize.y >= 19 && physicalSize.y < 22) {
                    logKnownSize(physicalSize,"Galaxy Tab S2");
                    mPhoneCompassBottomMarginCm = 1.1f;
                    mPhoneCompassHeightCm = 5.0f;
                    mPhoneIconSectionCm = 8.2f;
                    mPhoneLogoAreaCm = 4.7f;
                    mPhoneLogoTopMarginCm = 1.5f;
                    mPhoneLogoHeightCm = 2.0f;
                    mPhoneLogoWidthCm = 6.0f;
                    mPhoneButtonHeightCm = 2.6f;
                    mPhoneButtonWidthCm = 2.4f;
                    mPhoneButtonMarginCm = 0.8f;

                } else if (physicalSize.y >= 21 && physicalSize.y <= 22) {
                    logKnownSize(physicalSize,"MD Lenovo Tablet");
                    mPhoneCompassBottomMarginCm = 1.1f;
                    mPhoneCompassHeightCm = 4.7f;
                    mPhoneIconSectionCm = 8.0f;
                    mPhoneLogoAreaCm = 4.5f;
                    mPhoneLogoTopMarginCm = 1.5f;
                    mPhoneLogoHeightCm = 1.8f;
                    mPhoneLogoWidthCm = 5.8f;
                    mPhoneButtonHeightCm = 2.4f;
                    mPhoneButtonWidthCm = 2.2f;
                    mPhoneButtonMarginCm = 0.7f;

                } else {
                    logUnknownSize(physicalSize);
                    mPhoneCompassBottomMarginCm = physicalSize.y * 0.05f;
                    mPhoneCompassHeightCm = physicalSize.x * 0.40f;
                    mPhoneIconSectionCm = physicalSize.y * 0.42f;
                    mPhoneLogoAreaCm = physicalSize.y * 0.25f;
                    mPhoneLogoTopMarginCm = physicalSize.y * 0.05f;
                    mPhoneLogoHeightCm = physicalSize.y * 0.10f;
                    mPhoneLogoWidthCm = physicalSize.x * 0.585f;
                    mPhoneButtonHeightCm = physicalSize.y * 0.12f;
                    mPhoneButtonWidthCm = physicalSize.x * 0.20f;
                    mPhoneButtonMarginCm = physicalSize.x * 0.07f;

                }

            } else {
                logUnknownSize(physicalSize);
                mPhoneCompassBottomMarginCm = physicalSize.y * 0.05f;
                mPhoneCompassHeightCm = physicalSize.x * 0.40f;
                mPhoneIconSectionCm = physicalSize.y * 0.42f;
                mPhoneLogoAreaCm = physicalSize.y * 0.25f;
                mPhoneLogoTopMarginCm = physicalSize.y * 0.05f;
                mPhoneLogoHeightCm = physicalSize.y * 0.10f;
                mPhoneLogoWidthCm = physicalSize.x * 0.585f;
                mPhoneButtonHeightCm = physicalSize.y * 0.12f;
                mPhoneButtonWidthCm = physicalSize.x * 0.20f;
                mPhoneButtonMarginCm = physicalSize.x * 0.07f;

            }


            // What remains of the logo area below the logo becomes its bottom margin. Because top
            // margin, height and this margin add up to the logo area, the next line leaves icon
            // section minus logo area minus button height. For the 12 to 14 cm band: margin 3.0 -
            // (0.7 + 1.3) = 1.0 cm, spacer 5.3 - 3.0 - 1.6 = 0.7 cm.
            float mPhoneLogoAreaBottomMarginCm = mPhoneLogoAreaCm - (mPhoneLogoTopMarginCm + mPhoneLogoHeightCm);
            mPhoneIconSectionCm = mPhoneIconSectionCm - (mPhoneLogoTopMarginCm + mPhoneLogoHeightCm + mPhoneLogoAreaBottomMarginCm + mPhoneButtonHeightCm);

            // Every size path adds 0.9 cm to the compass, e.g. 2.5 becomes 3.4 cm, which is about
            // 562 px at 420 dpi.
            mPhoneCompassHeightCm += 0.9f;

            // Width and height both come from the compass cm value, so the portrait compass view
            // is square.
            int compassWidthPx = cmWidthToPixel(rawDisplaySize, mPhoneCompassHeightCm);
            int compassHeightPx = cmHeightToPixel(rawDisplaySize, mPhoneCompassHeightCm);
            int compassBottomMarginPx = cmHeightToPixel(rawDisplaySize, mPhoneCompassBottomMarginCm);

            LinearLayout.LayoutParams compassLayoutParams = new LinearLayout.LayoutParams(
                    compassWidthPx,
                    compassHeightPx);

            compassLayoutParams.setMargins(0, 0, 0, compassBottomMarginPx);
            imgCompass.setLayoutParams(compassLayoutParams);
            // Runs after the compass layout params are set; it opens the released and pressed
            // images and shows the released one.
            setCompassBitmap(rawDisplaySize, compassWidthPx, compassHeightPx);



            // Logo parameters
            int logoWidthPx = cmWidthToPixel(rawDisplaySize, mPhoneLogoWidthCm);
            int logoHeightPx = cmHeightToPixel(rawDisplaySize, mPhoneLogoHeightCm);
            int logoTopMarginPx = cmHeightToPixel(rawDisplaySize, mPhoneLogoTopMarginCm);
            int logoBottomMarginPx = cmHeightToPixel(rawDisplaySize, mPhoneLogoAreaBottomMarginCm);
            RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(logoWidthPx, logoHeightPx);
            logoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            logoLayoutParams.setMargins(0, logoTopMarginPx, 0, logoBottomMarginPx);
            imgBaladoLogo.setLayoutParams(logoLayoutParams);


            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = logoWidthPx;
            options.outHeight = logoHeightPx;
            // From Android P the animated GIF asset is loaded by Glide with loopOnceListener,
            // which makes it play once; older versions decode the static logo drawable into
            // mLogoBitmap, which onStop later recycles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Uri uri = getLogoAssetPath();
                Glide.with(this)
                        .load(uri)
                        .listener(loopOnceListener).into(imgBaladoLogo);
            }
            else {
                mLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo, options);
                Glide.with(this)
                        .load(mLogoBitmap)
                        .into(imgBaladoLogo);
            }



            // The spacer sits below iconLine1, spans the parent's width and takes the leftover
            // icon-section height computed above.
            RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    cmHeightToPixel(rawDisplaySize, mPhoneIconSectionCm));
            spaceParams.addRule(RelativeLayout.BELOW, R.id.iconLine1);

            iconLineSpace.setLayoutParams(spaceParams);

            int buttonWidthPx = cmWidthToPixel(rawDisplaySize, mPhoneButtonWidthCm);
            int buttonHeightPx = cmHeightToPixel(rawDisplaySize, mPhoneButtonHeightCm);
            // The button margin is horizontal spacing, so it goes through the width conversion.
            int buttonMarginPx = cmWidthToPixel(rawDisplaySize, mPhoneButtonMarginCm);

            // Catalogue button parameters
            LinearLayout.LayoutParams catalogLayoutParam = new LinearLayout.LayoutParams(
                    buttonWidthPx,
                    buttonHeightPx);
            // Catalogue and My Circuits get a right margin and Search and Settings a left margin,
            // all equal to buttonMarginPx; 0.4 cm at 420 dpi gives 66 px.
            catalogLayoutParam.setMargins(0, 0, buttonMarginPx, 0);
            btnCatalog.setLayoutParams(catalogLayoutParam);

            // My Circuits button parameters
            LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(
                    buttonWidthPx,
                    buttonHeightPx);
            myLayoutParams.setMargins(0, 0, buttonMarginPx, 0);
            btnMyCircuit.setLayoutParams(myLayoutParams);

            // Search button parameters
            LinearLayout.LayoutParams searchLayoutParams = new LinearLayout.LayoutParams(
                    buttonWidthPx,
                    buttonHeightPx);
            searchLayoutParams.setMargins(buttonMarginPx, 0, 0, 0);
            btnSearch.setLayoutParams(searchLayoutParams);

            // Settings button parameters
            LinearLayout.LayoutParams parametersLayoutParams = new LinearLayout.LayoutParams(
                    buttonWidthPx,
                    buttonHeightPx);
            parametersLayoutParams.setMargins(buttonMarginPx, 0, 0, 0);
            btnParameters.setLayoutParams(parametersLayoutParams);

        } else {

            // Landscape defaults. The half-compass set differs from the full one only in a logo
            // top margin of 6.3% of the short edge and a zero button-centre offset.
            if (!isHalfCompass) {

                mWideCompassSizeCm = physicalSize.y * 0.26f;

                // Logo parameters
                mWideLogoAreaCm = physicalSize.x * 0.350f;
                mWideLogoTopMarginCm = 0.0f;
                mWideLogoHeightCm = physicalSize.x * 0.212f;
                mWideLogoWidthCm = physicalSize.y * 0.28f;

                // Buttons parameters

                mWideButtonHeightCm = physicalSize.x * 0.192f;
                mWideButtonWidthCm = physicalSize.y * 0.0815f;
                mWideRightButtonMarginCm = physicalSize.y * 0.06f;
                mWideLeftButtonMarginCm = physicalSize.y * 0.06f;
                mWideButtonCenterPositionCm = physicalSize.y * 0.10f;

                // Compass parameters
                mWideCompassBottomMarginCm = 0.0f;


            } else {


                mWideCompassSizeCm = physicalSize.y * 0.26f;

                // Logo parameters
                mWideLogoAreaCm = physicalSize.x * 0.350f;
                mWideLogoTopMarginCm = physicalSize.x * 0.063f;
                mWideLogoHeightCm = physicalSize.x * 0.212f;
                mWideLogoWidthCm = physicalSize.y * 0.28f;

                // Buttons parameters

                mWideButtonHeightCm = physicalSize.x * 0.192f;
                mWideButtonWidthCm = physicalSize.y * 0.0815f;
                mWideRightButtonMarginCm = physicalSize.y * 0.06f;
                mWideLeftButtonMarginCm = physicalSize.y * 0.06f;
                mWideButtonCenterPositionCm = 0.0f;

                // Compass parameters
                mWideCompassBottomMarginCm = 0.0f;


            }


            // Landscape bands test the same short and long edges; their fixed values apply to the
            // full and half compass alike. The else branches assign nothing, so unmatched sizes
            // keep the defaults set above.
            if (physicalSize.x >= 5 && physicalSize.x < 8) {
                if (physicalSize.y >= 8 && physicalSize.y < 10) {
                    mWideCompassSizeCm =  3.0f;
                    logKnownSize(physicalSize,"BlackBerry Key2, Zen Mobile P40");
                    mWideButtonWidthCm = 1.4f;
                    mWideButtonHeightCm = 1.6f;

                    mWideLeftButtonMarginCm = 0.5f;
                    mWideRightButtonMarginCm = 0.5f;
                    mWideButtonCenterPositionCm = 0.0f;

                    // Logo parameters
                    mWideLogoAreaCm = 2.0f;
                    mWideLogoTopMarginCm = 0.3f;
                    mWideLogoHeightCm = 1.5f;
                    mWideLogoWidthCm = 3.8f;

                    // Compass parameters
                    mWideCompassBottomMarginCm = 0.0f;

                } else if (physicalSize.y >= 10 && physicalSize.y < 12) {
                    mWideCompassSizeCm =  3.0f;
                    logKnownSize(physicalSize,"Galaxy S3, S4, S6, Huawei P10");

                    mWideButtonWidthCm = 1.3f;
                    mWideButtonHeightCm = 1.5f;

                    mWideLeftButtonMarginCm = 0.75f;
                    mWideRightButtonMarginCm = 0.75f;
                    mWideButtonCenterPositionCm = 0.0f;

                    // Logo parameters
                    mWideLogoAreaCm = 2.0f;
                    mWideLogoTopMarginCm = 0.3f;
                    mWideLogoHeightCm = 1.5f;
                    mWideLogoWidthCm = 3.8f;

                    mWideCompassBottomMarginCm = 0.0f;

                } else if (physicalSize.y >= 12 && physicalSize.y < 14) {
                    logKnownSize(physicalSize,"Huawei P20, P20 Pro, P10 Pro, S9");
                    mWideCompassSizeCm = 2.3f;
                    mWideButtonWidthCm = 1.4f;
                    mWideButtonHeightCm = 1.6f;

                    mWideLeftButtonMarginCm = 0.8f;
                    mWideRightButtonMarginCm = 0.8f;
                    mWideButtonCenterPositionCm = 1.3f;

                    // Logo parameters
                    mWideLogoAreaCm = 2.0f;
                    mWideLogoTopMarginCm = 0.3f;
                    mWideLogoHeightCm = 1.5f;
                    mWideLogoWidthCm = 3.8f;

                    // Compass parameters
                    mWideCompassBottomMarginCm = -0.1f;

                } else if (physicalSize.y >= 14 && physicalSize.y < 16) {
                    logKnownSize(physicalSize,"S9+");

                    mWideCompassSizeCm = 2.5f;
                    mWideButtonWidthCm = 1.4f;
                    mWideButtonHeightCm = 1.6f;

                    mWideLeftButtonMarginCm = 1.0f;
                    mWideRightButtonMarginCm = 1.0f;
                    mWideButtonCenterPositionCm = 1.0f;

                    // Logo parameters
                    mWideLogoAreaCm = 2.0f;
                    mWideLogoTopMarginCm = 0.3f;
                    mWideLogoHeightCm = 1.5f;
                    mWideLogoWidthCm = 3.8f;

                    // Compass parameters
                    mWideCompassBottomMarginCm = 0.0f;

                } else {
                    logUnknownSize(physicalSize);

                }

            } else if (physicalSize.x >= 8 && physicalSize.x <= 11) {
                if (physicalSize.y > 14 && physicalSize.y < 16) {

                    logKnownSize(physicalSize,"Nexus 7");
                    mWideCompassSizeCm = 4.0f;
                    mWideButtonWidthCm = 1.2f;
                    mWideButtonHeightCm = 1.4f;

                    mWideLeftButtonMarginCm = 1.0f;
                    mWideRightButtonMarginCm = 1.0f;
                    mWideButtonCenterPositionCm = 0.0f;

                    // Logo parameters
                    mWideLogoAreaCm = 3.5f;
                    mWideLogoTopMarginCm = 0.7f;
                    mWideLogoHeightCm = 1.8f;
                    mWideLogoWidthCm = 4.1f;

                    // Compass parameters
                    mWideCompassBottomMarginCm = 0.0f;

                } else {
                    logUnknownSize(physicalSize);

                }
            } else if (physicalSize.x >= 13 && physicalSize.x < 14) {
                if(physicalSize.y >= 19 && physicalSize.y < 21) {

                    logKnownSize(physicalSize,"Galaxy Tab 2 10.1");
                    mWideCompassSizeCm = 5.5f;
                    mWideButtonHeightCm = 1.9f;
                    mWideButtonWidthCm = 1.7f;
                    mWideLeftButtonMarginCm = 1.5f;
                    mWideRightButtonMarginCm = 1.5f;
                    mWideButtonCenterPositionCm = 0.0f;

                    // Logo parameters
                    mWideLogoAreaCm = 5.30f;
                    mWideLogoTopMarginCm = 1.5f;
                    mWideLogoHeightCm = 2.0f;
                    mWideLogoWidthCm = 5.4f;

                    // Compass parameters
                    mWideCompassBottomMarginCm = 0.0f;

                } else if (physicalSize.y >= 21 && physicalSize.y <= 22) {
                    logKnownSize(physicalSize,"MD Lenovo Tablet");
                    mWideCompassSizeCm = 5.5f;
                    mWideButtonHeightCm = 1.8f;
                    mWideButtonWidthCm = 1.6f;
                    mWideLeftButtonMarginCm = 1.5f;
                    mWideRightButtonMarginCm = 1.5f;
                    mWideButtonCenterPositionCm = 0.0f;

                    // Logo parameters
                    mWideLogoAreaCm = 5.30f;
                    mWideLogoTopMarginCm = 1.5f;
                    mWideLogoHeightCm = 1.85f;
                    mWideLogoWidthCm = 5.2f;

                    // Compass parameters
                    mWideCompassBottomMarginCm = 0.0f;

                } else {
                    logUnknownSize(physicalSize);
                }
            } else if (physicalSize.x >= 14 && physicalSize.x < 15) {
                if(physicalSize.y >= 19 && physicalSize.y <= 22) {
                    logKnownSize(physicalSize,"Galaxy Tab S2");
                    mWideCompassSizeCm = 5.0f;
                    mWideButtonHeightCm = 2.4f;
                    mWideButtonWidthCm = 2.2f;
                    mWideLeftButtonMarginCm = 1.5f;
                    mWideRightButtonMarginCm = 1.5f;
                    mWideButtonCenterPositionCm = 0.0f;

                    // Logo parameters
                    mWideLogoAreaCm = 5.0f;
                    mWideLogoTopMarginCm = 1.5f;
                    mWideLogoHeightCm = 2.0f;
                    mWideLogoWidthCm = 6.0f;

                    // Compass parameters
                    mWideCompassBottomMarginCm = 0.0f;

                } else {
                    logUnknownSize(physicalSize);
                }

            } else {
                logUnknownSize(physicalSize);
            }


            // Same leftover logo-area margin as in portrait; for the 13 to 14 by 19 to 21 cm band
            // that is 5.30 - (1.5 + 2.0) = 1.8 cm.
            float mWideLogoAreaBottomMarginCm = mWideLogoAreaCm - (mWideLogoTopMarginCm + mWideLogoHeightCm);

            mWideCompassSizeCm += 0.9f;

            // The half compass keeps the full width but half the height: a 5.5 cm band value
            // becomes 6.4 cm wide by 3.2 cm high, the size used with the compass_half images.
            float mWideHalfCompassSizeCm = mWideCompassSizeCm / 2;

            int compassWidthPx;
            int compassHeightPx;

            if (isHalfCompass) {

                compassWidthPx = cmWidthToPixel(rawDisplaySize, mWideCompassSizeCm);
                compassHeightPx = cmHeightToPixel(rawDisplaySize, mWideHalfCompassSizeCm);

            } else {

                compassWidthPx = cmWidthToPixel(rawDisplaySize, mWideCompassSizeCm);
                compassHeightPx = cmHeightToPixel(rawDisplaySize, mWideCompassSizeCm);

            }

            int compassBottomMarginPx = cmHeightToPixel(rawDisplaySize, mWideCompassBottomMarginCm);

            LinearLayout.LayoutParams compassLayoutParams = new LinearLayout.LayoutParams(
                    compassWidthPx,
                    compassHeightPx);
            compassLayoutParams.setMargins(0, 0, 0, compassBottomMarginPx);
            imgCompass.setLayoutParams(compassLayoutParams);


            setCompassBitmap(rawDisplaySize, compassWidthPx, compassHeightPx);



            // Logo parameters
            int logoWidthPx = cmWidthToPixel(rawDisplaySize, mWideLogoWidthCm);
            int logoHeightPx = cmHeightToPixel(rawDisplaySize, mWideLogoHeightCm);
            int logoTopMarginPx = cmHeightToPixel(rawDisplaySize, mWideLogoTopMarginCm);
            int logoBottomMarginPx = cmHeightToPixel(rawDisplaySize, mWideLogoAreaBottomMarginCm);
            RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(
                    logoWidthPx,
                    logoHeightPx);
            logoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            logoLayoutParams.setMargins(
                    0,
                    logoTopMarginPx,
                    0,
                    logoBottomMarginPx);
            imgBaladoLogo.setLayoutParams(logoLayoutParams);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = logoWidthPx;
            options.outHeight = logoHeightPx;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Uri uri = getLogoAssetPath();
                Glide.with(this)
                        .load(uri)
                                .listener(loopOnceListener).into(imgBaladoLogo);

            }
            else {

                mLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo, options);
                Glide.with(this)
                        .load(mLogoBitmap)
                        .into(imgBaladoLogo);
            }

            int buttonWidthPx = cmWidthToPixel(rawDisplaySize, mWideButtonWidthCm);
            int buttonHeightPx = cmHeightToPixel(rawDisplaySize, mWideButtonHeightCm);
            int leftButtonMarginPx = cmWidthToPixel(rawDisplaySize, mWideLeftButtonMarginCm);
            int rightButtonMarginPx = cmWidthToPixel(rawDisplaySize, mWideRightButtonMarginCm);
            int buttonCenterPositionPx = cmWidthToPixel(rawDisplaySize, mWideButtonCenterPositionCm);

            // Catalogue button parameters
            LinearLayout.LayoutParams catalogLayoutParam = new LinearLayout.LayoutParams(
                    buttonWidthPx,
                    buttonHeightPx);
            // In landscape, Catalogue's right margin is the left margin, My Circuits' left margin
            // and Search's right margin are half a margin plus the centre offset, and Settings'
            // left margin is the right margin. With 1.0 cm margins and a 1.0 cm offset at 420 dpi,
            // each converts to 165 px, so My Circuits gets 165 / 2 + 165 = 247 px through integer
            // division.
            catalogLayoutParam.setMargins(0, 0, leftButtonMarginPx, 0);
            btnCatalog.setLayoutParams(catalogLayoutParam);

            // My Circuits button parameters
            LinearLayout.LayoutParams myLayoutParams = new LinearLayout.LayoutParams(
                    buttonWidthPx,
                    buttonHeightPx);
            myLayoutParams.setMargins((rightButtonMarginPx/2)+buttonCenterPositionPx, 0, 0, 0);
            btnMyCircuit.setLayoutParams(myLayoutParams);

            // Search button parameters
            LinearLayout.LayoutParams searchLayoutParams = new LinearLayout.LayoutParams(
                    buttonWidthPx,
                    buttonHeightPx);
            searchLayoutParams.setMargins(0, 0, (buttonCenterPositionPx + (leftButtonMarginPx/2)), 0);
            btnSearch.setLayoutParams(searchLayoutParams);

            // Settings button parameters
            LinearLayout.LayoutParams parametersLayoutParams = new LinearLayout.LayoutParams(
                    buttonWidthPx,
                    buttonHeightPx);
            parametersLayoutParams.setMargins(rightButtonMarginPx, 0, 0, 0);
            btnParameters.setLayoutParams(parametersLayoutParams);


        }

    }


    /**
     * Converts pixels to cm as pixels / dpi * 2.54, e.g. 1080 px at 420 dpi is 6.53 cm and 2220 px
     * is 13.42 cm. It reads the rawDisplaySize and displayMetrics fields rather than parameters,
     * so onCreate must have set both.
     */
    private void getPhysicalSize(PointF physicalSize) {
        boolean isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        float rawSizeXCm = (float)(rawDisplaySize.x / displayMetrics.xdpi * 2.54);
        float rawSizeYCm = (float)(rawDisplaySize.y / displayMetrics.ydpi * 2.54);

        if (!isLandscape) {

            physicalSize.x = rawSizeXCm;
            physicalSize.y = rawSizeYCm;

        } else {

            physicalSize.x = rawSizeYCm;
            physicalSize.y = rawSizeXCm;

        }

    }
    /**
     * Starts from widthPixels and heightPixels of the default display's metrics, then overwrites
     * them with Display.getRealSize, which is looked up by reflection. getRealSize reports the
     * whole display, including areas that the metrics size can leave out for system bars. If the
     * lookup or the call throws, the metrics size is returned. Either way the result follows the
     * orientation at the time of the call.
     */
    private Point getRawDisplaySize() {
        Point rawDisplaySize = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        android.util.DisplayMetrics outMetrics = new android.util.DisplayMetrics();
        display.getMetrics(outMetrics);
        rawDisplaySize.x = outMetrics.widthPixels;
        rawDisplaySize.y = outMetrics.heightPixels;

        try {

            Point realSize = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            rawDisplaySize.x = realSize.x;
            rawDisplaySize.y = realSize.y;

          } catch (Exception e) {

        }
    return rawDisplaySize;
    }

    /**
     * Handles only the app-message request made in onCreate. It requires both the URI key and the
     * params key; onCreate stores the params key with a null value, which still satisfies
     * containsKey. Any other ID gets a null loader.
     */
    private final LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse> restLoaderCallback = new LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse>() {
        @Override
        public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
            if (args == null || !args.containsKey("com.minenix.balado.ARGS_URI") || !args.containsKey("com.cinaxdeb.balado.ARGS_PARAMS")) {
                return null;
            }

            Uri uri = args.getParcelable("com.minenix.balado.ARGS_URI");

            switch (id) {
                case LOADER_MESSAGES:
                    return new RESTLoader(getApplicationContext(), uri);
            }
            return null;
        }

        @Override
        public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {
            // A status other than 200 or an empty body is only logged; the message fields keep
            // their earlier values and no dialog appears.
            int statusCode = data.getCode();
            String response = data.getData();
            if (statusCode != 200 || response.equals("")) {
                Utils.error(TAG, "Failed to load data. Check your internet settings.");
                return;
            }

            switch (loader.getId()) {
                case LOADER_MESSAGES:
                    getMessagesFromJson(response);
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<RESTLoader.RESTResponse> loader) {
            // no-op
        }
    };

    /**
     * Serves only the animated logo. onResourceReady casts the result to GifDrawable and limits it
     * to one loop, returning false so Glide still puts the drawable into the ImageView.
     * onLoadFailed returns true, which marks the failure as handled so the target's own failure
     * handling does not run.
     */
    private final RequestListener<Drawable> loopOnceListener = new RequestListener<Drawable>() {
        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                       DataSource dataSource, boolean isFirstResource) {
            ((GifDrawable) resource).setLoopCount(1);
            return false;
        }
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target,
                                    boolean isFirstResource) {
            return true;
        }
    };


    /**
     * Asks for a single location rather than continuous tracking. Fine and coarse location are the
     * required permissions, and both Google Play Services, with askForGooglePlayServices enabled,
     * and the default providers are configured.
     */
    @Override
    public LocationConfiguration getLocationConfiguration() {
        return new LocationConfiguration.Builder()
                .keepTracking(false)
                .askForPermission(new PermissionConfiguration.Builder()
                                .requiredPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
                                .build())
                .useGooglePlayServices(new GooglePlayServicesConfiguration.Builder()
                                .askForGooglePlayServices(true)
                                .build())
                .useDefaultProviders(new DefaultProviderConfiguration.Builder().build())
                .build();
    }

    /**
     * Null locations are dropped; each non-null one starts a new nearby search.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            searchByProximity(location);
        }
    }

    /**
     * Failures are ignored; the compass tap still opens NearbyToursActivity, with a location extra
     * only if an earlier location set searchLocation.
     */
    @Override
    public void onLocationFailed(int type) {

    }

    /**
     * Stores the fix and starts the nearby-tours request. The response only lands in
     * nearbySearchResults, cleared here of an earlier fix's results; NearbyToursActivity gets
     * whatever is there when the compass animation ends.
     */
    private void searchByProximity(Location location) {

        AnalyticsUtils.trackEvent("ui_action",
                "button_press",
                "Get tours nearby - " + location.getLatitude() + ", " + location.getLongitude());

        searchLocation = location;
        nearbySearchResults = null;
        // Latitude and longitude go into the path as decimal text, e.g.
        // getToursNearby/45.5/-73.6/all/25/newApi/?callback=no after the API base URL.
        Uri uri = Uri.parse(Utils.getApiUrl(this) + "getToursNearby/" +
                location.getLatitude() + "/" +
                location.getLongitude() + "/all/25/newApi/?callback=no");
        Bundle args = new Bundle();
        args.putParcelable("com.minenix.balado.ARGS_URI", uri);
        // restartLoader replaces any earlier loader under LOADER_RESULTS, so a newer location wins
        // over a request still loading; passing this routes the result to the activity's
        // onLoadFinished. These args carry no params key, which restLoaderCallback's
        // onCreateLoader would require.
        getSupportLoaderManager().restartLoader(LOADER_RESULTS, args, this);

    }

    /**
     * Any ID with a URI gets a RESTLoader; with no args or no URI key it returns null.
     */
    @Override
    public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
        if (args == null || !args.containsKey("com.minenix.balado.ARGS_URI")) {
            return null;
        }

        Uri uri = args.getParcelable("com.minenix.balado.ARGS_URI");
        return new RESTLoader(this, uri);
    }

    /**
     * Only a successful, non-empty response for LOADER_RESULTS is stored. After a failure
     * nearbySearchResults stays null from searchByProximity, and the intent to NearbyToursActivity
     * goes without results.
     */
    @Override
    public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {
        int statusCode = data.getCode();
        String response = data.getData();
        if (statusCode != 200 || response.equals("")) {
            Utils.error(TAG, "Failed to load data. Check your internet settings.");
            return;
        }

        switch (loader.getId()) {
            case LOADER_RESULTS:
                nearbySearchResults = response;
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<RESTLoader.RESTResponse> loader) {

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Asks for a 32-bit RGBA window surface once the window is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Dismisses a showing message dialog before saving. Dismissing leaves msgShown false, since
     * only OK sets it, so a recreated activity that is online shows the message again from
     * createMessages.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){

        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }

        super.onSaveInstanceState(outState);
        Bridge.saveInstanceState(this, outState);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The metrics and raw size must be ready before isHalfCompass and before onStart, which
        // converts every dimension with them.
        displayMetrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        rawDisplaySize = getRawDisplaySize();

        isHalfCompass = isHalfCompass(rawDisplaySize);
        imgBackground = findViewById(R.id.background_img);
        btnCatalog = findViewById(R.id.btn_catalog);
        btnSearch = findViewById(R.id.btn_search);
        btnMyCircuit = findViewById(R.id.btn_mycircuits);
        btnParameters = findViewById(R.id.btn_parameters);
        imgBaladoLogo = findViewById(R.id.balado_logo);
        imgCompass = findViewById(R.id.imgCompass);
        iconLineSpace = findViewById(R.id.iconLineSpace);

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isConnected = Utils.isNetworkAvailable(cm);

        // Nothing message-related happens offline. A recreated activity restores its saved state
        // and reuses the stored message through createMessages instead of fetching it again; a
        // fresh start requests the message and starts CheckTourUpdateService.
        if (isConnected) {
            if (savedInstanceState != null) {
                Bridge.restoreInstanceState(this, savedInstanceState);
                createMessages();
            } else {
                Uri uri = Uri.parse(Utils.getApiUrl(this) + "getAppMessage/android/?callback=no");
                Bundle args = new Bundle();
                args.putParcelable("com.minenix.balado.ARGS_URI", uri);
                // The params key is stored with a null value only so that restLoaderCallback's
                // containsKey check passes.
                args.putParcelable("com.cinaxdeb.balado.ARGS_PARAMS", null);
                // initLoader reuses a loader already registered under LOADER_MESSAGES instead of
                // starting another request.
                getSupportLoaderManager().initLoader(LOADER_MESSAGES, args, restLoaderCallback);

                Intent i = new Intent(this, CheckTourUpdateService.class);
                startService(i);
            }
        }

        // PreloadCleanupService starts on every creation, online or not.
        startService(new Intent(this, PreloadCleanupService.class));

        // Disable Location Manager's logging
        LocationManager.enableLog(false);


        // wasDown ties ACTION_DOWN to the next ACTION_UP, so a release counts as a tap only after
        // a press seen by this listener. Returning true for every event keeps the rest of the
        // gesture coming to this listener.
        imgCompass.setOnTouchListener(new View.OnTouchListener() {
            private boolean wasDown;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Shows the pressed image while the finger is down; the released image returns
                    // on ACTION_UP.
                    imgCompass.setImageBitmap(mCompassBitmapDown);
                    wasDown = true;



                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {

                    imgCompass.setImageBitmap(mCompassBitmapUp);

                    if (wasDown) {
                        // Requests a location; when one arrives, onLocationChanged starts the
                        // nearby search while the animation below plays.
                        getLocation();

                        // Full compass: the rotation runs and NearbyToursActivity starts when it
                        // ends, carrying whatever location and results exist at that moment. Half
                        // compass: the screen opens at once with no extras.
                        if (!isHalfCompass) {
                        Animation anim = AnimationUtils.loadAnimation(BaladoActivity.this,R.anim.compass_nearby_rotate);


                        imgCompass.startAnimation(anim);
                        anim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                Intent intent = new Intent(BaladoActivity.this, NearbyToursActivity.class);
                                if (searchLocation != null) {
                                    intent.putExtra("location", searchLocation);
                                }
                                if (nearbySearchResults != null) {
                                    intent.putExtra("results", nearbySearchResults);
                                }
                                startActivity(intent);
                            }
                        });

                    } else {


                            Intent intent = new Intent(BaladoActivity.this, NearbyToursActivity.class);
                            startActivity(intent);


                    }

                    }
                    // Cleared after every release, so the next tap needs a new press.
                    wasDown = false;



                }


                return true;
            }


        });

    }

    /**
     * Detaches every image before recycling, so no view keeps drawing a recycled bitmap, then
     * drops the references. onStart rebuilds the background, compass and logo, and onResume
     * restores the four button drawables, which is why each of those views is emptied here.
     */
    @Override
    protected void onStop() {
        super.onStop();

        imgBaladoLogo.setImageResource(0);
        imgCompass.setImageResource(0);
        btnCatalog.setImageResource(0);
        btnSearch.setImageResource(0);
        btnMyCircuit.setImageResource(0);
        btnParameters.setImageResource(0);
        imgBackground.setImageResource(0);

        if (mLogoBitmap != null) {
            mLogoBitmap.recycle();
        }

        if (mCompassBitmapUp != null) {
            mCompassBitmapUp.recycle();
        }

        if (mCompassBitmapDown != null) {
            mCompassBitmapDown.recycle();
        }

        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
        }

        mLogoBitmap = null;
        mCompassBitmapUp = null;
        mCompassBitmapDown = null;
        mBackgroundBitmap = null;
        // Only asks the runtime to collect; it gives no guarantee that memory is freed.
        System.gc();

    }

    /**
     * Puts back the button drawables emptied in onStop; onResume follows onStart, so the buttons
     * reappear each time the screen becomes visible.
     */
    @Override
    protected void onResume() {
        super.onResume();
        btnCatalog.setImageResource(R.drawable.btn_catalog);
        btnSearch.setImageResource(R.drawable.btn_search);
        btnMyCircuit.setImageResource(R.drawable.btn_mycircuits);
        btnParameters.setImageResource(R.drawable.btn_parameters);

    }

    /**
     * Deletes the app cache directory, the directory itself included, through deleteDir; any
     * exception is logged. When deleteDir stops early, the remaining files stay in place.
     */
    private static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            Utils.error(e);
        }
    }

    /**
     * Opens assets under compass/ plus a language folder: the current language code for English or
     * French, en for any other language. isHalfCompass picks the half or the full pair of released
     * and pressed images.
     */
    private void setCompassBitmap(Point rawDisplaySize, int width, int height) {
        Language lang = LanguageUtils.getCurrentLang(this);

        String currentLang;

        if (lang == Language.EN || lang == Language.FR)
            currentLang = LanguageUtils.getCurrentLangCode(this);
        else
            currentLang = "en";

        String photoUp;
        String photoDown;

        if (isHalfCompass) {
            photoUp = "compass/"+currentLang+"/compass_half.png";
            photoDown = "compass/"+currentLang+"/compass_half_pressed.png";
        } else {
            photoUp = "compass/"+currentLang+"/compass.png";
            photoDown = "compass/"+currentLang+"/compass_pressed.png";

        }

        // try-with-resources closes both streams, including when opening the second one fails. On
        // IOException the compass shows nothing and the bitmap fields keep whatever they held
        // before.
        try (InputStream up = getAssets().open(photoUp); InputStream down = getAssets().open(photoDown)) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = width;
            options.outHeight = height;



            mCompassBitmapUp =  BitmapFactory.decodeStream(up, new Rect(0,0,0,0),options);
            mCompassBitmapDown =  BitmapFactory.decodeStream(down, new Rect(0,0,0,0),options);

            // The released image is shown by default; the touch listener swaps in the pressed one
            // on ACTION_DOWN.
            imgCompass.setImageBitmap(mCompassBitmapUp);
        } catch (IOException ex) {
            Utils.error(ex);
            imgCompass.setImageBitmap(null);
        }
    }



    /**
     * Runs on every start, after onCreate or after onStop. It decodes the background again before
     * the layout pass reloads the compass and logo; both depend on rawDisplaySize from onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        setBackgroundImage(rawDisplaySize);
        AwfulSizeAdjustments(rawDisplaySize);
    }

    /**
     * Picks one background drawable by name and loads it through reflection on R.drawable. Each
     * candidate is scored by the absolute mean of its width and height differences from the raw
     * size. The final choice is the last entry that either matched in some orientation or set a
     * strictly lower score. The first score is always below Float.MAX_VALUE, so selectedField is
     * never null after the loop.
     */
    private void setBackgroundImage(Point rawDisplaySize) {
        String[] backgroundNames = {"background_1080x1920","background_1200x1600","background_1200x1920","background_1440x2160","background_1440x2560","background_1440x2880","background_1440x2960","background_1536x2048","background_1600x2560","background_1800x2560","background_360x640","background_453x800","background_480x800","background_600x1024","background_720x1080","background_720x1280","background_758x1200","background_800x1200","background_800x1280"};
        Point[] resolutions = new Point[backgroundNames.length];
        float selectedDifference = Float.MAX_VALUE;
        String selectedField = null;
        try {

            for (int n = 0; n < backgroundNames.length; ++n) {
                resolutions[n] = new Point();
                drawableFieldNameToResolution(backgroundNames[n], resolutions[n]);
                if (isResolution(resolutions[n], rawDisplaySize)) {
                    selectedField = backgroundNames[n];
                }
                // The two differences are summed before the absolute value, so they can cancel.
                // For 1080x2220, background_1080x1920 scores |0 - 300| / 2 = 150 and
                // background_1200x1920 scores |120 - 300| / 2 = 90, the lowest in the list, so
                // background_1200x1920 is used.
                float meanDiff = Math.abs(((resolutions[n].x - rawDisplaySize.x) + (resolutions[n].y - rawDisplaySize.y)) / 2.0f);
                if (meanDiff < selectedDifference)  {
                    selectedDifference = meanDiff;
                    selectedField = backgroundNames[n];
                }
            }

            // getField and getInt(null) read the static resource ID. If either throws, the error
            // is logged and imgBackground receives whatever mBackgroundBitmap held, which is null
            // after onStop.
            Field drawableid = R.drawable.class.getField(selectedField);

            mBackgroundBitmap =  BitmapFactory.decodeResource(getResources(), drawableid.getInt(null));

        } catch (IllegalAccessException e) {
            Utils.error(e);
        } catch (NoSuchFieldException e) {
            Utils.error(e);
        }


        imgBackground.setImageBitmap(mBackgroundBitmap);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls Bridge.clear for this activity before the background is released.
        Bridge.clear(this);
        imgBackground.setImageResource(0);
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
        }

        mBackgroundBitmap = null;

        // Empties the cache directory; errors are logged rather than thrown.
        try {
            trimCache(this);
        } catch (Exception e) {
            Utils.error(e);
        }

    }

    /**
     * Works depth-first: a directory's children are removed before the directory, because
     * File.delete fails on a non-empty directory. It stops at the first child that fails and
     * returns false without trying the rest; a plain file is deleted directly.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
    /**
     * Each of these click handlers takes the clicked View, logs a button_press analytics event
     * with its label, then opens its screen.
     */
    public void voirCatalogue(View v) {
        AnalyticsUtils.trackEvent("ui_action", "button_press", "Catalog");
        Intent intent = new Intent(this, CatalogActivity.class);
        startActivity(intent);
    }

    public void goToMyCircuits(View v) {
        AnalyticsUtils.trackEvent("ui_action", "button_press", "My tours");
        Intent intent = new Intent(this, MyToursActivity.class);
        startActivity(intent);
    }

    public void goToParameters(View v) {
        AnalyticsUtils.trackEvent("ui_action", "button_press", "Parameters");
        Intent intent = new Intent(this, ParametersActivity.class);
        startActivity(intent);
    }

    public void goToSearch(View v) {
        AnalyticsUtils.trackEvent("ui_action", "button_press", "Search");
        Intent intent = new Intent(this, SearchActivity.class);
        startActivity(intent);
    }

    /**
     * Wrapping the body in brackets turns a single object into element 0. Its results value is
     * read as a string and parsed as an array; getString coerces, so a nested array and a string
     * holding one both parse. Each entry overwrites the same fields, so the last entry wins, and
     * an empty array leaves them unchanged.
     */
    private void getMessagesFromJson(String response) {
        try {
            JSONArray root = new JSONArray("[" + response + "]");
            JSONArray results = new JSONArray(root.getJSONObject(0).getString("results"));
            JSONObject obj;
            for (int i = 0; i < results.length(); i++) {
                obj = results.getJSONObject(i);
                last_version = obj.getString("current_app_version");
                // getString turns a JSON null into the text "null", which becomes an empty message
                // so that createMessages skips it.
                if (!obj.getString("message_en").equals("null")) {
                    message_en = obj.getString("message_en");
                } else {
                    message_en = "";
                }
                if (!obj.getString("message_fr").equals("null")) {
                    message_fr = obj.getString("message_fr");
                } else {
                    message_fr = "";
                }
            }
            // The installed versionName is stored here and saved with the state.
            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            createMessages();
        } catch (JSONException e) {
            Utils.error(TAG, "Failed to parse JSON.", e);
        } catch (PackageManager.NameNotFoundException e) {
            Utils.error(e);
        }
    }

    /**
     * A French UI with a French message shows that message; otherwise the English message is used
     * if it is non-empty, so a French user with only an English message sees English. Nothing is
     * shown once msgShown is true.
     */
    private void createMessages() {
        if (LanguageUtils.getCurrentLang(this) == Language.FR &&
                !message_fr.isEmpty()) {
            if (!msgShown) {
                doMessageDialog(message_fr);
            }
        } else if (!message_en.isEmpty() && !msgShown) {
            doMessageDialog(message_en);
        }
    }

    private void doMessageDialog(String message) {
        // Replaces messageDialog on each call; onSaveInstanceState dismisses whichever dialog this
        // field holds.
        messageDialog = new AlertDialog.Builder(this).create();
        messageDialog.setMessage(message);
        messageDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK marks the message as seen; cancelling with Back leaves it
                        // pending for the next createMessages.
                        msgShown = true;
                    }
                });
        messageDialog.show();
    }

    private Uri getLogoAssetPath() {
        Language lang = LanguageUtils.getCurrentLang(this);

        String currentLang;

        if (lang == Language.EN || lang == Language.FR)
            currentLang = LanguageUtils.getCurrentLangCode(this);
        else
            currentLang = "en";

      return Uri.parse("file:///android_asset/logo/"+currentLang+"/logo-animated.gif");

    }
}
