/*
 * Converts place JSON into the public AcxPlace model, and carries an AcxPlace plus extra place
 * attributes across process boundaries as a Parcelable. fromJson is static and returns an
 * AcxPlace, not an AcxPlaceInternal. Instances are created only from a Parcel through CREATOR, and
 * that constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.ixnoria.context.api.model.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnoria.context.api.model.AcxPlace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AcxPlaceInternal implements Parcelable {

    private final AcxPlace place;
    private final boolean enabled;
    private final String poiSource;
    private final String poiCategory;
    private final String web;
    private final String phone;
    private final String iconUrl;
    private final String verificationCode;
    private final int state;
    private final int internalCategoryId;
    private final int userCount;

    /**
     * A null object yields a null place, so callers can pass optJSONObject results straight in.
     * The id is read as a string and parsed with Long.valueOf, so a non-numeric id throws
     * NumberFormatException rather than JSONException. latE6 and lngE6 are required, while name
     * and address fall back to "".
     */
    public static AcxPlace fromJson(JSONObject jObj) throws JSONException {
        AcxPlace place;
        if (jObj == null) {
            place = null;
        } else {
            long id = Long.valueOf(jObj.getString("id"));
            String name = jObj.optString("name"); // "" if 'name' is missing
            String address = jObj.optString("address"); // "" if 'address' is missing
            int latE6 = jObj.getInt("latE6");
            int lonE6 = jObj.getInt("lngE6");

            String category = jObj.optString("category"); // "" if 'category' is missing
            String subCategory = jObj.optString("subCategory"); // "" if 'subCategory' is missing
            // Keeps category before subCategory and skips empty values: category "cafe" with no
            // subCategory gives ["cafe"], and both missing give an empty list.
            List<String> categoryList = new ArrayList<>();
            if (!category.isEmpty()) {
                categoryList.add(category);
            }
            if (!subCategory.isEmpty()) {
                categoryList.add(subCategory);
            }

            place = new AcxPlace.Builder()
                .id(id)
                .name(name)
                .address(address)
                .latE6(latE6)
                .lonE6(lonE6)
                .categoryList(categoryList)
                .build();
        }

        return place;
    }


    // Parcelable interface implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is the place first, then enabled as one byte (1 or 0), six strings and three
        // ints. The Parcel constructor reads this sequence back, so adding or reordering a field
        // means changing both methods together.
        place.writeToParcel(dest, flags);

        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeString(poiSource);
        dest.writeString(poiCategory);
        dest.writeString(web);
        dest.writeString(phone);
        dest.writeString(iconUrl);
        dest.writeString(verificationCode);

        dest.writeInt(state);
        dest.writeInt(internalCategoryId);
        dest.writeInt(userCount);
    }



    public static final Parcelable.Creator<AcxPlaceInternal> CREATOR = new Parcelable.Creator<AcxPlaceInternal>() {
      @Override
      public AcxPlaceInternal createFromParcel(Parcel in) {
          return new AcxPlaceInternal(in);
      }

      @Override
      public AcxPlaceInternal[] newArray(int size) {
          return new AcxPlaceInternal[size];
      }
    };

    public AcxPlaceInternal(Parcel in) {
        place = new AcxPlace(in);

        enabled = in.readByte() != 0; //enabled == true if byte != 0
        poiSource = in.readString();
        poiCategory = in.readString();
        web = in.readString();
        phone = in.readString();
        iconUrl = in.readString();
        verificationCode = in.readString();
        state = in.readInt();
        internalCategoryId = in.readInt();
        userCount = in.readInt();
    }


    @Override
    public String toString() {
        // Calls place.toString() directly, so this throws NullPointerException if place is null.
        StringBuilder sb = new StringBuilder(AcxPlaceInternal.class.getSimpleName());
        sb.append("[");
        sb.append("place=");
        sb.append(place.toString());
        sb.append(",poiSource=");
        sb.append(poiSource);
        sb.append(",poiCategory=");
        sb.append(poiCategory);
        sb.append(",phone=");
        sb.append(phone);
        sb.append(",web=");
        sb.append(web);
        sb.append(",iconUrl=");
        sb.append(iconUrl);
        sb.append(",verificationCode=");
        sb.append(verificationCode);
        sb.append(",state=");
        sb.append(state);
        sb.append(",internalCategoryId=");
        sb.append(internalCategoryId);
        sb.append(",userCount=");
        sb.append(userCount);
        sb.append("]");
        return sb.toString();
    }


}
