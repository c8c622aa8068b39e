/*
 * Immutable place record with three ways in and out: the Builder, JSON (fromJson/toJson) and
 * Android Parcel (the Parcel constructor and writeToParcel). Coordinates are stored as integer
 * micro-degrees, and the double getters divide them back. The category list is copied into an
 * unmodifiable list, so callers cannot change a built place.
 */
package com.ixnoria.context.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place: id, name, address, coordinates (degrees x 1e6) and categories.
 */
public final class AcxPlace implements Parcelable {

    private final long id;
    private final String name;
    private final String address;
    private final int latE6;
    private final int lonE6;
    private final List<String> categoryList;

    private AcxPlace(Builder builder) {
        this.id = builder.id;
        // Null name or address become "", so places built through the Builder always carry
        // non-null strings.
        this.name = builder.name == null ? "" : builder.name;
        this.address = builder.address == null ? "" : builder.address;
        this.latE6 = builder.latE6;
        this.lonE6 = builder.lonE6;
        // Copies the builder's list before wrapping it, so later edits to the list passed to the
        // builder do not reach this place. The builder list must not be null.
        this.categoryList = Collections.unmodifiableList(new ArrayList<>(builder.categoryList));
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering, adding or
     * removing a field in one method without the other misaligns every later read.
     */
    public AcxPlace(Parcel in) {
        id = in.readLong();
        name = in.readString();
        address = in.readString();
        latE6 = in.readInt();
        lonE6 = in.readInt();
        List<String> list = new ArrayList<>();
        in.readStringList(list);
        categoryList = Collections.unmodifiableList(list);
    }

    public long getId() { return id; }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public int getLatE6() { return latE6; }

    public int getLonE6() { return lonE6; }

    /**
     * Converts micro-degrees to degrees. For example, latE6 37421900 gives 37.4219.
     */
    public double getLatitude() { return latE6 / 1e6; }

    public double getLongitude() { return lonE6 / 1e6; }

    public List<String> getCategoryList() { return categoryList; }

    /**
     * Only "id" is required, and getLong throws JSONException without it. A missing name or
     * address becomes "", missing coordinates become 0, and a missing "category_list" gives an
     * empty list.
     */
    public static AcxPlace fromJson(JSONObject jObj) throws JSONException {
        List<String> categories = new ArrayList<>();
        JSONArray jArr = jObj.optJSONArray("category_list");
        if (jArr != null) {
            for (int i = 0; i < jArr.length(); i++) {
                categories.add(jArr.getString(i));
            }
        }
        return new Builder()
                .id(jObj.getLong("id"))
                .name(jObj.optString("name"))
                .address(jObj.optString("address"))
                .latE6(jObj.optInt("lat_e6"))
                .lonE6(jObj.optInt("lon_e6"))
                .categoryList(categories)
                .build();
    }

    /**
     * Writes the same keys fromJson reads, so fromJson(toJson()) rebuilds an equal set of field
     * values.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("id", id);
        jObj.put("name", name);
        jObj.put("address", address);
        jObj.put("lat_e6", latE6);
        jObj.put("lon_e6", lonE6);
        jObj.put("category_list", new JSONArray(categoryList));
        return jObj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the contract the Parcel constructor reads back, so both must change
     * together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(latE6);
        dest.writeInt(lonE6);
        dest.writeStringList(categoryList);
    }

    /**
     * Android's Parcelable mechanism looks up this static CREATOR to rebuild places. AcxUserStay
     * also passes it to readTypedList.
     */
    public static final Parcelable.Creator<AcxPlace> CREATOR = new Parcelable.Creator<AcxPlace>() {
        @Override
        public AcxPlace createFromParcel(Parcel in) {
            return new AcxPlace(in);
        }

        @Override
        public AcxPlace[] newArray(int size) {
            return new AcxPlace[size];
        }
    };

    @Override
    public String toString() {
        return "AcxPlace[id=" + id + ",name=" + name + ",address=" + address + ",latE6=" + latE6
                + ",lonE6=" + lonE6 + ",categoryList=" + categoryList + "]";
    }

    public static final class Builder {
        private long id;
        private String name = "";
        private String address = "";
        private int latE6;
        private int lonE6;
        private List<String> categoryList = new ArrayList<>();

        public Builder id(long id) { this.id = id; return this; }

        public Builder name(String name) { this.name = name; return this; }

        public Builder address(String address) { this.address = address; return this; }

        public Builder latE6(int latE6) { this.latE6 = latE6; return this; }

        public Builder lonE6(int lonE6) { this.lonE6 = lonE6; return this; }

        public Builder categoryList(List<String> categoryList) { this.categoryList = categoryList; return this; }

        public AcxPlace build() {
            return new AcxPlace(this);
        }
    }
}
