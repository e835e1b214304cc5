/*
 * Sorts the copy the base tab makes of each tour list by rating as a double, highest first; equal
 * ratings keep their input order, as Collections.sort is stable.
 */
package com.minenix.balado.fragments;

import com.minenix.balado.models.Tour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Every tour, the best rated first.
 */
public class CatalogTabRated extends CatalogTabNoOp {

    public static CatalogTabRated newInstance() {
        return new CatalogTabRated();
    }

    @Override
    void sort(ArrayList<Tour> tours) {
        Collections.sort(tours, Comparator.comparingDouble(Tour::getRating).reversed());
    }
}
