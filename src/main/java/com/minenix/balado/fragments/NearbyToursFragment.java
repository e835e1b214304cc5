/*
 * Lists tours near the user, sorted by distance, and opens TourDetailsActivity for a tapped tour.
 * ButterKnife binds the loading container and the list in onCreateView, and the adapter is set in
 * onActivityCreated. setData is then called with the tours; it sorts a copy and hides the loading
 * view.
 */
package com.minenix.balado.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.minenix.balado.R;
import com.minenix.balado.activities.TourDetailsActivity;
import com.minenix.balado.adapters.CatalogAdapter;
import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.AnalyticsUtils;
import com.minenix.balado.utilities.DistanceComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NearbyToursFragment extends ListFragment {

    /**
     * Bound in onCreateView, so setData, which uses these views, must run after the view exists.
     */
    @BindView(R.id.layout_loading_container)
    LinearLayout loadingContainerLayout;
    @BindView(android.R.id.list)
    ListView listView;

    CatalogAdapter adapter;
    Locale locale;

    List<Tour> tours;

    public static NearbyToursFragment newInstance() {
        return new NearbyToursFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /*
        This makes NearbyToursFragment retain its instance on orientation change.
         */
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nearby_tours, container, false);
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new CatalogAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Positions index the sorted copy kept by setData, which is the same list the adapter
        // shows.
        AnalyticsUtils.trackEvent("ui_action", "button_press", "Nearby Tours click - " + tours.get(position).getName());
        Intent intent = new Intent(getActivity(), TourDetailsActivity.class);
        // The tour id is passed as a String under the key "id".
        intent.putExtra("id", String.valueOf(tours.get(position).getId()));
        startActivity(intent);
    }

    public void setData(List<Tour> tours) {
        // An empty list hides both the list and the loading view, leaving tours and the adapter as
        // they were.
        if (tours.size() == 0) {
            listView.setVisibility(View.GONE);
            loadingContainerLayout.setVisibility(View.GONE);
        } else {
            // Sorting a copy leaves the caller's list in its original order.
            this.tours = new ArrayList<>(tours.size());
            this.tours.addAll(tours);

            // sort circuits list by distance
            Collections.sort(this.tours, new DistanceComparator());
            adapter.setData(this.tours);
            loadingContainerLayout.setVisibility(View.GONE);
        }
    }

}
