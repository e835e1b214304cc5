/*
 * Shows a world map page from the app's assets inside a WebView and connects it to the native app
 * in both directions. onCreateView creates the WebView and hides the map actions. onViewCreated
 * registers the "Android" bridge, sets up the WebView and loads worldmap.html. When the page
 * finishes loading, MyWebViewClient calls the page's showMap with the tour API URL and API
 * version. The page then calls pageLoaded to reveal the map and actions, and titleClick to open a
 * tour. Non-asset links leave the WebView for an external activity, and the WebView field is
 * shared by the bridge, both clients and the center-map button.
 */
package com.minenix.balado.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.minenix.balado.R;
import com.minenix.balado.activities.TourDetailsActivity;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Fragment class for search tab "Map".
 */
public class SearchTabMap extends BaseFragment {
    /**
     * Log tag for bridge binding failures and links that no activity can open.
     */
    private static final String TAG = SearchTabMap.class.getName();

    /**
     * Built in code rather than bound from the layout, and added to webviewContainerLayout by
     * hand.
     */
    private WebView              webView;
    private Locale               locale;
    @BindView(R.id.waiting)
    ProgressBar     waiting;
    @BindView ( R.id.layout_map_actions_container )
    LinearLayout    mapActionsContainerLayout;
    @BindView ( R.id.layout_webview_container )
    FrameLayout     webviewContainerLayout;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public SearchTabMap() {

    }

    /**
     * Passes no arguments, so the fragment has no state to restore beyond its views.
     */
    public static SearchTabMap newInstance() {
        SearchTabMap searchTabMap = new SearchTabMap();

        return searchTabMap;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        final View rootView = inflater.inflate(R.layout.fragment_search_map, container, false);
        // Binding must happen before the bound container fields are used on the next lines.
        ButterKnife.bind(this, rootView);

        // The WebView holds the application context rather than the activity; onDestroy detaches
        // and destroys it. The WebView of an earlier view of this fragment is destroyed here.
        if (webView != null) webView.destroy();
        webView = new WebView(getActivity().getApplicationContext());
        webviewContainerLayout.addView(webView);
        // The actions stay hidden until the page reports through pageLoaded that the map is ready.
        mapActionsContainerLayout.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Scripts reach the bridge as the global object "Android". A failure is only logged,
            // and the page still loads without the bridge.
            webView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "Android");
        } catch (Exception e) {
            Log.e(TAG, "error in binding JavascriptInterface " + e.toString());
        }

        // The client is set before loadUrl so that onPageFinished fires for the first load and
        // calls showMap.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setScrollContainer(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setBuiltInZoomControls(false);
        // The page's scripts read no other origin and no local file; the API answers the page's
        // request for the tours across origins.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.loadUrl("file:///android_asset/worldmap.html");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks each console message as handled after it is logged.
                Log.d("MyApplication", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                // Reload the page when the map script was not ready yet
                if (cm.message().equals("Uncaught ReferenceError: showMap is not defined"))
                    webView.loadUrl("file:///android_asset/worldmap.html");
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is detached from its container before it is destroyed.
        webviewContainerLayout.removeAllViews();
        webView.destroy();
    }


    @OnClick ( R.id.button_center_map )
    public void onCenterMapClicked() {
        // Calls the page's own centerMap function; the button is only visible after pageLoaded.
        webView.loadUrl("javascript:centerMap();");
    }

    public class JavaScriptInterface {
        Context mContext;

        @JavascriptInterface
        public boolean useSSL() {
            // Always true, so the page is told to use secure connections.
            return true;
        }

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String getPopupMaxWidth() {
            // getDimension returns physical pixels, and dividing by density gives dp, truncated.
            // For example, 300dp at density 2 gives 600 / 2 = 300, so the result is "300px".
            int leaflet_popup_maxWidth_px = (int) (getResources().getDimension(R.dimen.leaflet_popup_maxWidth) /
                    getResources().getDisplayMetrics().density);
            return leaflet_popup_maxWidth_px + "px";
        }

        @JavascriptInterface
        public String getPopupMinWidth() {
            // Same conversion as getPopupMaxWidth, applied to the minimum popup width resource.
            int leaflet_popup_minWidth_px = (int) (getResources().getDimension(R.dimen.leaflet_popup_minWidth) /
                    getResources().getDisplayMetrics().density);
            return leaflet_popup_minWidth_px + "px";
        }

        @JavascriptInterface
        public void pageLoaded() {
            // View changes are posted to the UI thread because bridge calls arrive on another
            // thread. A fragment already detached has no activity to post to.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Check if fragment still attached
                    if (getActivity() == null) {
                        return;
                    }

                    // The spinner is swapped for the map and its action buttons.
                    waiting.setVisibility(View.GONE);
                    webviewContainerLayout.setVisibility(View.VISIBLE);
                    mapActionsContainerLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        @JavascriptInterface
        public void titleClick(String idCircuit) {
            // The tour id is sent to analytics as part of the event label.
            AnalyticsUtils.trackEvent("ui_action", "button_press", "Search map click - " + idCircuit);
            Intent i = new Intent(getActivity(), TourDetailsActivity.class);
            // The id is passed as a String extra under "id", exactly as the page sent it.
            i.putExtra("id", idCircuit);
            startActivity(i);
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Asset pages load inside the WebView, and any other URL goes to whatever activity
            // handles ACTION_VIEW. Returning true in both cases stops the WebView from loading the
            // URL itself.
            if (isAssetUrl(url)) {
                view.loadUrl(url);
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity to open " + url);
                }
            }
            return true;
        }

        private boolean isAssetUrl(String url) {
            Uri uri = Uri.parse(url);
            String authority = uri.getAuthority();
            if (!"file".equalsIgnoreCase(uri.getScheme()) || (authority != null && !authority.isEmpty()))
                return false;
            List<String> segments = uri.getPathSegments();
            return !segments.isEmpty() && "android_asset".equals(segments.get(0))
                    && !segments.contains("..") && !segments.contains(".");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page load, including the reload triggered by the console
            // handler, so showMap is called again each time.
            String mapUrl = Utils.getApiUrl(getActivity()) +
                    "getWorldMapPois/newApi/?callback=no";
            try {
                // The URL and version are inserted inside single quotes in the script.
                webView.loadUrl("javascript:showMap('" + mapUrl + "','" +
                        getString(R.string.API_VERSION) + "')");
            } catch (Exception e) {
                Log.e("Error javascript", "retry loading...");
                // A failed call is retried exactly once with the same script.
                webView.loadUrl("javascript:showMap('" + mapUrl + "','" +
                        getString(R.string.API_VERSION) + "')");
            }
        }
    }

}
