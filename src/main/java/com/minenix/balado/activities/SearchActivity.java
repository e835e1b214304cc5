/*
 * Search screen with three tabs in a ViewPager, where at most one tab fragment is active at a
 * time. The adapter's instantiateItem records each tab fragment in tabs by position. selectTab
 * deactivates the tab being left and activates the new one, both on a page change and once after
 * the first layout. Without a network, the screen shows the connection error and builds no tabs.
 */
package com.minenix.balado.activities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.minenix.balado.R;
import com.minenix.balado.fragments.BaseFragment;
import com.minenix.balado.fragments.SearchTabKeywords;
import com.minenix.balado.fragments.SearchTabMap;
import com.minenix.balado.fragments.SearchTabPlaces;
import com.minenix.balado.utilities.Utils;

/**
 * Search screen: a tab strip over the keywords, places and world map tabs. The tab shown is
 * activated, the one left is deactivated.
 */
public class SearchActivity extends BaseActivity {

    private static final int KEYWORDS_TAB = 0;
    private static final int PLACES_TAB = 1;
    private static final int MAP_TAB = 2;

    /**
     * Filled in instantiateItem, so an entry stays null until the pager has created or restored
     * that page; selectTab skips null entries.
     */
    private final BaseFragment[] tabs = new BaseFragment[3];
    private int currentTab = KEYWORDS_TAB;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The catalogue's layout: a toolbar, a tab strip and a pager.
        setContentView(R.layout.activity_catalog);

        // With no network, the method returns before the pager is built, so the error dialog is
        // the only thing shown.
        if (!Utils.isNetworkAvailable((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))) {
            showConnexionErrorDialog();
            return;
        }
        setToolbarTitle("");

        ViewPager pager = findViewById(R.id.pager);
        PagerSlidingTabStrip tabStrip = findViewById(R.id.tabs);
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
        // Keeps the three tabs alive: the places tab's spinners and the map's page stay loaded.
        pager.setOffscreenPageLimit(2);
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // ViewPager does not report the first page through onPageSelected, and its fragments are
        // attached during layout, so the first activation is posted until after layout.
        pager.post(() -> selectTab(pager.getCurrentItem()));
    }

    private void selectTab(int position) {
        // Reselecting the current tab skips deactivate but still calls activate again.
        if (position != currentTab && tabs[currentTab] != null) {
            tabs[currentTab].deactivate();
        }
        currentTab = position;
        if (tabs[position] != null) {
            tabs[position].activate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class PagerAdapter extends FragmentPagerAdapter {

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PLACES_TAB:
                    return getString(R.string.tab_places);
                case MAP_TAB:
                    return getString(R.string.tab_map);
                // Any position other than 1 or 2 falls back to the keywords tab.
                default:
                    return getString(R.string.tab_keywords);
            }
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PLACES_TAB:
                    return SearchTabPlaces.newInstance();
                case MAP_TAB:
                    return SearchTabMap.newInstance();
                default:
                    return SearchTabKeywords.newInstance();
            }
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // super may return a fragment restored by the FragmentManager instead of calling
            // getItem, so recording it here keeps tabs valid after recreation.
            BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
            tabs[position] = fragment;
            return fragment;
        }
    }
}
