/*
 * Sorts with DistanceComparator the copy the base catalogue tab makes of each list it gets,
 * whether handed in or read from the intent.
 */
package com.minenix.balado.fragments;

import com.minenix.balado.models.Tour;
import com.minenix.balado.utilities.DistanceComparator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Every tour, the nearest first.
 */
public class CatalogTabDistance extends CatalogTabNoOp {

    public static CatalogTabDistance newInstance() {
        return new CatalogTabDistance();
    }

    @Override
    void sort(ArrayList<Tour> tours) {
        Collections.sort(tours, new DistanceComparator());
    }
}
