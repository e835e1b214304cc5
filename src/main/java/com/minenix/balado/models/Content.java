/*
 * Holds one content entry of a point of interest as plain strings plus an integer order, and lets
 * Android pass it between components as a Parcelable. The Parcel constructor, reached through
 * CREATOR, reads the fields back in exactly the sequence writeToParcel writes them: id, order,
 * name, description, lang, type, first_posted, last_updated, metadata.
 */
package com.minenix.balado.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The model class for contents.
 */
public class Content implements Parcelable {
    /**
     * Dates and metadata are kept as the raw strings given to the constructor; nothing here parses
     * or checks them.
     */
    private String id, name, description, lang, type, first_posted, last_updated, metadata;
    private int order;

    public Content(String id, int order, String name, String description, String lang, String type, String first_posted, String last_updated, String metadata) {
        this.id = id;
        this.order = order;
        this.name = name;
        this.description = description;
        this.lang = lang;
        this.type = type;
        this.first_posted = first_posted;
        this.last_updated = last_updated;
        this.metadata = metadata;
    }

    /**
     * The reads must follow writeToParcel one for one; swapping two string reads would silently
     * put values in the wrong fields, and moving the int read would misalign everything after it.
     */
    public Content(Parcel in) {
        id = in.readString();
        order = in.readInt();
        name = in.readString();
        description = in.readString();
        lang = in.readString();
        type = in.readString();
        first_posted = in.readString();
        last_updated = in.readString();
        metadata = in.readString();
    }

    public static final Creator<Content> CREATOR = new Creator<Content>() {
        @Override
        public Content createFromParcel(Parcel in) {
            return new Content(in);
        }

        @Override
        public Content[] newArray(int size) {
            return new Content[size];
        }
    };

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLang() {
        return lang;
    }

    public String getType() {
        return type;
    }

    public String getFirstPosted() {
        return first_posted;
    }

    public String getLastUpdated() {
        return last_updated;
    }

    public String getMetadata() {
        return metadata;
    }

    @Override
    public int describeContents() {
        // Zero means no special flags, since the parcel holds only strings and an int and no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(order);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(lang);
        dest.writeString(type);
        dest.writeString(first_posted);
        dest.writeString(last_updated);
        dest.writeString(metadata);
    }
}
