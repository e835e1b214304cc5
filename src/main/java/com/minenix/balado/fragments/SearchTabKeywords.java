/*
 * Lets the user search tours by keywords, optionally limited to one language, and opens the
 * results screen. When the activity is created, a loader fetches the language list, which fills
 * the spinner. Tapping the search button or the keyboard's Done action builds a search URL and
 * restarts the results loader. Both loaders are RESTLoader instances served by the same callbacks,
 * which tell them apart by id, and a non-200 or empty reply from either shows the no-results
 * dialog. A one-second timer swaps the button for a progress bar only when a search is slow. The
 * chosen language and the language arrays are carried across recreation through Bridge.
 */
package com.minenix.balado.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.minenix.balado.R;
import com.minenix.balado.activities.SearchResultsActivity;
import com.minenix.balado.loaders.RESTLoader;
import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.Utils;
import com.livefront.bridge.Bridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tab displaying UI for searching by keywords
 */

public class SearchTabKeywords extends BaseFragment implements LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse> {
    private static final String TAG = SearchTabKeywords.class.getName();
    /**
     * Loader ids; onLoadFinished switches on these to route a reply to the spinner or to the
     * results parser.
     */
    private static final int LOADER_RESULTS = 5;
    private static final int LOADER_LANGUAGES = 4;
    private static final int MSG_SHOW_DIALOG = 153;

    /**
     * The spinner position to select again after recreation. It stays null until
     * onSaveInstanceState records one, and the Icepick class saves and restores it.
     */
    protected Integer selectedLanguage;
    /**
     * Parallel arrays filled by setLanguagesFromJson. Index i in both matches spinner position i,
     * so searchByKeywords reads the ISO code at the selected position.
     */
    protected String[] isoLanguages, languages;
    @BindView(R.id.edit_text_keywords)
    EditText keywordsEditText;
    @BindView(R.id.progress_bar_languages_tab_keywords)
    ProgressBar languagesProgressBar;
    @BindView(R.id.spinner_languages)
    Spinner languagesSpinner;
    @BindView(R.id.progress_bar_search_keywords)
    ProgressBar searchKeywordButtonProgressBar;
    @BindView(R.id.button_search_keywords)
    Button searchKeywordButton;

    private InputMethodManager inputMethodManager;
    /**
     * Window token captured when the keyboard is shown in activate, so deactivate can hide the
     * keyboard for that window.
     */
    private IBinder winToken;

    @BindString(R.string.chk_all)
    String allLanguagesString;
    private Handler handler;
    /**
     * Delays the search-button progress bar. It is replaced on each search and cancelled when
     * results arrive, when input is empty, or when the progress is hidden.
     */
    private Timer searchDelayTimer;
    private List<Tour> tours;

    private Unbinder unbinder;
    private TimerTask searchDelayTimerTask;


    public static SearchTabKeywords newInstance() {
        return new SearchTabKeywords();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mRootView = inflater.inflate(R.layout.fragment_search_keywords, container, false);

        unbinder = ButterKnife.bind(this, mRootView);

        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Brings back selectedLanguage and the language arrays written by onSaveInstanceState,
            // before the language loader below can deliver and read selectedLanguage.
            Bridge.restoreInstanceState(this, savedInstanceState);
        }

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Uri builtUri;
        Bundle args = new Bundle();

        // Languages are always fetched here. initLoader reuses an existing loader with this id
        // instead of starting a new request.
        builtUri = Uri.parse(Utils.getApiUrl(requireActivity()) + "getLanguages/?callback=no");

        args.putParcelable("com.minenix.balado.ARGS_URI", builtUri);
        args.putParcelable("com.cinaxdeb.balado.ARGS_PARAMS", null);
        LoaderManager.getInstance(this).initLoader(LOADER_LANGUAGES, args, this);

        searchKeywordButton.setOnClickListener(this::searchByKeywords);

        handler = new Handler();
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        keywordsEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Any editor action, not only Done, goes through the button's click, so the keyboard and
        // the button share the same empty check and search path.
        keywordsEditText.setOnEditorActionListener((v, actionId, event) -> {
            searchKeywordButton.performClick();
            return true;
        });

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The language chosen is kept, for populateLanguagesSpinner to choose it again.
        if (languagesSpinner != null && languagesSpinner.getCount() > 0) {
            selectedLanguage = languagesSpinner.getSelectedItemPosition();
        }
        // Saves the fragment's state fields through Bridge. onActivityCreated restores them with
        // Bridge.restoreInstanceState.
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Destroying both loaders means a reply that arrives after the fragment stops is not
        // delivered. A later search builds a new results loader through restartLoader.
        LoaderManager.getInstance(this).destroyLoader(LOADER_RESULTS);
        LoaderManager.getInstance(this).destroyLoader(LOADER_LANGUAGES);
    }

    @Override
    public @NonNull Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
        Uri uri;

        // Both loader ids need a bundle carrying the URI, and a request without one fails with an
        // exception rather than producing a loader.
        if (args == null) {
            throw new NullPointerException("null arguments to loader");
        }

        if (!args.containsKey("com.minenix.balado.ARGS_URI")) {
            throw new NullPointerException("Missing URI for loader");
        }

        uri = args.getParcelable("com.minenix.balado.ARGS_URI");
        return new RESTLoader(requireActivity(), uri);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse response) {
        int code = response.getCode();
        String data = response.getData();

        // The same failure path serves both loaders. A failed language fetch also shows the
        // no-results dialog, and the spinner then stays hidden.
        if (code != 200 || data.equals("")) {
            // The dialog is sent as a message through a handler instead of being shown directly
            // inside this loader callback.
            new ShowDialogHandler(this).sendEmptyMessage(MSG_SHOW_DIALOG);
            Log.e(TAG, "Failed to load data. Check your internet settings.");
            return;
        }

        switch (loader.getId()) {
            case LOADER_LANGUAGES:
                populateLanguagesSpinner(data);
                break;
            case LOADER_RESULTS:
                getResultsFromJson(data);
                break;
            default:
                break;
        }

    }

    @Override
    public void onLoaderReset(@NonNull Loader<RESTLoader.RESTResponse> loader) {
    }

    /**
     * Fills parallel arrays that have room for "all" plus each language of "results". Index 0 is
     * "all" with its localized label, and index i+1 is the i-th entry of "results". Labels are
     * French or Spanish when that is the current language, otherwise English.
     */
    private void setLanguagesFromJson(String jsonString) {
        JSONObject jsonObject;
        JSONArray results;

        try {
            jsonObject = new JSONObject(jsonString);
            results = (JSONArray) jsonObject.get("results");
            int nbOfLanguages = results.length();
            isoLanguages = new String[nbOfLanguages + 1];
            languages = new String[nbOfLanguages + 1];
            Language currentLang = LanguageUtils.getCurrentLang(getActivity());
            isoLanguages[0] = "all";
            languages[0] = allLanguagesString;
            for (int i = 0; i < nbOfLanguages; i++) {
                isoLanguages[i + 1] = (String) results.getJSONObject(i).get("lang_iso");
                switch (currentLang) {
                    case FR:
                        languages[i + 1] = (String) results.getJSONObject(i).get("lang_fr");
                        break;
                    case ES:
                        languages[i + 1] = (String) results.getJSONObject(i).get("lang_es");
                        break;
                    default:
                        languages[i + 1] = (String) results.getJSONObject(i).get("lang_en");
                        break;
                }
            }
        } catch (JSONException e) {
            Utils.error(TAG, "Failed to parse JSON", e);
        }
    }

    private void getResultsFromJson(String jsonString) {
        JSONArray toursJSONArray;

        try {
            // Wrapping the reply in brackets turns the object into a one-element array, so element
            // 0 is the reply object whose "results" string is parsed as the tour array.
            jsonString = "[" + jsonString + "]";

            JSONArray jsonArray = new JSONArray(jsonString);

            toursJSONArray = new JSONArray(jsonArray.getJSONObject(0).getString("results"));

            // cancel task to avoid showing progress bar
            if (searchDelayTimerTask != null) {
                searchDelayTimerTask.cancel();
            }
            if (searchDelayTimer != null) {
                searchDelayTimer.cancel();
            }
            searchDelayTimer = null;

            // An empty result list cancels the delay timer and shows the no-results dialog, and no
            // results screen opens.
            if (toursJSONArray.length() == 0) {
                new ShowDialogHandler(this).sendEmptyMessage(MSG_SHOW_DIALOG);
                return;
            }

            tours = new ArrayList<>();
            String[] imagePaths = new String[toursJSONArray.length()];
            String[] ratings = new String[toursJSONArray.length()];
            // a parsing error stops the loop; tours read so far are still shown
            try {
                for (int i = 0; i < toursJSONArray.length(); i++) {
                    JSONObject tourObject = toursJSONArray.getJSONObject(i);
                    // if there are no ratings, put it 0 instead of 0.0/0 which is NaN
                    if (!tourObject.getString("rating_total_counter").equals("0")) {
                        // Average rating is total score over counter. For example, a score of "9"
                        // and a counter of "2" gives "4.5".
                        ratings[i] = String.valueOf(Float.parseFloat(tourObject.getString("rating_total_score"))
                                / Float.parseFloat(tourObject.getString("rating_total_counter")));
                    } else {
                        ratings[i] = "0";
                    }
                    imagePaths[i] = tourObject.getString("circuit_imagepath");
                    // Image paths are made absolute on the environment URL. On a high-density
                    // screen, "images/a_resized.jpg" becomes the URL plus "images/a_thumbHD.jpg".
                    // The default image maps to a fixed thumbnail, and other screens get "thumb"
                    // variants.
                    boolean highDensity = Utils.isHighDensity(requireActivity());
                    if (highDensity) {
                        if (imagePaths[i].equals("images/default_image.png")) {
                            imagePaths[i] = Utils.getEnvironmentUrl(getActivity()) + "images/default_thumbHD.jpg";
                        } else {
                            imagePaths[i] = Utils.getEnvironmentUrl(getActivity()) + imagePaths[i].replace("resized", "thumbHD");
                        }
                    } else {
                        if (imagePaths[i].equals("images/default_image.png")) {
                            imagePaths[i] = Utils.getEnvironmentUrl(getActivity()) + "images/default_thumb.png";
                        } else {
                            imagePaths[i] = Utils.getEnvironmentUrl(getActivity()) + imagePaths[i].replace("resized", "thumb");
                        }
                    }

                    // Get tour's city name in currently selected language, falling back to English
                    String city_name = tourObject.getString("city_name_" + LanguageUtils.getCurrentLangCode(getActivity()));
                    // getString returns the text "null" for a JSON null, which is what this checks
                    // before falling back to the English city name.
                    if (city_name.equals("null")) {
                        city_name = tourObject.getString("city_name_en");
                    }

                    // Numeric fields arrive as strings and are parsed here. A non-numeric value
                    // throws NumberFormatException, which neither catch block handles.
                    Tour tour = new Tour(Integer.parseInt(tourObject.getString("circuit_id")),
                            tourObject.getString("title"),
                            Integer.parseInt(tourObject.getString("org_id")),
                            tourObject.getString("org_name"),
                            tourObject.getString("moderation_date"),
                            tourObject.getString("price"),
                            null,
                            null,
                            imagePaths[i],
                            city_name,
                            tourObject.getString("type_transport"),
                            tourObject.getString("language"),
                            Float.parseFloat(ratings[i]),
                            Integer.parseInt(tourObject.getString("is_featured")),
                            Integer.parseInt(tourObject.getString("is_circuit_head")),
                            Integer.parseInt(tourObject.getString("poi_count")));

                    tours.add(tour);
                }
            } catch (JSONException e) {
                Utils.error(e);
            }

            Intent intent = new Intent(getActivity(), SearchResultsActivity.class);
            // The list is passed as parcelables to the results screen, which is told not to use a
            // title.
            intent.putParcelableArrayListExtra("tours_list", (ArrayList<? extends Parcelable>) tours);
            intent.putExtra("useTitle", false);
            startActivity(intent);
            hideSearchButtonProgress();
        } catch (JSONException e) {
            Utils.error(e);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling the pending task stops it from posting a progress-bar change after the views
        // are unbound below.
        if (searchDelayTimerTask != null) {
            searchDelayTimerTask.cancel();
        }
        super.onDestroyView();

        unbinder.unbind();
    }

    @Override
    public void activate() {
        // Request focus on keywords edit text and open keyboard
        if (keywordsEditText != null && keywordsEditText.requestFocus()) {
            // The keyboard is requested 200 ms after focus. Only then is the window token stored,
            // so a deactivate before that delay hides nothing.
            keywordsEditText.postDelayed(() -> {
                inputMethodManager.showSoftInput(keywordsEditText, InputMethodManager.SHOW_IMPLICIT);
                if (getView() != null) {
                    winToken = getView().getWindowToken();
                }
            }, 200);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (winToken != null) {
            // HIDE_IMPLICIT_ONLY hides the keyboard only if it was shown implicitly, matching the
            // SHOW_IMPLICIT request in activate.
            inputMethodManager.hideSoftInputFromWindow(winToken, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        winToken = null;
    }

    public void populateLanguagesSpinner(String jsonResponse) {
        setLanguagesFromJson(jsonResponse);
        // Only the closed spinner's view is restyled: gray, bold, and 18 on high-density screens.
        // Dropdown rows use spinner_dropdown_item.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireActivity(), android.R.layout.simple_spinner_item, languages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray));
                v.setTypeface(null, Typeface.BOLD);
                if (Utils.isHighDensity(requireActivity())) {
                    v.setTextSize(18);
                }
                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        languagesSpinner.setAdapter(adapter);

        // Restores the position saved before recreation. On a first load, the spinner keeps its
        // first entry, "all".
        if (selectedLanguage != null) {
            languagesSpinner.setSelection(selectedLanguage);
        }
        languagesSpinner.setVisibility(View.VISIBLE);

        languagesProgressBar.setVisibility(View.GONE);
    }

    public void searchByKeywords(View view) {
        String keywords = keywordsEditText.getText().toString();
        // Only a truly empty string counts as nothing entered. Text of spaces alone is searched.
        if (!keywords.equals("")) {
            // track event
            AnalyticsUtils.trackEvent("ui_action", "button_press", "Search keywords - " + keywords);
            searchByKeywords(keywords);
        } else {
            // user didn't enter anything
            // cancel task to avoid showing progress bar
            if (searchDelayTimer != null) {
                searchDelayTimer.cancel();
            }
            showNothingEnteredDialog();
        }
    }

    public void searchByKeywords(String keywords) {
        // A timer left by an earlier search is stopped, so its task cannot hide the button later.
        if (searchDelayTimer != null) {
            searchDelayTimer.cancel();
        }
        searchDelayTimer = new Timer("searchDelay");
        searchDelayTimerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> SearchTabKeywords.this.showSearchButtonProgress());
            }
        };
        searchDelayTimer.schedule(searchDelayTimerTask, 1000);

        Uri.Builder uriBuilder = Uri.parse(Utils.getApiUrl(requireActivity())).buildUpon();

        String language;

        // When the spinner has no entries, the search is sent with "all". Otherwise the ISO code
        // at the selected position is used, and position 0 is also "all".
        if (languagesSpinner != null && languagesSpinner.getCount() > 0 && isoLanguages.length > 0) {
            int selectedLangPosition = languagesSpinner.getSelectedItemPosition();
            language = isoLanguages[selectedLangPosition];
        } else {
            language = "all";
        }

        // Uri.encode leaves ' unencoded because it is in the allow list, and it encodes spaces as
        // %20 and newlines as %0A. For "it's\nold", the result is "it%27s%20old".
        keywords = Uri.encode(keywords, "'")
                // ' is left unencoded by Uri.encode here, so it is encoded manually
                .replace("'", "%27")
                .replace(" ", "%20")
                .replaceAll("%0A", "%20");

        // appendEncodedPath adds the prepared keywords without encoding them again, while
        // appendPath encodes the language. The result is
        // api/searchCircuitByKeywords/title_description/<keywords>/<language>/newApi?callback=no.
        Uri builtUri = uriBuilder.appendEncodedPath("searchCircuitByKeywords/title_description")
                .appendEncodedPath(keywords)
                .appendPath(language)
                .appendPath("newApi")
                .appendQueryParameter("callback", "no")
                .build();

        Bundle args = new Bundle();

        args.putParcelable("com.minenix.balado.ARGS_URI", builtUri);
        args.putParcelable("com.cinaxdeb.balado.ARGS_PARAMS", null);
        // restartLoader drops any results loader still running, so only the latest search delivers
        // results.
        LoaderManager.getInstance(this).restartLoader(LOADER_RESULTS, args, this);

    }

    private void showSearchButtonProgress() {
        searchKeywordButtonProgressBar.setVisibility(View.VISIBLE);
        searchKeywordButton.setVisibility(View.INVISIBLE);
    }

    private void hideSearchButtonProgress() {
        // Cancelling the timer here keeps a late progress task from hiding the button again after
        // it has been restored.
        if (searchDelayTimer != null) {
            searchDelayTimer.cancel();
            searchDelayTimer = null;
        }
        searchKeywordButtonProgressBar.setVisibility(View.GONE);
        searchKeywordButton.setVisibility(View.VISIBLE);
    }

    // show no results dialogs
    private void showNoResultsDialog() {
        hideSearchButtonProgress();

        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        DialogFragmentAlertOneButton alertDialogFragment = new DialogFragmentAlertOneButton();
        alertDialogFragment.setCancelable(true);
        alertDialogFragment.setDialogTitle(getResources().getString(R.string.hdr_search_no_results));
        alertDialogFragment.setDialogMessage(getResources().getString(R.string.dia_search_no_results));
        alertDialogFragment.setDismissButtonLabel("Ok");
        alertDialogFragment.setIsClosingActivity(false);

        alertDialogFragment.show(fragmentManager, "showNoResultsDialog");
    }

    // show nothing entered dialog
    private void showNothingEnteredDialog() {
        hideSearchButtonProgress();

        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        DialogFragmentAlertOneButton alertDialogFragment = new DialogFragmentAlertOneButton();
        alertDialogFragment.setCancelable(true);
        alertDialogFragment.setDialogTitle(getResources().getString(R.string.hdr_nothing_selected));
        alertDialogFragment.setDialogMessage(getResources().getString(R.string.dia_nothing_entered));
        alertDialogFragment.setDismissButtonLabel("Ok");
        alertDialogFragment.setIsClosingActivity(false);
        alertDialogFragment.show(fragmentManager, "showNothingEnteredDialog");
    }

    /**
     * Holds the fragment only through a weak reference, so a queued message does not keep the
     * fragment alive.
     */
    static class ShowDialogHandler extends Handler {
        WeakReference<SearchTabKeywords> mFrag;

        ShowDialogHandler(SearchTabKeywords aFragment) {
            mFrag = new WeakReference<>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchTabKeywords fragment = mFrag.get();
            if (msg.what == MSG_SHOW_DIALOG) {
                fragment.showNoResultsDialog();
            }
        }
    }
}
