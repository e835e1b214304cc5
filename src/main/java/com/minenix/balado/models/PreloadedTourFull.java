/*
 * Extends TourFull with in-memory update state: a flag for whether an update is running and an int
 * progress value, both read and set freely by callers. The constructor is protected, and
 * TourManager.createPreloadedTour builds and registers these instances.
 */
package com.minenix.balado.models;

import android.os.Parcel;

import java.util.ArrayList;

public class PreloadedTourFull extends TourFull {
    protected PreloadedTourFull(int id, int orgId, String orgName, String name, String slug, String description, String date, String price, String size, String distance, String poi_count, boolean isLinked, String localThumbPath, String baseThumb, String city, String transportType, String languageCode, float rating, boolean isFeatured, boolean isCircuitHead, boolean useCustomMap, String customMapMetadata, ArrayList<Poi> pois) {
        super(id, orgId, orgName, name, slug, description, date, price, size, distance, poi_count, isLinked, localThumbPath, baseThumb, city, transportType, languageCode, rating, isFeatured, isCircuitHead, useCustomMap, customMapMetadata, pois);
    }

    private boolean isUpdating;

    public boolean isUpdating() {
        return this.isUpdating;
    }

    public void setUpdating(boolean isUpdating) {
        this.isUpdating = isUpdating;
    }

    private int updateProgress;

    public int getUpdateProgress() {
        return this.updateProgress;
    }

    public void setUpdateProgress(int updateProgress) {
        this.updateProgress = updateProgress;
    }

    /**
     * Only the TourFull fields go into the parcel; isUpdating and updateProgress are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
