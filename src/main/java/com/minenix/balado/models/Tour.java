/*
 * Models a tour summary as immutable values, with its language resolved once from a string through
 * LanguageUtils, and supports sorting by name and Parcelable transfer. Multi-language ids and
 * orders come from TourBase's map, filled through addLanguage after construction. Featured and
 * circuit-head flags arrive as ints; only isCircuitHead turns its int into a boolean, treating
 * exactly 1 as true.
 */
package com.minenix.balado.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.minenix.balado.utilities.Language;
import com.minenix.balado.utilities.LanguageUtils;

public class Tour extends TourBase implements Comparable<Object>, Parcelable {
    private final int id, org_id, is_featured, is_circuit_head, poi_count;
    private final String name, org_name, date, price, size, distance, thumb_image, city, transport_type;
    /**
     * Stored as the Language object rather than the code string; writeToParcel turns it back into
     * a code with LanguageUtils.getLanguageCode, and the Parcel constructor converts it again, so
     * a round trip depends on these two conversions agreeing.
     */
    private final Language language;
    private final float rating;

    public Tour(int id, String name, int org_id, String org_name, String date, String price, String size, String distance, String thumb_image, String city, String transport_type, String language, float rating, int is_featured, int is_circuit_head, int poi_count) {
        this.id = id;
        this.name = name;
        this.org_id = org_id;
        this.org_name = org_name;
        this.date = date;
        this.price = price;
        this.size = size;
        this.distance = distance;
        this.thumb_image = thumb_image;
        this.city = city;
        this.transport_type = transport_type;
        this.language = LanguageUtils.getLanguageFromString(language);

        this.rating = rating;
        this.is_featured = is_featured;
        this.is_circuit_head = is_circuit_head;
        this.poi_count = poi_count;
    }

    /**
     * Reads in the same order as writeToParcel: id, name, org_id, org_name, then the seven
     * strings, the language code, the float rating and three ints.
     */
    public Tour(Parcel in) {
        id = in.readInt();
        name = in.readString();
        org_id = in.readInt();
        org_name = in.readString();
        date = in.readString();
        price = in.readString();
        size = in.readString();
        distance = in.readString();
        thumb_image = in.readString();
        city = in.readString();
        transport_type = in.readString();
        language = LanguageUtils.getLanguageFromString(in.readString());
        rating = in.readFloat();
        is_featured = in.readInt();
        is_circuit_head = in.readInt();
        poi_count = in.readInt();
    }

    public static final Creator<Tour> CREATOR = new Creator<Tour>() {
        @Override
        public Tour createFromParcel(Parcel in) {
            return new Tour(in);
        }

        @Override
        public Tour[] newArray(int size) {
            return new Tour[size];
        }
    };

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public int getOrgId() {
        return this.org_id;
    }

    public String getOrgName() {
        return this.org_name;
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

    public String getThumb() {
        // Rewrites every occurrence of "http:" to "https:", so a stored value starting with
        // "http:" is returned with the secure scheme; a null thumb_image throws
        // NullPointerException.
        return this.thumb_image.replace("http:", "https:");
    }

    public String getCity() {
        return this.city;
    }

    public String getTransport() {
        return this.transport_type;
    }

    @Override
    public Language getLanguage() {
        return this.language;
    }

    public float getRating() {
        return this.rating;
    }

    public String getDate() {
        return this.date;
    }

    /**
     * Returns the raw int as received, unlike isCircuitHead, which converts its int.
     */
    public int getFeatured() {
        return this.is_featured;
    }

    public int getPoiCount() {
        return this.poi_count;
    }

    public boolean isCircuitHead() {
        // Only the value 1 counts as true; 0, 2 or -1 all give false.
        return is_circuit_head == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(Object another) {
        if (!(another instanceof Tour)) {
            throw new ClassCastException();
        } else {
            final Tour anotherTour = (Tour) another;
            return this.name.compareTo(anotherTour.getName());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(org_id);
        dest.writeString(org_name);
        dest.writeString(date);
        dest.writeString(price);
        dest.writeString(size);
        dest.writeString(distance);
        dest.writeString(thumb_image);
        dest.writeString(city);
        dest.writeString(transport_type);
        dest.writeString(LanguageUtils.getLanguageCode(language));
        dest.writeFloat(rating);
        dest.writeInt(is_featured);
        dest.writeInt(is_circuit_head);
        dest.writeInt(poi_count);
    }
}
