/*
 * Represents a point of interest with its name, coordinates kept as strings, dates, city and list
 * of Content items, and makes it Parcelable. The contents list is set to a non-null list by the
 * public constructor. It is written after the seven scalar fields, so both parcel methods must
 * keep that order.
 */
package com.minenix.balado.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Poi implements Parcelable {
    private int id;
    private String name, lat, lon, first_posted, last_updated, city;
    /**
     * Never null after the public constructor; getContents hands out this same list, so a caller
     * that changes it changes the Poi.
     */
    private ArrayList<Content> contents;

    public Poi(int id, String name, String lat, String lon, String first_posted, String last_updated, String city, ArrayList<Content> contents) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.first_posted = first_posted;
        this.last_updated = last_updated;
        this.city = city;
        if (contents != null) {
            this.contents = contents;
        } else {
            // This line below prevents all potential null pointers
            this.contents = new ArrayList<>(0);
        }
    }

    /**
     * Reads the int id, six strings, then the list; readList fills the new ArrayList and uses a
     * class loader to find the classes of the Parcelable Content elements.
     */
    private Poi(Parcel in) {
        id = in.readInt();
        name = in.readString();
        lat = in.readString();
        lon = in.readString();
        first_posted = in.readString();
        last_updated = in.readString();
        city = in.readString();

        contents = new ArrayList<Content>();
        in.readList(this.contents, Poi.class.getClassLoader());

        if (contents == null) {
            // This line below prevents all potential null pointers
            this.contents = new ArrayList<>(0);
        }
    }

    public static final Creator<Poi> CREATOR = new Creator<Poi>() {
        @Override
        public Poi createFromParcel(Parcel in) {
            return new Poi(in);
        }

        @Override
        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }

    public String getFirstPosted() {
        return first_posted;
    }

    public String getLastUpdated() {
        return last_updated;
    }

    public String getCity() {
        return city;
    }

    public ArrayList<Content> getContents() {
        return contents;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(lat);
        dest.writeString(lon);
        dest.writeString(first_posted);
        dest.writeString(last_updated);
        dest.writeString(city);

        // Must stay after the scalar fields, because that is where the reading constructor expects
        // the list.
        dest.writeList(this.contents);
    }
}
