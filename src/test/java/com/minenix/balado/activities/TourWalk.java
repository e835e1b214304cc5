package com.minenix.balado.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.minenix.balado.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static com.minenix.balado.AndroidHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A user's way through a tour for the map, contents and rating tests: the tour page, its map, a
 * POI's contents.
 */
final class TourWalk {

    private TourWalk() {
    }

    /** A tap, then what it posted (ButterKnife's handlers take one tap per pass of the looper). */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        click(found.get(0));
    }

    /** The next activity the app started, by any screen. */
    static ShadowActivity.IntentForResult started(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The online map, opened from the tour page once it shows the tour. */
    static ActivityController<MapActivity> openMap(String tourId) {
        Intent page = new Intent(RuntimeEnvironment.getApplication(), TourDetailsActivity.class).putExtra("id", tourId);
        ActivityController<TourDetailsActivity> controller = Robolectric.buildActivity(TourDetailsActivity.class, page).setup();
        TourDetailsActivity details = controller.get();
        waitUntil(() -> details.findViewById(R.id.layout_actions).getVisibility() == View.VISIBLE);
        click(details.findViewById(R.id.button_map));
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class, started(details).intent).setup();
        // The map covers the tour page, which Android then stops.
        controller.pause().stop();
        return map;
    }

    /** The online map once its page has loaded, past the tutorial, at the given POI. */
    static MapActivity mapAt(String tourId, int poi) {
        MapActivity map = openMap(tourId).get();
        shadowOf(map).clearNextStartedActivities();
        page(map).pageLoaded();
        for (int i = 0; i < poi; i++) {
            click(map.nextButton);
        }
        return map;
    }

    static MapBaseActivity.JavaScriptInterface page(MapBaseActivity map) {
        return (MapBaseActivity.JavaScriptInterface) shadowOf(map.webView).getJavascriptInterface("Android");
    }

    static String lastScript(MapBaseActivity map) {
        return shadowOf(map.webView).getLastLoadedUrl();
    }

    /** The current POI's contents, opened as the page does when the POI is tapped. */
    static NavigationContentActivity contents(MapBaseActivity map) {
        page(map).showContents();
        ShadowActivity.IntentForResult opened = started(map);
        assertEquals(MapBaseActivity.REQUEST_CONTENTS, opened.requestCode);
        NavigationContentActivity contents = Robolectric.buildActivity(NavigationContentActivity.class, opened.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return contents;
    }

    /** Finish on the contents' last page, its result handed back to the map. */
    static void finishContents(MapBaseActivity map, NavigationContentActivity contents) {
        click(contents.findViewById(R.id.button_nav_finish));
        ShadowActivity shadow = shadowOf(contents);
        shadowOf(map).receiveResult(contents.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
