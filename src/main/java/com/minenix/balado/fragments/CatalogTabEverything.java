/*
 * Orders the copy the base tab makes of each tour list by its date text, highest first.
 */
package com.minenix.balado.fragments;

import com.minenix.balado.models.Tour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Every tour, the most recent first.
 */
public class CatalogTabEverything extends CatalogTabNoOp {

    public static CatalogTabEverything newInstance() {
        return new CatalogTabEverything();
    }

    @Override
    void sort(ArrayList<Tour> tours) {
        // reversed() also flips nullsLast, so tours with no date come first.
        Collections.sort(tours, Comparator.comparing(Tour::getDate, Comparator.nullsLast(Comparator.<String>naturalOrder())).reversed());
    }
}
