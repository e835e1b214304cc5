package com.minenix.balado.utilities;

import com.minenix.balado.models.Tour;

import java.util.Comparator;

public class DistanceComparator implements Comparator<Object> {

    @Override
    public int compare(Object object1, Object object2) {
        // Non-Tour arguments throw ClassCastException, which the Comparator contract permits.
        if (!(object1 instanceof Tour) || !(object2 instanceof Tour)) {
            throw new ClassCastException();

        } else {
            Float f1 = Float.valueOf(((Tour) object1).getDistance());
            Float f2 = Float.valueOf(((Tour) object2).getDistance());

            // Sorts in ascending distance, shortest tour first.
            if (f1 < f2) {
                return -1;

            } else if (f2.floatValue() == f1.floatValue()) {
                return 0;

            } else { // f1 > f2
                return 1;
            }
        }
    }

}
