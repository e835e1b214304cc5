/*
 * Models a full tour, including its description, thumbnails, custom map metadata and list of Poi
 * objects, with Parcelable transfer and name ordering. Its package-private constructors mean tours
 * are built by TourManager or by subclasses in this package. The isUpdateAvailable flag is not a
 * constructor argument: it starts false, changes only through setUpdateAvailable, and is parceled
 * as the last field so it survives transfer. Language codes are converted to Language on entry and
 * back to codes when parceled.
 */
package com.minenix.balado.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageUtils;
import com.minenix.balado.utilities.Utils;

import java.util.ArrayList;

public class TourFull extends TourBase implements Comparable<Object>, Parcelable {
    protected int id, orgId;
    /**
     * poi_count is a String here, unlike the int in Tour.
     */
    protected String orgName, name, slug, description, date, price, size, distance, poi_count, baseThumb, localThumbPath, city, transportType;
    protected Language language;
    protected float rating;
    protected boolean isFeatured, isLinked, isCircuitHead, useCustomMap;
    protected String customMapMetadata;
    /**
     * Kept as passed in, so it is null when null was given; after reading from a parcel it is
     * always a list.
     */
    protected ArrayList<Poi> pois;

    TourFull(int id, int orgId, String orgName, String name, String slug, String description, String date, String price, String size, String distance, String poi_count, boolean isLinked, String localThumbPath, String baseThumb, String city, String transportType, String languageCode, float rating, boolean isFeatured, boolean isCircuitHead, boolean useCustomMap, String customMapMetadata, ArrayList<Poi> pois) {
        this.id = id;
        this.orgId = orgId;
        this.orgName = orgName;
        this.name = name;
        this.slug = slug;
        this.description = description;
        this.date = date;
        this.price = price;
        this.size = size;
        this.distance = distance;
        this.poi_count = poi_count;
        this.baseThumb = baseThumb;
        this.localThumbPath = localThumbPath;
        this.city = city;
        this.transportType = transportType;
        // The languageCode is resolved to a Language once here, and getLanguage returns that
        // object.
        this.language = LanguageUtils.getLanguageFromString(languageCode);
        this.rating = rating;
        this.isFeatured = isFeatured;
        this.isLinked = isLinked;
        this.isCircuitHead = isCircuitHead;
        this.useCustomMap = useCustomMap;
        this.customMapMetadata = customMapMetadata;
        this.pois = pois;
        // Every new tour starts with no pending update; only setUpdateAvailable changes this.
        isUpdateAvailable = false;
    }

    private boolean isUpdateAvailable;

    public int getId() {
        return this.id;
    }

    public int getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getName() {
        return this.name;
    }

    public String getSlug() {
        return slug;
    }

    public String getDescription(Context context) {
        // Turns relative links in the description into absolute ones: every "../../../circuits/"
        // becomes the environment URL followed by "circuits/", so "../../../circuits/tour-5"
        // becomes that URL plus "circuits/tour-5".
        String defaultUrl = Utils.getEnvironmentUrl(context) + "circuits/";
        // A null description throws.
        return description.replace("../../../circuits/", defaultUrl);
    }

    public String getDate() {
        return this.date;
    }

    public String getPrice() {
        return this.price;
    }

    public String getSize() {
        return this.size;
    }

    public String getDistance() {
        return this.distance;
    }

    public String getPoiCount() {
        return this.poi_count;
    }

    public String getLocalThumbPath() {
        return localThumbPath;
    }

    public String getThumbBase() {
        // Every "http:" in the base thumbnail is replaced with "https:"; a null baseThumb throws.
        return this.baseThumb.replace("http:", "https:");
    }

    public String getCity() {
        return this.city;
    }

    public String getTransport() {
        return this.transportType;
    }

    @Override
    public Language getLanguage() {
        return this.language;
    }

    public float getRating() {
        return rating;
    }

    public boolean getFeatured() {
        return isFeatured;
    }

    public boolean getLinked() {
        return isLinked;
    }

    public boolean isCircuitHead() {
        return isCircuitHead;
    }

    public boolean useCustomMap() {
        return this.useCustomMap;
    }

    public String getCustomMapMetadata() {
        return customMapMetadata;
    }

    public ArrayList<Poi> getPois() {
        return pois;
    }

    public boolean isUpdateAvailable() {
        return isUpdateAvailable;
    }

    public void setUpdateAvailable(boolean updateAvailable) {
        isUpdateAvailable = updateAvailable;
    }

    @Override
    public int compareTo(Object other) {
        if (!(other instanceof TourFull)) {
            throw new ClassCastException();
        } else {
            final TourFull anotherTour = (TourFull) other;
            return this.name.compareTo(anotherTour.getName());
        }
    }

    //Parcelable

    TourFull(Parcel in) {
        // The reads mirror writeToParcel exactly. The four booleans travel as ints where 1 means
        // true, and the Poi list is read with this class's loader so its Parcelable elements can
        // be recreated.
        id = in.readInt();
        orgId = in.readInt();
        orgName = in.readString();
        name = in.readString();
        slug = in.readString();
        description = in.readString();
        date = in.readString();
        price = in.readString();
        size = in.readString();
        distance = in.readString();
        poi_count = in.readString();
        localThumbPath = in.readString();
        baseThumb = in.readString();
        city = in.readString();
        transportType = in.readString();
        language = LanguageUtils.getLanguageFromString(in.readString());
        rating = in.readFloat();
        isFeatured = in.readInt() == 1;
        isLinked = in.readInt() == 1;
        isCircuitHead = in.readInt() == 1;
        useCustomMap = in.readInt() == 1;
        customMapMetadata = in.readString();

        pois = new ArrayList<>();
        in.readList(this.pois, TourFull.class.getClassLoader());
        // Read after the list because writeToParcel writes it last.
        isUpdateAvailable = in.readInt() == 1;
    }

    public static final Creator<TourFull> CREATOR = new Creator<TourFull>() {
        @Override
        public TourFull createFromParcel(Parcel in) {
            return new TourFull(in);
        }

        @Override
        public TourFull[] newArray(int size) {
            return new TourFull[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(orgId);
        dest.writeString(orgName);
        dest.writeString(name);
        dest.writeString(slug);
        dest.writeString(description);
        dest.writeString(date);
        dest.writeString(price);
        dest.writeString(size);
        dest.writeString(distance);
        dest.writeString(poi_count);
        dest.writeString(localThumbPath);
        dest.writeString(baseThumb);
        dest.writeString(city);
        dest.writeString(transportType);
        // The Language is turned back into its code string, which the reading constructor converts
        // again with getLanguageFromString.
        dest.writeString(LanguageUtils.getLanguageCode(language));
        dest.writeFloat(rating);
        // Booleans are written as 1 or 0 because the reading side compares with 1.
        dest.writeInt(isFeatured ? 1 : 0);
        dest.writeInt(isLinked ? 1 : 0);
        dest.writeInt(isCircuitHead ? 1 : 0);
        dest.writeInt(useCustomMap ? 1 : 0);
        dest.writeString(customMapMetadata);
        dest.writeList(pois);
        dest.writeInt(isUpdateAvailable ? 1 : 0);
    }
}
