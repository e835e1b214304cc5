/*
 * Shows a list of tours that either comes in with the launching Intent or is fetched from a REST
 * endpoint, by the device's location or as the sub-circuits of one circuit. onCreate reads Intent
 * extras to pick the mode. The proximity mode waits for onLocationChanged, which builds a URL and
 * restarts a loader. onLoadFinished parses the JSON body into Tour objects and passes them to
 * showResultList, which fills either a single list fragment or a tabbed pager. displayedTours is
 * kept across recreation through Bridge, and empty results or location failures post messages to a
 * handler that shows dialogs.
 */
package com.minenix.balado.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.astuetz.PagerSlidingTabStrip;
import com.minenix.balado.R;
import com.minenix.balado.fragments.CatalogTabDistance;
import com.minenix.balado.fragments.CatalogTabEverything;
import com.minenix.balado.fragments.CatalogTabNoOp;
import com.minenix.balado.fragments.CatalogTabRated;
import com.minenix.balado.fragments.DialogFragmentAlertOneButton;
import com.minenix.balado.fragments.DialogFragmentLocationNotFound;
import com.minenix.balado.fragments.SearchTabPlaces;
import com.minenix.balado.loaders.RESTLoader;
import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.Utils;
import com.livefront.bridge.Bridge;
import com.yayandroid.locationmanager.configuration.DefaultProviderConfiguration;
import com.yayandroid.locationmanager.configuration.GooglePlayServicesConfiguration;
import com.yayandroid.locationmanager.configuration.LocationConfiguration;

import icepick.State;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends BaseLocationActivity
		implements LoaderManager.LoaderCallbacks<RESTLoader.RESTResponse> {

	private static final String TAG = SearchTabPlaces.class.getName();
	/**
	 * Loader ids; onLoadFinished uses them to choose which JSON parser handles the response.
	 */
	private static final int LOADER_RESULTS_BY_PROXIMITY = 4;
	private static final int LOADER_RESULTS_SUBCIRCUITS = 5;
	/**
	 * Message codes that ShowDialogHandler switches on; they only need to differ from each other.
	 */
	private static final int MSG_SHOW_DIALOG = 153;
	private static final int MSG_SHOW_NOT_FOUND_DIALOG = 256;
	private String currentLangCode;
	private Location currentLocation;
	@BindView(R.id.layout_single_container)
	LinearLayout singleContainerLayout;
	@BindView(R.id.layout_pager_container)
	LinearLayout pagerContainerLayout;
	@BindView(R.id.layout_loading_container)
	LinearLayout loadingContainerLayout;
	@BindView(R.id.txtLoadingLocalization)
	TextView txtLoadingLocalization;
	@BindView(R.id.txtTitle)
	TextView tabBarTitleView;
	@BindView(R.id.tabs)
	PagerSlidingTabStrip tabs;
	@BindView(R.id.pager)
	ViewPager pager;
	@BindString(R.string.list_distance)
	String distanceString;
	@BindString(R.string.list_recents)
	String recentsString;
	@BindString(R.string.list_rated)
	String ratedString;
	/**
	 * The list currently shown. showResultList updates it, and onCreate restores it after
	 * recreation, so fetched results survive a rotation.
	 */
	@State
	protected ArrayList<Tour> displayedTours = null;
	/**
	 * useTitle picks the single titled list over the pager, and showsDistanceTab makes the pager
	 * three tabs instead of two.
	 */
	private boolean useTitle, showsDistanceTab;
	private CatalogTabNoOp catalogNoOpList;

	/**
	 * Asks for a one-shot fix (keepTracking false), prompts the user about Google Play Services
	 * when needed, and also allows the default location providers.
	 */
	@Override
	public LocationConfiguration getLocationConfiguration() {
		return new LocationConfiguration.Builder()
				.keepTracking(false)
				.useGooglePlayServices(new GooglePlayServicesConfiguration.Builder()
						.askForGooglePlayServices(true)
						.build()
				)
				.useDefaultProviders(new DefaultProviderConfiguration.Builder()
						.build())
				.build();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLocale();
		setContentView(R.layout.activity_search_results);
		ButterKnife.bind(this);

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		currentLangCode = LanguageUtils.getCurrentLangCode(this);

		// Without a network only the error dialog is shown; none of the extras below are read and
		// no layout visibility is changed.
		if (!Utils.isNetworkAvailable(connectivityManager)) {
			showConnexionErrorDialog();
		} else {
			// Restored state takes precedence over the Intent's list, so results fetched before a
			// rotation are kept rather than replaced by the original extra.
			if (savedInstanceState != null) {
				Bridge.restoreInstanceState(this, savedInstanceState);
			} else {
				displayedTours = this.getIntent().getParcelableArrayListExtra("tours_list");
			}

			// This fragment is fixed in the layout and is only fed data when useTitle is true.
			catalogNoOpList = (CatalogTabNoOp) getSupportFragmentManager()
					.findFragmentById(R.id.catalog_no_op_fragment);

			Intent intent = this.getIntent();
			useTitle = intent.getBooleanExtra("useTitle", false);
			showsDistanceTab = intent.getBooleanExtra("distance", false);
			boolean searchByProx = intent.getBooleanExtra("searchByProximity", false);
			boolean searchSubTours = intent.getBooleanExtra("searchSubTours", false);

			if (useTitle) {
				singleContainerLayout.setVisibility(View.VISIBLE);
				pagerContainerLayout.setVisibility(View.GONE);
			} else {
				singleContainerLayout.setVisibility(View.GONE);
				pagerContainerLayout.setVisibility(View.VISIBLE);
			}

			// The modes are checked in priority order: proximity, then sub-tours, then the list
			// passed in. For example, with both searchByProximity and searchSubTours true, only
			// the location request runs. These flags come from the Intent, so the fetch runs again
			// after recreation too.
			if (searchByProx) {
				this.txtLoadingLocalization.setVisibility(View.VISIBLE);
				this.loadingContainerLayout.setVisibility(View.VISIBLE);
				pagerContainerLayout.setVisibility(View.GONE);
				this.getLocation();
			} else if (searchSubTours) {
				this.txtLoadingLocalization.setVisibility(View.GONE);
				this.loadingContainerLayout.setVisibility(View.VISIBLE);
				pagerContainerLayout.setVisibility(View.GONE);
				// A missing id_circuit extra puts -1 into the request URL.
				this.searchSubTours(intent.getIntExtra("id_circuit", -1));
			} else {
				this.showResultList(displayedTours);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Bridge.clear(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bridge.saveInstanceState(this, outState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				this.finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * restartLoader discards any earlier loader with this id, so each call starts a fresh request;
	 * the response arrives in onLoadFinished.
	 */
	private void searchSubTours(int circuitId) {
		String urlString = Utils.getApiUrl(this) + "getCircuitSubcircuits/" + circuitId + "/?callback=no";
		Uri url = Uri.parse(urlString);
		Bundle args = new Bundle();

		args.putParcelable("com.minenix.balado.ARGS_URI", url);

		getSupportLoaderManager().restartLoader(LOADER_RESULTS_SUBCIRCUITS, args, this);
	}

	/**
	 * Needs currentLocation to be set; onLocationChanged assigns it just before calling this.
	 */
	private void searchByProximity() {
		final String urlString = Utils.getApiUrl(this) + "searchByProximity/" + currentLocation.getLatitude() + "/" +
				currentLocation.getLongitude() + "/all/newApi/?callback=no";
		AnalyticsUtils.trackEvent("ui_action", "button_press",
				"Search proximity - " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude());

		Uri url = Uri.parse(urlString);
		Bundle args = new Bundle();

		args.putParcelable("com.minenix.balado.ARGS_URI", url);

		getSupportLoaderManager().restartLoader(LOADER_RESULTS_BY_PROXIMITY, args, this);
	}

	/**
	 * Expects an object whose "results" member is an array. If any entry fails to parse, the error
	 * is logged and the tours added before it are still returned. Unlike the proximity parser, an
	 * empty array shows no dialog.
	 */
	private ArrayList<Tour> getSubcircuitsFromJson(String jsonStr) {

		JSONObject jsonObj;
		JSONArray jsonTours;

		ArrayList<Tour> toursList = new ArrayList<>();

		try {
			jsonObj = new JSONObject(jsonStr);
			jsonTours = jsonObj.getJSONArray("results");

			String[] ratings = new String[jsonTours.length()];
			String[] imagePaths = new String[jsonTours.length()];
			for (int i = 0; i < jsonTours.length(); i++) {

				JSONObject tour = jsonTours.getJSONObject(i);

				// The rating is the average score. For example, a score of "14" over a counter of
				// "4" gives 3.5. A counter of "0" gives "0" and avoids a 0/0 NaN.
				if (!tour.getString("rating_total_counter").equals("0")) {

					ratings[i] = String.valueOf(Float.parseFloat(tour.getString("rating_total_score"))
							/ Float.parseFloat(tour.getString("rating_total_counter")));
				} else {
					ratings[i] = "0";
				}

				// The default image is swapped for a density-specific default thumbnail. Any other
				// path has every "resized" replaced by "thumbHD" or "thumb". For example,
				// "images/resized/a.jpg" on a high-density screen becomes the environment URL plus
				// "images/thumbHD/a.jpg".
				imagePaths[i] = tour.getString("circuit_imagepath");
				if (Utils.isHighDensity(this)) {
					if (imagePaths[i].equals("images/default_image.png")) {
						imagePaths[i] = Utils.getEnvironmentUrl(this) + "images/default_thumbHD.jpg";
					} else {
						imagePaths[i] = Utils.getEnvironmentUrl(this) + imagePaths[i].replace("resized", "thumbHD");
					}
				} else {
					if (imagePaths[i].equals("images/default_image.png")) {
						imagePaths[i] = Utils.getEnvironmentUrl(this) + "images/default_thumb.png";
					} else {
						imagePaths[i] = Utils.getEnvironmentUrl(this) + imagePaths[i].replace("resized", "thumb");
					}
				}

				// localize city name
				String city = tour.getString("city_name_" + currentLangCode);
				// org.json returns the text "null" for a JSON null, so a missing translation falls
				// back to the English city name.
				if (city.equals("null")) {
					city = tour.getString("city_name_" + "en");
				}

				// Sub-circuit results carry no distance, so that argument is null here, unlike in
				// the proximity parser.
				toursList.add(
						new Tour(
								Integer.parseInt(tour.getString("circuit_id")),
								tour.getString("title"),
								Integer.parseInt(tour.getString("org_id")),
								tour.getString("org_name"),
								tour.getString("moderation_date"),
								tour.getString("price"),
								null,
								null,
								imagePaths[i],
								city,
								tour.getString("type_transport"),
								tour.getString("language"),
								Float.parseFloat(ratings[i]),
								Integer.parseInt(tour.getString("is_featured")),
								Integer.parseInt(tour.getString("is_circuit_head")),
								Integer.parseInt(tour.getString("poi_count"))
						)
				);
			}

		} catch (JSONException e) {
			Utils.error(TAG, "Failed to parse JSON", e);
		}
		return toursList;
	}

	/**
	 * Parses the proximity response. It wraps the text in brackets and takes element 0, so the
	 * body is read as one object. "results" is read with getString and parsed again, which accepts
	 * either an embedded array or a string holding JSON. An empty array posts the no-results
	 * dialog, and a parse failure at this stage returns an empty list.
	 */
	private ArrayList<Tour> getResultsFromJson(int loaderType, String jsonStr) {
		JSONArray tourLists;
		JSONObject jsonObj;
		JSONArray jsonTours;

		ArrayList<Tour> toursList = new ArrayList<>();

		try {
			final String jsonStrFixed = "[" + jsonStr + "]"; // makes the composition valid
			tourLists = new JSONArray(jsonStrFixed);
			jsonObj = tourLists.getJSONObject(0);

			jsonTours = new JSONArray(jsonObj.getString("results"));

			if (jsonTours.length() == 0) {
				// Posting to the handler shows the dialog on a later pass of the main message
				// loop, after this loader callback has returned.
				new ShowDialogHandler(this).sendEmptyMessage(MSG_SHOW_DIALOG);
				return toursList;
			}
		} catch (JSONException e) {
			Utils.error(TAG, "Failed to parse JSON", e);
			return toursList;
		}

		try {
			// Starts from a new list; if a later entry fails to parse, the entries already added
			// are kept and returned.
			toursList = new ArrayList<>();

			String[] ratings = new String[jsonTours.length()];
			String[] distances = new String[jsonTours.length()];
			String[] imagePaths = new String[jsonTours.length()];

			for (int i = 0; i < jsonTours.length(); i++) {
				JSONObject tour = jsonTours.getJSONObject(i);

				if (!tour.getString("rating_total_counter").equals("0")) {

					ratings[i] = String.valueOf(Float.parseFloat(tour.getString("rating_total_score"))
							/ Float.parseFloat(tour.getString("rating_total_counter")));
				} else {
					ratings[i] = "0";
				}

				// isNull is true both for an explicit JSON null and for a missing key, and either
				// gives a null distance.
				if (tour.isNull("distance")) {
					distances[i] = null;
				} else {
					distances[i] = tour.getString("distance");
				}

				imagePaths[i] = tour.getString("circuit_imagepath");
				if (Utils.isHighDensity(this)) {
					if (imagePaths[i].equals("images/default_image.png")) {
						imagePaths[i] = Utils.getEnvironmentUrl(this) + "images/default_thumbHD.jpg";
					} else {
						imagePaths[i] = Utils.getEnvironmentUrl(this) + imagePaths[i].replace("resized", "thumbHD");
					}
				} else {
					if (imagePaths[i].equals("images/default_image.png")) {
						imagePaths[i] = Utils.getEnvironmentUrl(this) + "images/default_thumb.png";
					} else {
						imagePaths[i] = Utils.getEnvironmentUrl(this) + imagePaths[i].replace("resized", "thumb");
					}
				}

				// localize city name
				String city = tour.getString("city_name_" + LanguageUtils.getCurrentLangCode(this));
				if (city.equals("null")) {
					city = tour.getString("city_name_" + "en");
				}

				toursList.add(
						new Tour(
								Integer.parseInt(tour.getString("circuit_id")),
								tour.getString("title"),
								Integer.parseInt(tour.getString("org_id")),
								tour.getString("org_name"),
								tour.getString("moderation_date"),
								tour.getString("price"),
								null,
								distances[i],
								imagePaths[i],
								city,
								tour.getString("type_transport"),
								tour.getString("language"),
								Float.parseFloat(ratings[i]),
								Integer.parseInt(tour.getString("is_featured")),
								Integer.parseInt(tour.getString("is_circuit_head")),
								Integer.parseInt(tour.getString("poi_count"))
						)
				);

			}
		} catch (JSONException e) {
			Utils.error(TAG, e);
		}

		return toursList;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.currentLocation = location;
		searchByProximity();
	}

	/**
	 * A loader is built only when args carry the URI key; otherwise null is returned.
	 */
	@Override
	public Loader<RESTLoader.RESTResponse> onCreateLoader(int id, Bundle args) {
		Uri uri;
		if (args != null && args.containsKey("com.minenix.balado.ARGS_URI")) {
			uri = args.getParcelable("com.minenix.balado.ARGS_URI");
			return new RESTLoader(this, uri);
		}
		return null;
	}

	/**
	 * The body is parsed only for HTTP 200 with a non-empty body. Any other response is only
	 * logged, so the loading layout stays visible. A loader id other than the two known ones
	 * passes a null list on to showResultList.
	 */
	@Override
	public void onLoadFinished(Loader<RESTLoader.RESTResponse> loader, RESTLoader.RESTResponse data) {

		int code = data.getCode();
		String jsonData = data.getData();
		ArrayList<Tour> tours;

		if (code == 200 && !jsonData.equals("")) {

			int loaderId = loader.getId();

			if (loaderId == LOADER_RESULTS_BY_PROXIMITY) {

				tours = getResultsFromJson(loader.getId(), jsonData);

			} else if (loaderId == LOADER_RESULTS_SUBCIRCUITS) {

				tours = getSubcircuitsFromJson(jsonData);

			} else {
				tours = null;
			}

			this.showResultList(tours);
		} else {
			Log.e(TAG, "Failed to load data. Check your internet settings.");
		}
	}

	@Override
	public void onLoaderReset(Loader<RESTLoader.RESTResponse> loader) {
	}

	/**
	 * Hides the loading view first. In titled mode it sets the Intent's "title", rendered as HTML,
	 * and passes the list to the single fragment. Otherwise it builds a new adapter each time it
	 * is called and does not pass the list to the tabs. Either way the list is stored for state
	 * saving.
	 */
	private void showResultList(ArrayList<Tour> result) {
		this.loadingContainerLayout.setVisibility(View.GONE);

		if (useTitle) { // only result list
			String title = this.getIntent().getStringExtra("title");

			this.tabBarTitleView.setText(Html.fromHtml(title));

			catalogNoOpList.setData(result);
		} else {
			PagerAdapter pagerAdapter = new PagerAdapter(this.getSupportFragmentManager());
			pager.setAdapter(pagerAdapter);
			// Keeps every page alive: with three tabs, page 1 plus two neighbours covers all of
			// them, and with two tabs one neighbour is enough.
			pager.setOffscreenPageLimit(showsDistanceTab ? 2 : 1);
			tabs.setViewPager(pager);
			pager.setPageMargin(10);
			pager.setPageMarginDrawable(R.color.gray_light);
		}

		this.displayedTours = result;
	}

	/**
	 * Shows the location dialog and an empty list, so the loading view is hidden instead of
	 * waiting for a fix that won't come.
	 */
	@Override
	public void onLocationFailed(int type) {
		new ShowDialogHandler(this).sendEmptyMessage(MSG_SHOW_NOT_FOUND_DIALOG);
		this.showResultList(new ArrayList<Tour>());
	}

	/**
	 * Holds the activity through a WeakReference so that a queued message does not keep it in
	 * memory.
	 */
	private static class ShowDialogHandler extends Handler {
		WeakReference<SearchResultsActivity> activityRef;

		ShowDialogHandler(SearchResultsActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			SearchResultsActivity activity = activityRef.get();
			switch (msg.what) {
				case MSG_SHOW_DIALOG:
					activity.showNoResultsDialog();
					break;
				case MSG_SHOW_NOT_FOUND_DIALOG:
					activity.showLocationNotFoundDialog();
					break;
			}
		}
	}

	private void showNoResultsDialog() {
		FragmentManager fm = this.getSupportFragmentManager();
		DialogFragmentAlertOneButton alertDialog = new DialogFragmentAlertOneButton();
		alertDialog.setCancelable(true);
		alertDialog.setDialogTitle(this.getResources().getString(R.string.hdr_search_no_results));
		alertDialog.setDialogMessage(this.getResources().getString(R.string.dia_search_no_results));
		alertDialog.setDismissButtonLabel("Ok");
		// The dialog only closes itself and leaves this activity open.
		alertDialog.setIsClosingActivity(false);
		alertDialog.show(fm, "showNoResultsDialog");
	}

	private void showLocationNotFoundDialog() {
		FragmentManager fm = this.getSupportFragmentManager();
		DialogFragmentLocationNotFound alertDialog = new DialogFragmentLocationNotFound();
		alertDialog.setCancelable(true);
		alertDialog.setDialogTitle(this.getString(R.string.hdr_search_no_results));
		alertDialog.setDialogMessage(this.getString(R.string.dia_search_location_not_found));
		alertDialog.setPositiveButtonLabel(this.getString(R.string.btn_gps_settings));
		alertDialog.setNegativeButtonLabel(this.getString(R.string.dia_cancel));
		alertDialog.show(fm, "showLocationNotFoundDialog");
	}

	/**
	 * Tab order is Distance, Recents, Rated when showsDistanceTab is true, and Recents, Rated
	 * otherwise. getPageTitle and getItem must keep the same position mapping.
	 */
	public class PagerAdapter extends FragmentPagerAdapter {
		/**
		 * Fragments currently attached, keyed by page position; instantiateItem adds them and
		 * destroyItem removes them.
		 */
		private final SparseArray<Fragment> registeredFragments = new SparseArray<>();

		PagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return showsDistanceTab ? 3 : 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Generate title based on item position
			switch (position) {
				case 1:
					return showsDistanceTab ? recentsString : ratedString;
				case 2:
					// Position 2 only exists with three tabs, since getCount returns 2 otherwise.
					return showsDistanceTab ? ratedString : "";
				default:
					return showsDistanceTab ? distanceString : recentsString;
			}
		}

		@Override
		public Fragment getItem(int position) {

			Fragment f;

			switch (position) {
				case 1:
					f = showsDistanceTab ? CatalogTabEverything.newInstance() : CatalogTabRated.newInstance();
					break;
				case 2:
					f = showsDistanceTab ? CatalogTabRated.newInstance() : null;
					break;
				default:
					f = showsDistanceTab ? CatalogTabDistance.newInstance() : CatalogTabEverything.newInstance();
					break;
			}
			return f;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass may hand back a fragment the FragmentManager already holds instead of
			// calling getItem, so the fragment is registered here to catch both cases.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);

			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}
	}
}
