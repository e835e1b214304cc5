/*
 * Drives a place-search tab: two REST loaders fill a languages spinner and a tree of countries,
 * their states and cities, which is shown in cascading spinners that each start with an 'all'
 * header entry. A country with states shows a states spinner, otherwise its direct cities. The
 * search button builds a URL for the deepest real choice and starts a third loader, whose response
 * becomes Tour objects passed to SearchResultsActivity, or a no-results dialog. Views, header
 * strings and the handler come from onCreateView, and curLangCode, set before the loaders start,
 * picks the name each entry shows and sorts by.
 */
package com.minenix.balado.fragments;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.minenix.balado.R;
import com.minenix.balado.activities.SearchResultsActivity;
import com.minenix.balado.loaders.RESTLoader;
import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.Utils;
import com.livefront.bridge.Bridge;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callbacks, so all three loader ids below come back through onCreateLoader
 * and onLoadFinished in this class.
 */
public class SearchTabPlaces extends BaseFragment implements
        LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse> {
    private final static String TAG = SearchTabPlaces.class.getName();

    /**
     * Loader ids: onLoadFinished switches on them to pick a parser, searchByPlace restarts the
     * third, and onStop destroys all three.
     */
    private static final int LOADER_LANGUAGES = 1;
    private static final int LOADER_COUNTRIES = 2;
    private static final int LOADER_RESULTS_BY_PLACES = 3;

    /**
     * Message code that ShowDialogHandler acts on; a message with any other what value does
     * nothing.
     */
    private static final int MSG_SHOW_DIALOG = 153;

    /**
     * Rebuilt on each places search with at least one result, then handed to the results activity
     * as a parcelable list.
     */
    private List<Tour> tours;

    /**
     * Per-result arrays for the latest places search; index i holds the value for result i, the
     * same index as the Tour built from it.
     */
    private static String[] thumb_image;
    private static String[] rating;
    private static String[] distance;
    /**
     * Parallel arrays of equal length: position p holds the shown name and the ISO code of
     * languages spinner entry p, with 'All' and "all" at position 0. Both are null until the
     * languages response is parsed.
     */
    private String[] languages;
    private String[] isoLanguages;

    private Spinner spinnerLanguages;
    private Spinner spinnerCountries;
    private Spinner sp_states;
    private Spinner sp_cities;
    private Button btnSearchPlace;
    private Button btnSearchProximity;
    private ProgressBar searchPlaceProgressBar;
    private ProgressBar searchProximityProgressBar;
    /**
     * Set in onActivityCreated; names are stored and shown under this code, and the collator
     * compares them with that locale's rules.
     */
    private String curLangCode;
    private Collator curLangCollator;
    /**
     * Spinner positions to reapply after recreation; SearchTabPlaces$$Icepick writes them, which
     * protected access allows from the same package. Null means there is no position to reapply.
     */
    protected Integer selectedLanguage;
    protected Integer selectedCountry;
    protected Integer selectedState;
    protected Integer selectedCity;
    /**
     * Header texts for the first, 'all' entry of each place spinner, read from resources in
     * onCreateView.
     */
    private String spinCountries;
    private String spinStates;
    private String spinCities;

    /**
     * Country tree filled by getCountriesFromJson and read by every spinner filler below.
     */
    private final SearchableCountries countries = new SearchableCountries();
    private String allLanguagesString;

    /**
     * Created in onCreateView on the main thread, so the timer task, which runs on the Timer's own
     * thread, can post UI work back through it.
     */
    private Handler handler;

    /**
     * Progress is shown only if results take longer than one second. The timer is stopped when
     * the answer arrives, when no request is made and when the next search starts.
     */
    private TimerTask searchDelayTimerTask;
    /**
     * Replaced on each search and set to null once a places result has been handled.
     */
    private Timer searchDelayTimer;

    /**
     * Pairs with Bridge.restoreInstanceState in onActivityCreated and Bridge.clear in onDestroy.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save instance state
        Bridge.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_search_places, container, false);

        spinnerLanguages = view.findViewById(R.id.languages);
        spinnerCountries = view.findViewById(R.id.countries);
        sp_states = view.findViewById(R.id.states);
        sp_cities = view.findViewById(R.id.cities);
        btnSearchPlace = view.findViewById(R.id.btn_search_place);
        btnSearchProximity = view.findViewById(R.id.btn_search_proximity);
        searchPlaceProgressBar = view.findViewById(R.id.progress_bar_search_place);
        searchProximityProgressBar = view.findViewById(R.id.progress_bar_search_proximity);

        // The state and city spinners stay hidden until a country is picked; searchByPlace uses
        // isShown to tell which levels are in play.
        sp_states.setVisibility(View.GONE);
        sp_cities.setVisibility(View.GONE);

        // Read here, before any loader is started, because the JSON parsers and spinner fillers
        // use these strings.
        Resources resources = getResources();
        spinCountries = resources.getString(R.string.spinner_countries);
        spinStates = resources.getString(R.string.spinner_states);
        spinCities = resources.getString(R.string.spinner_cities);
        allLanguagesString = resources.getString(R.string.chk_all);

        handler = new Handler();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Restore instance state
         if (savedInstanceState != null) Bridge.restoreInstanceState(this, savedInstanceState);

        // The code must be known before any loader delivers: the languages parser picks its name
        // column by it, and sorting and display both use it and the collator.
        curLangCode = LanguageUtils.getCurrentLangCode(getActivity());
        curLangCollator = Collator.getInstance(new Locale(curLangCode));

        // Define all URIs and Loader args
        Uri languagesUri = Uri.parse(Utils.getApiUrl(requireActivity()) +  "getLanguages/?callback=no");
        Uri countriesUri = Uri.parse(Utils.getApiUrl(requireActivity()) +  "getPlacesWhereTours/?callback=no");

        // Each loader gets its URI under the same key, the one onCreateLoader requires.
        Bundle languagesArgs = new Bundle();
        languagesArgs.putParcelable("com.minenix.balado.ARGS_URI", languagesUri);

        Bundle countriesArgs = new Bundle();
        countriesArgs.putParcelable("com.minenix.balado.ARGS_URI", countriesUri);

        // Now create Loaders for each request
        getLoaderManager().initLoader(LOADER_LANGUAGES, languagesArgs, this);
        // If a loader with this id still exists, initLoader reuses it and redelivers its last
        // result instead of making a new request.
        getLoaderManager().initLoader(LOADER_COUNTRIES, countriesArgs, this);

        // add click listeners to the buttons
        btnSearchPlace.setOnClickListener(this::searchByPlace);
        // Proximity search starts no loader here: it opens the results activity with
        // searchByProximity set and the locate label as its title.
        btnSearchProximity.setOnClickListener(view -> {
            Intent prox = new Intent(requireActivity(), SearchResultsActivity.class);
            prox.putExtra("useTitle", true);
            prox.putExtra("title", getResources().getString(R.string.btn_locate));
            prox.putExtra("searchByProximity", true);
            startActivity(prox);
        });
    }

    /**
     * All three ids build the same RESTLoader and differ only in URI. A null bundle or one without
     * the URI key throws NullPointerException before any request is made.
     */
    @Override
    public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {

        if (args == null) throw new NullPointerException("null arguments to loader");

        if (!args.containsKey("com.minenix.balado.ARGS_URI")) throw new NullPointerException("Missing URI for loader");

        Uri uri = args.getParcelable("com.minenix.balado.ARGS_URI");

        return new RESTLoader(requireActivity(), uri);

    }

    @Override
    public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {
        // On a non-200 code or an empty body, the error is only logged; a places search also
        // stops its delay timer and gives the search button back.
        int code = data.getCode();
        String jsonString = data.getData();

        if (code != 200 || jsonString.equals("")) {
            Log.e(TAG, "Failed to load data. Check your internet settings.");
            if (loader.getId() == LOADER_RESULTS_BY_PLACES) {
                if (searchDelayTimer != null) searchDelayTimer.cancel();
                hideSearchPlaceButtonProgress();
            }
            return;
        }

        switch (loader.getId()) {
            case LOADER_LANGUAGES: {
                populateLanguagesSpinner(jsonString);
                break;
            }

            case LOADER_COUNTRIES: {
                getCountriesFromJson(jsonString);
                break;
            }

            // getResultsFromJson either posts the no-results dialog or starts the results
            // activity; the timer is stopped afterwards in both cases, so a task that has not yet
            // run never shows the progress.
            case LOADER_RESULTS_BY_PLACES: {

                // send our json string to be parsed by getResultsFromJson
                getResultsFromJson(loader.getId(), jsonString);

                // Cancel the search delay timer
                if (searchDelayTimerTask != null) searchDelayTimerTask.cancel();
                if (searchDelayTimer != null) searchDelayTimer.cancel();
                // Null marks that no places search is pending.
                searchDelayTimer = null;

                // Remove the circular progress bar if it was spinning
                hideSearchPlaceButtonProgress();
                hideSearchProximityButtonProgress();

                break;
            }
        }
    }

    /**
     * Populates the languages spinner from the JSON returned by the web service
     * @param jsonString returned from the web service
     */
    public void populateLanguagesSpinner(String jsonString) {

        // parse the JSON string from our service
        setLanguagesFromJson(jsonString);

        // Now populate the spinner
        ArrayAdapter<String> languages = createStringArrayAdapter(this.languages);
        // The dropdown rows use this layout, while the closed spinner uses the adapter's own
        // getView styling.
        languages.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerLanguages.setAdapter(languages);
        // A restored position must lie within the new list, which holds 'All' plus one entry per
        // language.
        if (selectedLanguage != null) {
            spinnerLanguages.setSelection(selectedLanguage);
        }

        // show our new spinner and hide our progress bar
        spinnerLanguages.setVisibility(View.VISIBLE);
        // The progress bar is looked up in the activity's views, not in this fragment's inflated
        // view.
        requireActivity().findViewById(R.id.progress_bar_languages).setVisibility(View.GONE);

    }

    /**
     * Fills isoLanguages and languages with one extra leading slot for 'All'. On a JSONException
     * the error is reported, and arrays allocated before the failure keep null in the slots not
     * yet reached.
     */
    private void setLanguagesFromJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            // The cast requires 'results' to be an array; a missing key throws JSONException and
            // goes to the catch.
            JSONArray result = (JSONArray) json.get("results");

            // let's define our source and target arrays
            // we need one extra level for the 'All' option
            int numLanguages = result.length();
            // Example: a results array of 3 languages gives arrays of length 4, with slot 0 for
            // 'All' and slots 1 to 3 taken from result objects 0 to 2.
            int targetIndex = numLanguages + 1;
            isoLanguages = new String[targetIndex];
            languages = new String[targetIndex];

            // 'All' will be first or our source array
            int sourceIndex = 0;

            // add the 'All' option to the beginning of our languages array
            isoLanguages[sourceIndex] = "all";
            languages[sourceIndex] = allLanguagesString;

            // move to the next index
            sourceIndex = sourceIndex + 1;

            // Populate target array with results
            while (sourceIndex < targetIndex) {
                // Minus one because slot 0 of both target arrays already holds 'All'.
                isoLanguages[sourceIndex] = (String) result.getJSONObject(sourceIndex - 1).get("lang_iso");
                // Only fr and es have their own name column; every other code, en included, reads
                // lang_en.
                switch (curLangCode) {
                    case "fr":
                        languages[sourceIndex] = (String) result.getJSONObject(sourceIndex - 1).get("lang_fr");
                        break;
                    case "es":
                        languages[sourceIndex] = (String) result.getJSONObject(sourceIndex - 1).get("lang_es");
                        break;
                    default:
                        languages[sourceIndex] = (String) result.getJSONObject(sourceIndex - 1).get("lang_en");
                        break;
                }
                sourceIndex = sourceIndex + 1;
            }

        } catch (JSONException je) {
            Utils.error(TAG, "Failed to parse JSON", je);
        }
    }

    /**
     * Builds the country tree from the 'results' array: each country gets names under en, fr and
     * es, then its states with their cities, then any cities directly under it. The countries
     * spinner is filled only once the whole response has parsed. A JSONException ends the walk,
     * keeps the countries added so far in the tree and leaves the spinner unfilled.
     */
    private void getCountriesFromJson(String jsonString) {
        // Let's define our language 'priority' order
        String[] langCodeOrder = {"en", "fr", "es"};
        // a JSON string returned from the web service to a countries array
        try {
            JSONArray stateResult; //An array containing a state info.
            JSONArray cityResult; //An array containing a city info.

            JSONArray results;
            JSONObject j;
            JSONObject jState;
            JSONObject jCity;

            // force json object into array
            jsonString = "[" + jsonString + "]";
            // Wrapping the object text in brackets makes a one-element array whose element 0 is
            // the response object.
            JSONArray json = new JSONArray(jsonString);
            // 'results' is read as a string and parsed again, so its value must be array text.
            results = new JSONArray(json.getJSONObject(0).getString("results"));

            // let's loop thru all the json and store them in our array
            for (int i = 0; i < results.length(); i++) {

                // Get the countries
                j = results.getJSONObject(i);
                // add replaces any earlier country with the same iso code.
                SearchCountry country = countries.add(j.getString("iso"));
                for (String lang: langCodeOrder) {
                    String countryName = getLangStringWithEnDefault(j, "country_name", lang);
                    country.addName(lang, countryName);
                }
                stateResult = null;
                cityResult = null;
                //Get the states
                if (j.has("states") && !j.getString("states").equals("[null]")) {
                    stateResult = j.getJSONArray("states");
                }
                //Get the cities
                if (j.has("cities") && !j.getString("cities").equals("[null]")) {
                    cityResult = j.getJSONArray("cities");
                }

                //Store the states
                if (stateResult != null) {
                    for (int k = 0; k < stateResult.length(); k++) {
                        jState = stateResult.getJSONObject(k);
                        // state_iso keys the state within its country, and a repeated code
                        // replaces the earlier state. Each state object must also hold a 'cities'
                        // array, or the JSONException ends the whole parse.
                        SearchState state = country.addState(jState.getString("state_iso"));
                        for (String lang: langCodeOrder) {
                            String stateName = getLangStringWithEnDefault(jState, "state_name", lang);
                            state.addName(lang, stateName);
                        }
                        //Get the cities
                        cityResult = jState.getJSONArray("cities");
                        //Store the cities
                        for (int m = 0; m < cityResult.length(); m++) {
                            jCity = cityResult.getJSONObject(m);
                            SearchCity city = state.addCity(jCity.getString("place_code"));
                            for (String lang: langCodeOrder) {
                                String cityName = getLangStringWithEnDefault(jCity, "city_name", lang);
                                city.addName(lang, cityName);
                            }
                        }
                    }
                }

                //Store the cities if found
                if (cityResult != null) {
                    for (int k = 0; k < cityResult.length(); k++) {
                        jCity = cityResult.getJSONObject(k);
                        // Cities stored directly on the country are kept apart from state cities
                        // and are offered only for countries with no states.
                        SearchCity city = country.addCity(jCity.getString("place_code"));
                        for (String lang: langCodeOrder) {
                            String cityName = getLangStringWithEnDefault(jCity, "city_name", lang);
                            city.addName(lang, cityName);
                        }
                    }
                }
            }

            // Populate the Spinner
            populateCountriesSpinner();
            // show our new list and hide our progress bar
            spinnerCountries.setVisibility(View.VISIBLE);
            // Like the languages bar, this progress bar is looked up in the activity; neither step
            // runs if the parse threw.
            requireActivity().findViewById(R.id.progress_bar_countries).setVisibility(View.GONE);

        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON.", e);
        }
    }

    /**
     * Example: prefix country_name with langCode fr and no country_name_fr key reads
     * country_name_en. If the key that is read cannot be fetched, the text 'JSONException!' is
     * returned, and a 'null' value with no English key is returned as 'null', so the result is
     * never a null reference.
     */
    public String getLangStringWithEnDefault(JSONObject json, String prefix, String langCode) {
        /* If there are no translations, use the English version.
        * if the translation is "null" also revert to English.
         */
        String key = prefix + "_" + langCode;
        String fallback = prefix + "_" + "en";
        if (!json.has(key)) key = fallback;
        String val;
        try {
            val = json.getString(key);
            if ("null".equals(val) && json.has(fallback)) {
                val = json.getString(fallback);
            }
        } catch (JSONException e) {
            val = "JSONException!";
        }
        return val;
    }

    /**
     * No arguments are set; everything the tab shows comes from its loaders.
     */
    public static SearchTabPlaces newInstance() {
        return new SearchTabPlaces();
    }

    /**
     * Parses a places response into Tour objects and opens SearchResultsActivity with them under
     * 'tours_list'. An empty results array posts the no-results dialog and opens nothing. An outer
     * parse failure returns without opening anything, while a JSONException inside the per-tour
     * loop is logged and the activity still opens with the tours built so far.
     */
    private void getResultsFromJson(int id, String jsonString) {
        //Set default tour image and tour rating
        JSONObject jResult;
        int noOfResults;

        try {
            jsonString = "[" + jsonString + "]";
            JSONArray json = new JSONArray(jsonString);
            JSONArray result = new JSONArray(json.getJSONObject(0).getString("results"));
            noOfResults = result.length();
            if (result.length() == 0) {
                // Posted through a Handler instead of being shown directly, so the dialog appears
                // on a later pass of the main looper.
                new ShowDialogHandler(this).sendEmptyMessage(MSG_SHOW_DIALOG);
                return;
            }

            // init the array
            tours = new ArrayList<>();

            // Declare arrays with tour ratings and thumbnail images
            thumb_image = new String[noOfResults];
            rating = new String[noOfResults];
            distance = new String[noOfResults];

            try {
                for (int i = 0; i < result.length(); i++) {

                    jResult = result.getJSONObject(i);

                    // let's process and set our tour rating
                    if (!jResult.getString("rating_total_counter").equals("0")) {
                        // Average rating is total score over the number of ratings; for example a
                        // score of '9' with a counter of '2' gives 4.5. A counter of '0' skips the
                        // division and stores '0'.
                        float floatRating = Float.parseFloat(jResult.getString("rating_total_score")) / Float.parseFloat(jResult.getString("rating_total_counter"));
                        rating[i] = String.valueOf(floatRating);
                    } else {
                        rating[i] = "0";
                    }

                    // isNull is also true for a missing key, so a tour without a distance gets
                    // null.
                    if (jResult.isNull("distance")) {
                        distance[i] = null;
                    } else {
                        distance[i] = jResult.getString("distance");
                    }

                    // Set the thumbnail image.
                    thumb_image[i] = jResult.getString("circuit_imagepath");
                    // The default image maps to a fixed default thumbnail. Any other path has each
                    // 'resized' swapped for 'thumbHD' on high-density screens or 'thumb'
                    // otherwise, with the environment URL put in front. Example:
                    // images/resized/a.jpg becomes the environment URL followed by
                    // images/thumbHD/a.jpg.
                    if(Utils.isHighDensity(requireActivity())) {
                        if (thumb_image[i].equals("images/default_image.png")) {
                            thumb_image[i] = Utils.getEnvironmentUrl(requireActivity()) + "images/default_thumbHD.jpg";
                        } else {
                            thumb_image[i] = Utils.getEnvironmentUrl(requireActivity()) + thumb_image[i].replace("resized", "thumbHD");
                        }
                    } else {
                        if (thumb_image[i].equals("images/default_image.png")) {
                            thumb_image[i] = Utils.getEnvironmentUrl(requireActivity()) + "images/default_thumb.png";
                        } else {
                            thumb_image[i] = Utils.getEnvironmentUrl(requireActivity()) + thumb_image[i].replace("resized", "thumb");
                        }
                    }

                    // Unlike getLangStringWithEnDefault, a missing city_name key for the current
                    // language throws here and ends the loop; only a value of the text 'null'
                    // falls back to English.
                    String currentCityName = jResult.getString("city_name_" + LanguageUtils.getCurrentLangCode(getActivity()));
                    if (currentCityName.equals("null")) currentCityName = jResult.getString("city_name_en");

                    // Numeric fields arrive as strings and are parsed here; a non-numeric value
                    // throws NumberFormatException, which neither catch block handles.
                    Tour tour = new Tour(Integer.parseInt(jResult.getString("circuit_id")),
                            jResult.getString("title"),
                            Integer.parseInt(jResult.getString("org_id")),
                            jResult.getString("org_name"),
                            jResult.getString("moderation_date"),
                            jResult.getString("price"),
                            null,
                            distance[i],
                            thumb_image[i],
                            currentCityName,
                            jResult.getString("type_transport"),
                            jResult.getString("language"),
                            Float.parseFloat(rating[i]),
                            Integer.parseInt(jResult.getString("is_featured")),
                            Integer.parseInt(jResult.getString("is_circuit_head")),
                            Integer.parseInt(jResult.getString("poi_count")));

                    //Add tour to tours list
                    tours.add(tour);
                }
            } catch (JSONException e) {
                // Leaves the loop early, but control still reaches the code that opens the results
                // with the tours built so far.
                Log.e(TAG, "error : " + e);
            }

        } catch (JSONException je) {
            Log.e(TAG, "Failed to parse JSON. " + je);
            return;
        }

        // tours was created as an ArrayList above, so the cast holds.
        Intent intent = new Intent(requireActivity(), SearchResultsActivity.class);
        intent.putParcelableArrayListExtra("tours_list", (ArrayList<Tour>) tours);

        //Launch the activity, does not need title
        intent.putExtra("useTitle", false);

        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clear all state because this fragment is being destroyed
        Bridge.clear(this);
    }

    /**
     * The list is a header entry followed by countries sorted by their curLangCode name. The
     * listener hides both lower spinners on every pick, then for a real country shows either its
     * states or its direct cities.
     */
    public void populateCountriesSpinner() {
        List<MultilingualNamable> spinnerContent = new ArrayList<>();
        MultilingualNamable allCountriesText = new UnsortableMultilinngualNamable();
        allCountriesText.addName(curLangCode, spinCountries);
        spinnerContent.add(allCountriesText);
        for (MultilingualNamable country : countries.byLangSorted(curLangCode)) {
            spinnerContent.add(country);
        }

        ArrayAdapter<MultilingualNamable> countrySpinner = createMultilingualNamableArrayAdapter(spinnerContent.toArray(new MultilingualNamable[0]));
        countrySpinner.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinnerCountries.setAdapter(countrySpinner);
        // Position 0 is the header, so a restored value of 0 leaves both lower spinners hidden.
        if (selectedCountry != null) {
            spinnerCountries.setSelection(selectedCountry);
        }

        spinnerCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                sp_states.setVisibility(View.GONE);
                sp_cities.setVisibility(View.GONE);
                if (position != 0) {
                    // The listener captures spinnerContent, which matches the adapter order, so
                    // the position indexes it directly and every entry past 0 is a SearchCountry.
                    SearchCountry containingCountry = (SearchCountry) spinnerContent.get(position);
                    int numStates = containingCountry.countStates();
                    // States take priority: a country with any state never shows its direct cities
                    // through this path.
                    if (numStates > 0) {
                        populateStatesSpinner(containingCountry);
                    } else {
                        populateCitiesSpinnerFromCountry(containingCountry);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows the states spinner with a header followed by the country's states sorted by name, and
     * hides the cities spinner so that a city list from an earlier country does not stay visible.
     */
    public void populateStatesSpinner(SearchCountry containingCountry) {
        List<MultilingualNamable> spinnerContent = new ArrayList<>();
        MultilingualNamable allStatesText = new UnsortableMultilinngualNamable();

        allStatesText.addName(curLangCode, spinStates);
        spinnerContent.add(allStatesText);

        for (MultilingualNamable state: containingCountry.statesbyLangSorted(curLangCode)) {
            spinnerContent.add(state);
        }

        sp_states.setVisibility(View.VISIBLE);
        sp_cities.setVisibility(View.GONE);


        ArrayAdapter<MultilingualNamable> stateSpinner = createMultilingualNamableArrayAdapter(spinnerContent.toArray(new MultilingualNamable[0]));
        stateSpinner.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sp_states.setAdapter(stateSpinner);

        if (selectedState != null) {
            sp_states.setSelection(selectedState);
        }

        sp_states.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // Picking the header does nothing here; a real state fills and shows the cities
                // spinner from that state.
                if (position != 0) {
                    SearchState selectedState = (SearchState) spinnerContent.get(position);
                    SearchTabPlaces.this.populateCitiesSpinner(selectedState);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Once a loader is destroyed its result is no longer kept, so the next initLoader call in
     * onActivityCreated creates a new loader and makes a fresh request.
     */
    @Override
    public void onStop() {
        super.onStop();

        LoaderManager.getInstance(this).destroyLoader(LOADER_COUNTRIES);
        LoaderManager.getInstance(this).destroyLoader(LOADER_LANGUAGES);
        LoaderManager.getInstance(this).destroyLoader(LOADER_RESULTS_BY_PLACES);
    }

    /**
     * Shows the cities spinner with a header followed by the cities attached directly to the
     * country, sorted by their curLangCode name.
     */
    public void populateCitiesSpinnerFromCountry(SearchCountry containingCountry) {
        List<MultilingualNamable> spinnerContent = new ArrayList<>();
        MultilingualNamable allCitiesText = new UnsortableMultilinngualNamable();

        allCitiesText.addName(curLangCode, spinCities);
        spinnerContent.add(allCitiesText);

        for (MultilingualNamable city: containingCountry.citiesByLangSorted(curLangCode)) {
            spinnerContent.add(city);
        }

        sp_cities.setVisibility(View.VISIBLE);

        ArrayAdapter<MultilingualNamable> cityAdapter = createMultilingualNamableArrayAdapter(spinnerContent.toArray(new MultilingualNamable[0]));
        cityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sp_cities.setAdapter(cityAdapter);

        if (selectedCity != null) {
            sp_cities.setSelection(selectedState);
        }

        sp_states.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                if (position != 0) {
                    SearchCountry country =
                            (SearchCountry)sp_states.getItemAtPosition(position);
                    SearchTabPlaces.this.populateCitiesSpinnerFromCountry(country);
                } else {
                    sp_cities.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows the cities spinner with a header followed by the given state's cities, sorted by their
     * curLangCode name.
     */
    public void populateCitiesSpinner(SearchState containingState) {
        List<MultilingualNamable> spinnerContent = new ArrayList<>();
        MultilingualNamable allCitiesText = new UnsortableMultilinngualNamable();

        allCitiesText.addName(curLangCode, spinCities);
        spinnerContent.add(allCitiesText);

        for (MultilingualNamable city: containingState.byLangSorted(curLangCode)) {
            spinnerContent.add(city);
        }

        sp_cities.setVisibility(View.VISIBLE);

        ArrayAdapter<MultilingualNamable> cityAdapter = createMultilingualNamableArrayAdapter(spinnerContent.toArray(new MultilingualNamable[0]));
        cityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sp_cities.setAdapter(cityAdapter);

        if (selectedCity != null) {
            sp_cities.setSelection(selectedState);
        }

        // Replaces the listener set in populateStatesSpinner: from now on, picking a state
        // rebuilds this list, and picking the header hides the cities spinner. The closed view of
        // the states spinner is also restyled gray and bold, at size 18 on high-density screens.
        sp_states.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                if (position != 0) {
                    SearchState state =
                            (SearchState)sp_states.getItemAtPosition(position);
                    SearchTabPlaces.this.populateCitiesSpinner(state);
                } else {
                    sp_cities.setVisibility(View.GONE);
                }

                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.gray));
                ((TextView) parent.getChildAt(0)).setTypeface(null, Typeface.BOLD);
                if(Utils.isHighDensity(requireActivity())) {
                    ((TextView) parent.getChildAt(0)).setTextSize(18);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Runs a search for the deepest level the user picked. A city is used if the cities spinner is
     * shown with a real city, then a state, then a country. If only the "All" entries are picked,
     * or no country has come yet, it shows a dialog and sends no request. The language code is
     * read from isoLanguages by spinner position, and is "all" until the languages have come.
     */
    public void searchByPlace(View view) {

        // Make the circular progress bar visible during loading the results. A timer left by an
        // earlier press is stopped first, so its task cannot show the progress after these results.
        if (searchDelayTimer != null) searchDelayTimer.cancel();
        searchDelayTimer = new Timer("searchDelay");
        searchDelayTimerTask = new TimerTask() {
            public void run() {
                handler.post(SearchTabPlaces.this::showSearchPlaceButtonProgress);
            }
        };
        // The task runs only if no result has arrived within one second, so fast results leave the
        // button as it is.
        searchDelayTimer.schedule(searchDelayTimerTask, 1000);

        // "all", as the spinner's first entry, while the languages have not come.
        String language = isoLanguages != null ? isoLanguages[spinnerLanguages.getSelectedItemPosition()] : "all";

        // Define all of our variables
        Uri selectedPlaceUri = null;
        String selectedPlace = null;
        String apiURL = Utils.getApiUrl(requireActivity());

        // Search based on the selected city
        if (sp_cities.isShown()
                && !(sp_cities.getSelectedItem() instanceof UnsortableMultilinngualNamable)) {

            // isShown also requires every ancestor to be visible. A non-header item here is a
            // SearchCity; for example, place code P with language fr gives apiURL followed by
            // getToursByCity/P/fr/newApi/?callback=no.
            selectedPlace = ((SearchCity)sp_cities.getSelectedItem()).getPlaceCode();
            selectedPlaceUri = Uri.parse(apiURL + "getToursByCity/" + selectedPlace +
                    "/" + language + "/newApi/?callback=no");
        } else if (sp_states.isShown() && !sp_cities.isShown()
                && !(sp_cities.getSelectedItem() instanceof UnsortableMultilinngualNamable)
                && !(sp_states.getSelectedItem() instanceof UnsortableMultilinngualNamable)) {

            selectedPlace = ((SearchCity)sp_cities.getSelectedItem()).getPlaceCode();

            selectedPlaceUri = Uri.parse( apiURL + "getToursByCity/" + selectedPlace + "/" + language +
                    "/newApi/?callback=no");

            // The result of this parse is not used
            Uri.parse( apiURL + "public/webservice/getCircuit75KMForCitySearch/" + selectedPlace +
                    "/" + language + "?callback=no");

            } else if (sp_states.isShown()
                && !(sp_states.getSelectedItem() instanceof UnsortableMultilinngualNamable)) {

            // Reached when a real state is chosen and the city branches did not match; for
            // example, a shown cities spinner left on its header falls back to the state's ISO
            // code.
            selectedPlace = ((SearchState) sp_states.getSelectedItem()).getIsoCode();

            selectedPlaceUri = Uri.parse(apiURL + "getToursByState/" + selectedPlace +
                    "/" + language + "/newApi/?callback=no");

        } else if (spinnerCountries.getSelectedItem() instanceof SearchCountry) {

            // The country header is not a SearchCountry, so this branch needs a real country. It
            // also catches a country whose direct-city spinner shows its header.
            selectedPlace = ((SearchCountry) spinnerCountries.getSelectedItem()).getIsoCode();

            selectedPlaceUri = Uri.parse( apiURL + "getToursByCountry/" + selectedPlace +
                    "/" + language + "/newApi/?callback=no");
        } else {
            // Cancel the search delay timer
            searchDelayTimer.cancel();
            // selectedPlaceUri stays null on this path, so the block below starts no loader.
            showNothingSelectedDialog();
        }

        if (selectedPlaceUri != null) {
            // Put in args then call loader
            Bundle args = new Bundle();
            args.putParcelable("com.minenix.balado.ARGS_URI", selectedPlaceUri);

            AnalyticsUtils.trackEvent("ui_action", "button_press", "Search place - " + selectedPlace);
            // restartLoader drops any earlier places request, so only the newest search reaches
            // onLoadFinished.
            getLoaderManager().restartLoader(LOADER_RESULTS_BY_PLACES, args, this);
        }
    }

    /**
     * Nothing to release: each response is parsed into fields, spinners or an intent as it
     * arrives.
     */
    @Override
    public void onLoaderReset(Loader<RESTLoader.RESTResponse> loader) {
    }

    /**
     * Holds the fragment only through a WeakReference, so a queued message does not keep it alive;
     * messages run on the looper of the thread that created the handler.
     */
    static class ShowDialogHandler extends Handler {
        WeakReference<SearchTabPlaces> mFrag;

        ShowDialogHandler(SearchTabPlaces aFragment) {
            mFrag = new WeakReference<>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {

            SearchTabPlaces theFrag = mFrag.get();

            if (msg.what == MSG_SHOW_DIALOG) {
                theFrag.showNoResultsDialog();
            }
        }
    }

    /**
     * Styles only the closed spinner view: gray, bold, and size 18 on high-density screens.
     * Dropdown rows use the layout set by setDropDownViewResource, and a null item throws from
     * requireNonNull.
     */
    private ArrayAdapter<String> createStringArrayAdapter(String[] menuItems) {
        return new ArrayAdapter<String>(
                requireActivity(),
                android.R.layout.simple_spinner_item,
                menuItems) {
            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent){

                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray));
                ((TextView) v).setTypeface(null, Typeface.BOLD);
                ((TextView) v).setText(Objects.requireNonNull(getItem(position)));
                if(Utils.isHighDensity(requireActivity())) {
                    ((TextView) v).setTextSize(18);
                }
                return v;
            }
        };
    }

    /**
     * Same styling as the string adapter, but the text is each item's name under curLangCode.
     * Every item must hold a name under that code, since both getName and toString throw
     * otherwise.
     */
    private ArrayAdapter<MultilingualNamable> createMultilingualNamableArrayAdapter(MultilingualNamable[] menuItems) {
        return new ArrayAdapter<MultilingualNamable>(
                requireActivity(),
                android.R.layout.simple_spinner_item,
                menuItems) {
            @Override
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent){

                View v = super.getView(position, convertView, parent);
                ((TextView) v).setTextColor(ContextCompat.getColor(requireActivity(), R.color.gray));
                ((TextView) v).setTypeface(null, Typeface.BOLD);
                ((TextView) v).setText(Objects.requireNonNull(getItem(position)).getName(curLangCode));
                if(Utils.isHighDensity(requireActivity())) {
                    ((TextView) v).setTextSize(18);
                }
                return v;
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout while the progress bar
     * shows.
     */
    private void showSearchPlaceButtonProgress() {
        searchPlaceProgressBar.setVisibility(View.VISIBLE);
        btnSearchPlace.setVisibility(View.INVISIBLE);
    }

    private void hideSearchPlaceButtonProgress() {
        btnSearchPlace.setVisibility(View.VISIBLE);
        searchPlaceProgressBar.setVisibility(View.GONE);
    }

    private void showSearchProximityButtonProgress() {
        searchProximityProgressBar.setVisibility(View.VISIBLE);
        btnSearchProximity.setVisibility(View.INVISIBLE);
    }

    private void hideSearchProximityButtonProgress() {
        btnSearchProximity.setVisibility(View.VISIBLE);
        searchProximityProgressBar.setVisibility(View.GONE);
    }

    /**
     * The fragment must still be attached when the handler message runs, because requireActivity
     * throws otherwise.
     */
    private void showNoResultsDialog() {
        FragmentManager manager = requireActivity().getSupportFragmentManager();
        DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        dialog.setCancelable(true);
        dialog.setDialogTitle(getResources().getString(R.string.hdr_search_no_results));
        dialog.setDialogMessage(getResources().getString(R.string.dia_search_no_results));
        dialog.setDismissButtonLabel("Ok");
        dialog.setIsClosingActivity(false);
        dialog.show(manager, "showNoResultsDialog");
    }

    /**
     * Same one-button cancelable dialog as the no-results one, with the nothing-selected title and
     * message.
     */
    private void showNothingSelectedDialog() {
        FragmentManager manager = requireActivity().getSupportFragmentManager();
        DialogFragmentAlertOneButton dialog = new DialogFragmentAlertOneButton();
        dialog.setCancelable(true);
        dialog.setDialogTitle(getString(R.string.hdr_nothing_selected));
        dialog.setDialogMessage(getString(R.string.dia_nothing_selected));
        dialog.setDismissButtonLabel("Ok");
        dialog.setIsClosingActivity(false);
        dialog.show(manager,"showNothingEnteredDialog");
    }

    /**
     * Countries keyed by ISO code. HashMap order is arbitrary, so byLangSorted builds a sorted
     * copy on every call.
     */
    private class SearchableCountries {
        private final Map<String, SearchCountry> countries;
        public SearchableCountries() {
            countries = new HashMap<>();
        }

        public SearchCountry add(String isoCode) {
            SearchCountry country = new SearchCountry(isoCode);
            countries.put(isoCode, country);
            return country;
        }

        public Iterable<SearchCountry> byLangSorted(String langCode) {
            Comparator<MultilingualNamable> comparator = new MultilingualNameableComparator(langCode);
            SearchCountry[] sortedCountries = countries.values().toArray(new SearchCountry[0]);
            Arrays.sort(sortedCountries, comparator);
            // The Iterable wraps the already sorted array, and each iteration starts again from
            // its front.
            return () -> Arrays.asList(sortedCountries).listIterator();
        }

    }



    /**
     * Base of every spinner entry: names keyed by language code, where addName replaces an earlier
     * name for the same code. getName and toString throw NullPointerException when no name is
     * stored for the asked code, and toString always asks for the fragment's curLangCode.
     */
    private abstract class MultilingualNamable {
        private final Map<String, String> nameByLang;

        public MultilingualNamable() {
            nameByLang = new HashMap<>();
        }

        public String getName(String langCode) {
            return Objects.requireNonNull(nameByLang.get(langCode));
        }

        public void addName(String langCode, String name) {
            nameByLang.put(langCode, name);
        }

        @Override
        public String toString() {
            return Objects.requireNonNull(nameByLang.get(curLangCode));
        }

    }

    /**
     * Country node holding states by ISO code and direct cities by place code; adding with an
     * existing key replaces the earlier entry.
     */
    private class SearchCountry extends MultilingualNamable {
        private final String isoCode;
        private final Map<String, SearchState> statesByIsoCode;
        private final Map<String, SearchCity> citiesByPlaceCode;

        public SearchCountry(String isoCode) {
            this.isoCode = isoCode;
            this.statesByIsoCode = new HashMap<>();
            this.citiesByPlaceCode = new HashMap<>();
        }

        public String getIsoCode() {
            return isoCode;
        }

        public SearchState addState(String stateIsoCode) {
            SearchState state = new SearchState(stateIsoCode);
            statesByIsoCode.put(stateIsoCode, state);
            return state;
        }

        public SearchCity addCity(String placeCode) {
            SearchCity city = new SearchCity(placeCode);
            this.citiesByPlaceCode.put(placeCode, city);
            return city;
        }

        public int countStates() {
            return this.statesByIsoCode.size();
        }

        /**
         * Sorted copies built the same way as SearchableCountries.byLangSorted; the maps
         * themselves stay unordered.
         */
        public Iterable<SearchState> statesbyLangSorted(String langCode) {
            Comparator<MultilingualNamable> comparator = new MultilingualNameableComparator(langCode);
            SearchState[] sortedStates = this.statesByIsoCode.values().toArray(new SearchState[0]);
            Arrays.sort(sortedStates, comparator);
            return () -> Arrays.asList(sortedStates).listIterator();
        }

        public Iterable<SearchCity> citiesByLangSorted(String langCode) {
            Comparator<MultilingualNamable> comparator = new MultilingualNameableComparator(langCode);
            SearchCity[] sortedCities = this.citiesByPlaceCode.values().toArray(new SearchCity[0]);
            Arrays.sort(sortedCities, comparator);
            return () -> Arrays.asList(sortedCities).listIterator();
        }

    }


    /**
     * One level below a country: its byLangSorted returns this state's cities, not states.
     */
    private class SearchState extends MultilingualNamable {
        private final String isoCode;
        private final Map<String, SearchCity> citiesByPlaceCode;

        public SearchState(String isoCode) {
            this.isoCode = isoCode;
            citiesByPlaceCode = new HashMap<>();
        }

        public String getIsoCode() {
            return isoCode;
        }

        public SearchCity addCity(String placeCode) {
            SearchCity city = new SearchCity(placeCode);
            citiesByPlaceCode.put(placeCode, city);
            return city;
        }

        public Iterable<SearchCity> byLangSorted(String langCode) {
            Comparator<MultilingualNamable> comparator =
                    new MultilingualNameableComparator(langCode);
            SearchCity[] sortedCities = citiesByPlaceCode.values().toArray(new SearchCity[0]);
            Arrays.sort(sortedCities, comparator);
            return () -> Arrays.asList(sortedCities).listIterator();
        }
    }

    /**
     * Leaf entry; its place code is the value getToursByCity takes.
     */
    private class SearchCity extends MultilingualNamable {
        private final String placeCode;

        public SearchCity(String placeCode) {
            this.placeCode = placeCode;
        }

        public String getPlaceCode() {
            return placeCode;
        }
    }

    /**
     * Compares names stored under lang with the fragment's curLangCollator, which must already be
     * set by onActivityCreated. Example: under a French collator 'Équateur' sorts before
     * 'Espagne', while plain String comparison would put it after every name starting with A to Z.
     */
    private class MultilingualNameableComparator implements Comparator<MultilingualNamable> {
        private final String lang;

        public MultilingualNameableComparator(String langCode) {
            this.lang = langCode;
        }

        @Override
        public int compare(MultilingualNamable a, MultilingualNamable b) {
            if (a instanceof UnsortableMultilinngualNamable) return -1;
            if (b instanceof UnsortableMultilinngualNamable) return 1;
            return curLangCollator.compare(a.getName(lang), b.getName(lang));
        }
    }

    /**
     * Marker type for the 'all' header entries; searchByPlace and the comparator detect it by
     * type, and it holds a name only under curLangCode.
     */
    private class UnsortableMultilinngualNamable extends MultilingualNamable {
        private UnsortableMultilinngualNamable() {
        }
    }
}
