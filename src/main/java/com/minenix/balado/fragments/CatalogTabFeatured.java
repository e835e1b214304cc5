/*
 * extractData keeps only tours whose featured flag is exactly 1, ascending by their order for the
 * current language; sort keeps the base's input order.
 */
package com.minenix.balado.fragments;

import com.minenix.balado.models.Tour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The featured tours, in the order set for the app's language, shown as extracted.
 */
public class CatalogTabFeatured extends CatalogTabNoOp {

    public static CatalogTabFeatured newInstance() {
        return new CatalogTabFeatured();
    }

    public ArrayList<Tour> extractData(ArrayList<Tour> tours) {
        ArrayList<Tour> featured = new ArrayList<>();
        for (Tour tour : tours) {
            if (tour.getFeatured() == 1) {
                featured.add(tour);
            }
        }
        // requireContext throws unless the fragment is attached; tours with equal orders keep
        // their input order, as Collections.sort is stable.
        Collections.sort(featured, Comparator.comparingInt(tour -> tour.getCurrentLanguageOrder(requireContext())));
        return featured;
    }
}
