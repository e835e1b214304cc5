package com.minenix.balado.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;

import com.minenix.balado.activities.TourDetailsActivity;
import com.minenix.balado.adapters.CatalogAdapter;
import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.AnalyticsUtils;

import java.util.ArrayList;

/**
 * A list of tours in the order given; a tap opens the tour's page. The other catalogue tabs
 * extend it with their own order. The list may arrive before the view exists. A tab of a search's
 * result pager, which nothing hands the list to, shows the search's own list ("tours_list").
 */
public class CatalogTabNoOp extends ListFragment {

    private ArrayList<Tour> tours;
    private CatalogAdapter adapter;

    public static CatalogTabNoOp newInstance() {
        return new CatalogTabNoOp();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new CatalogAdapter(requireActivity());
        setListAdapter(adapter);
        if (tours == null) {
            tours = ordered(requireActivity().getIntent().getParcelableArrayListExtra("tours_list"));
        }
        adapter.setData(tours);
    }

    public void setData(ArrayList<Tour> data) {
        tours = ordered(data);
        if (adapter != null) {
            adapter.setData(tours);
        }
    }

    private ArrayList<Tour> ordered(ArrayList<Tour> data) {
        ArrayList<Tour> list = data == null ? new ArrayList<>() : new ArrayList<>(data);
        sort(list);
        return list;
    }

    /**
     * The order this tab shows: as given.
     */
    void sort(ArrayList<Tour> tours) {
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        Tour tour = tours.get(position);
        AnalyticsUtils.trackEvent("ui_action", "button_press", "Catalog click - " + tour.getName());
        Intent intent = new Intent(getActivity(), TourDetailsActivity.class);
        intent.putExtra("id", String.valueOf(tour.getId()));
        startActivity(intent);
    }
}
