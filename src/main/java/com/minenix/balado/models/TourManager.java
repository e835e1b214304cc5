/*
 * Keeps two process-wide registries of TourFull objects keyed by id, one for ordinary tours and
 * one for preloaded tours, each a TourManager held in a fixed two-slot array built in a static
 * block. The create methods build a tour, store it in the matching registry and return it; the get
 * methods read it back by id. A tour must be created before it can be fetched, and neither
 * registry sees the other's entries.
 */
package com.minenix.balado.models;

import android.util.SparseArray;

import java.util.ArrayList;

public class TourManager {
    private static final int NORMAL = 0;
    private static final int PRELOADED = 1;

    /**
     * Indexed by the NORMAL and PRELOADED constants, 0 and 1.
     */
    private static final TourManager[] managers = new TourManager[2];

    static {
        managers[NORMAL] = new TourManager(NORMAL);
        managers[PRELOADED] = new TourManager(PRELOADED);
    }

    //Instance

    private final SparseArray<TourFull> tours;

    private TourManager(@SuppressWarnings("UnusedParameters") int type) {
        tours = new SparseArray<>();
    }

    // API

    public static PreloadedTourFull getPreloadedTour(int id) {
        final TourManager manager = getInstance(PRELOADED);
        // The cast holds because only createPreloadedTour writes into this registry, always with a
        // PreloadedTourFull.
        return (PreloadedTourFull) manager.getTour(id);
    }

    public static TourFull getNormalTour(int id) {
        final TourManager manager = getInstance(NORMAL);
        return manager.getTour(id);
    }

    // Internal stuff

    private static TourManager getInstance(int type) {
        return managers[type];
    }

    public static PreloadedTourFull createPreloadedTour(int id, int orgId, String orgName, String name, String slug, String description, String date, String price, String size, String distance, String poi_count, boolean isLinked, String localThumbPath, String baseThumb, String city, String transportType, String languageCode, float rating, boolean isFeatured, boolean isCircuitHead, boolean useCustomMap, String customMapMetadata, ArrayList<Poi> pois) {
        PreloadedTourFull preloadedTour = new PreloadedTourFull(id, orgId, orgName, name, slug, description, date, price, size, distance, poi_count, isLinked, localThumbPath, baseThumb, city, transportType, languageCode, rating, isFeatured, isCircuitHead, useCustomMap, customMapMetadata, pois);

        final TourManager tourManager = getInstance(PRELOADED);
        // Putting an id that is already present replaces the earlier tour in this registry.
        tourManager.tours.put(id, preloadedTour);

        return preloadedTour;
    }

    public static TourFull createNormalTour(int id, int orgId, String orgName, String name, String slug, String description, String date, String price, String size, String distance, String poi_count, boolean isLinked, String localThumbPath, String baseThumb, String city, String transportType, String languageCode, float rating, boolean isFeatured, boolean isCircuitHead, boolean useCustomMap, String customMapMetadata, ArrayList<Poi> pois) {
        final TourFull tour = new TourFull(id, orgId, orgName, name, slug, description, date, price, size, distance, poi_count, isLinked, localThumbPath, baseThumb, city, transportType, languageCode, rating, isFeatured, isCircuitHead, useCustomMap, customMapMetadata, pois);

        final TourManager normalManager = getInstance(NORMAL);
        normalManager.tours.put(id, tour);

        return tour;
    }

    private TourFull getTour(int id) {
        // SparseArray.get returns null when no tour was stored under the id.
        return tours.get(id);
    }
}
