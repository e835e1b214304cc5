/*
 * Orders Tour objects by ascending distance and throws ClassCastException when either argument is
 * not a Tour.
 */
package com.minenix.balado.utilities;

import com.minenix.balado.models.Tour;

import java.util.Comparator;

public class DistanceComparator implements Comparator<Object> {

    @Override
    public int compare(Object object1, Object object2) {
        if (!(object1 instanceof Tour) || !(object2 instanceof Tour)) {
            throw new ClassCastException();

        } else {
            Float distance1 = Float.valueOf(((Tour) object1).getDistance());
            Float distance2 = Float.valueOf(((Tour) object2).getDistance());

            // For example, distances 2.5 and 4.0 give -1, so the nearer tour sorts first; equal
            // values give 0.
            if (distance1 < distance2) {
                return -1;

            } else if (distance2.floatValue() == distance1.floatValue()) {
                return 0;

            } else { // distance1 > distance2
                return 1;
            }
        }
    }

}
