/*
 * Shows the tour catalog as three tabs (featured, everything, rated) in a ViewPager. With no
 * network it shows the offline dialog and stops setting up. Otherwise it restores any saved tours
 * and their language through Icepick, and starts CatalogLoader when there are no tours or the
 * language has changed. Tours reach the tabs only through setTourData. onPostCreate calls it for
 * restored data in the current language. onLoadFinished calls it for loaded data, and waits for
 * the pager's first layout if the tab fragments do not exist yet. The wasTourDataSet flag makes
 * sure the tabs are filled at most once per instance.
 */
package com.minenix.balado.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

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
import com.minenix.balado.fragments.CatalogTabEverything;
import com.minenix.balado.fragments.CatalogTabFeatured;
import com.minenix.balado.fragments.CatalogTabRated;
import com.minenix.balado.loaders.CatalogLoader;
import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.Utils;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;

public class CatalogActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<ArrayList<Tour>> {

    // Private class members
    private static final int FEATURED_TAB = 0;
    /**
     * The tab indexes are also the pager positions and the last part of the fragment tags built by
     * makeFragmentName.
     */
    private static final int EVERYTHING_TAB = 1;
    private static final int APPRECIATED_TAB = 2;

    @State
    protected ArrayList<Tour> tourData;
    /**
     * This is the language the tours were loaded in. If it differs from the current language,
     * onCreate reloads the tours and onPostCreate ignores the restored list.
     */
    @State
    protected Language tourDataLang;
    @State
    protected ArrayList<Tour> featuredTourData;

    /**
     * This flag is not saved, so each new instance starts false. It stops onPostCreate and
     * onLoadFinished from both filling the tabs.
     */
    private boolean wasTourDataSet = false;

    // Bind views
    @BindView(R.id.tabs) PagerSlidingTabStrip tabs;
    @BindView(R.id.pager) ViewPager pager;
    @BindString(R.string.list_featured) String featuredString;
    @BindString(R.string.list_recents) String recentsString;
    @BindString(R.string.list_rated) String ratedString;

    // LIFECYCLE CALLBACKS
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        // Views and strings are bound here because the pager and tabs are used before BaseActivity
        // binds in onPostCreate.
        ButterKnife.bind(this);

        // Get the connectivity manager service to get info about
        // internet state
        final ConnectivityManager connectivityManager =
            (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = Utils.isNetworkAvailable(connectivityManager);

        // Show the error dialog and return if there is no internet connexion
        if(!isConnected){
            showConnexionErrorDialog();
            // Returning here skips the adapter, the Icepick restore and the loader. tourData stays
            // null, so onPostCreate does nothing.
            return;
        }

        setToolbarTitle("");

        // Set the adapter on the view-pager
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // A limit of 2 keeps all three tab fragments alive from any current page, so setTourData
        // can always find them by tag.
        pager.setOffscreenPageLimit(2);
        tabs.setViewPager(pager);

        // Add a divider between the pages
        pager.setPageMargin(10);
        pager.setPageMarginDrawable(R.color.gray_light);

        // Set the current tab position to the 'Everything' tab
        pager.setCurrentItem(EVERYTHING_TAB);

        // Restore instance from before
        Icepick.restoreInstanceState(this, savedInstanceState);

        // Start loading all the tour information for the catalog UI
        if (tourData == null || tourDataLang != LanguageUtils.getCurrentLang(this)) {
            // A tour list saved in one language and reopened in another gets reloaded here. Loader
            // id 0 is reused across configuration changes, so an existing loader delivers its
            // result again instead of starting over.
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This runs after super so that Icepick adds its keys to the same bundle the framework
        // saves.
        Icepick.saveInstanceState(this, outState);
    }

    // METHODS OVERRIDE
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_catalog, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_search:
                // The search action opens SearchActivity on top of the catalog.
                Intent i = new Intent(this, SearchActivity.class);
                startActivity(i);
                return true;

            case android.R.id.home:
                // The toolbar's up arrow closes the catalog, which plays BaseActivity's closing
                // transition.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // super binds the toolbar and wires the home button before the restored tours are shown.
        super.onPostCreate(savedInstanceState);
        // Restored tours are shown only if they exist, have not been shown yet and match the
        // current language. Passing true makes the Featured tab reuse the saved featured list
        // instead of extracting it again.
        if (tourData != null && !wasTourDataSet &&
                tourDataLang == LanguageUtils.getCurrentLang(this)) {
            setTourData(tourData, true);
        }
    }

    // LOADER CALLBACKS
    @Override
    public Loader<ArrayList<Tour>> onCreateLoader(int i, Bundle bundle) {
        // The loader id and bundle are ignored; every call builds a new CatalogLoader.
        return new CatalogLoader(CatalogActivity.this);
    }

    // Set data for the catalog UI
    public void setTourData(ArrayList<Tour> tourData, boolean isRestored) {

        // Featured Tab (0)
        CatalogTabFeatured tabFeatured = (CatalogTabFeatured) getSupportFragmentManager().
                findFragmentByTag(makeFragmentName(pager.getId(), FEATURED_TAB));
        // All three tab fragments must already be registered under their pager tags. On a fresh
        // load, the Featured tab picks its tours out of the full list, and that result is kept in
        // featuredTourData so it can be saved.
        if (isRestored) {
            tabFeatured.setData(CatalogActivity.this.featuredTourData);
        } else {
            featuredTourData = tabFeatured.extractData(tourData);
            tabFeatured.setData(featuredTourData);
        }

        // 'Everything' Tab (1)
        CatalogTabEverything tabEverything = (CatalogTabEverything) getSupportFragmentManager().
                findFragmentByTag(makeFragmentName(pager.getId(), EVERYTHING_TAB));
        // The Everything and Rated tabs both receive the full list; any ordering or filtering is
        // left to each tab.
        tabEverything.setData(tourData);

        // 'Rated' Tab (2)
        CatalogTabRated tabRated = (CatalogTabRated) getSupportFragmentManager().
                findFragmentByTag(makeFragmentName(pager.getId(), APPRECIATED_TAB));
        tabRated.setData(tourData);

        // Flag that data has been set
        wasTourDataSet = true;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Tour>> loader, ArrayList<Tour> tourData) {
        // The result and the current language are stored even when the result is null, so a later
        // save records this language.
        CatalogActivity.this.tourData = tourData;
        CatalogActivity.this.tourDataLang = LanguageUtils.getCurrentLang(this);
        // A null result, or tabs already filled from restored data, leaves the tabs unchanged.
        if (tourData != null && !wasTourDataSet) {
            // The Featured fragment's presence is used as the sign that the pager has already
            // created its tab fragments.
            if (getSupportFragmentManager().findFragmentByTag(makeFragmentName(pager.getId(), FEATURED_TAB)) != null) {
                setTourData(tourData, false);
            } else {
                // The answer came before the pager's first layout, which creates the tabs.
                pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the tabs are filled on the first
                        // layout pass only.
                        pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setTourData(tourData, false);
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Tour>> loader) {
        // Nothing to do
    }

    private static String makeFragmentName(int viewId, int index) {
        // This matches the tag FragmentPagerAdapter gives its fragments. For example, a pager id
        // of 42 and the Everything tab give "android:switcher:42:1".
        return "android:switcher:" + viewId + ":" + index;
    }

    /**
     * Pager Adapter. Manages tabs
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps each position to the fragment currently instantiated there. It is filled in
         * instantiateItem and cleared in destroyItem.
         */
        private final SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The tab count is fixed at three, matching the three tab constants.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case FEATURED_TAB:
                    return featuredString;
                case EVERYTHING_TAB:
                    return recentsString;
                case APPRECIATED_TAB:
                    return ratedString;
            }

            // Positions outside 0 to 2 fall back to the featured title, as getItem falls back to a
            // featured fragment.
            return featuredString;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case FEATURED_TAB:
                    return CatalogTabFeatured.newInstance();
                case EVERYTHING_TAB:
                    return CatalogTabEverything.newInstance();
                case APPRECIATED_TAB:
                    return CatalogTabRated.newInstance();
            }

            return CatalogTabFeatured.newInstance();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super either returns the fragment already registered under the position's tag or
            // creates one through getItem.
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
