/*
 * Builds the public AcxUserStay from server JSON, and wraps an AcxUserStay with extra per-stay
 * values for passing through a Parcel. fromJson turns each candidate and the selected POI into
 * places through AcxPlaceInternal.fromJson. fromJsonWithBuilder wraps an already parsed stay in
 * this class. The Parcel constructor and writeToParcel must agree on field order.
 */
package com.ixnoria.context.api.model.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnoria.context.api.model.AcxPlace;
import com.ixnoria.context.api.model.AcxUserStay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an user stay object, with underlying fields.
 */
public class AcxUserStayInternal implements Parcelable {
    static final String logTag = AcxUserStayInternal.class.getSimpleName();
    private final AcxUserStay stay;
    private final long deviceId;

    /**
     * The user feedback on the stay
     */
    private final int feedback;

    /**
     * The user stay state
     */
    private final int state;
    /**
     * The stay confidence score
     */
    private final int confidenceScore;

    /**
     * The parent ID
     */
    private final long parentId;

    /**
     * Whether the stay has Wifi
     */
    private final boolean hasWifi;


    /**
     * Copies every value from the Builder. The Builder has no setters, so every value except stay
     * ends up as a Java default: 0 for the numbers and false for hasWifi.
     */
    private AcxUserStayInternal(Builder builder) {
        this.stay = builder.stay;
        this.deviceId = builder.deviceId;
        this.feedback = builder.feedback;
        this.state = builder.state;
        this.confidenceScore = builder.confidenceScore;
        this.parentId = builder.parentId;
        this.hasWifi = builder.hasWifi;
    }

    /**
     * @return AcxUserStay object
     */
    public AcxUserStay getStay() {
        return stay;
    }


    /**
     * @return the device ID
     */
    public long getDeviceId() {
        return deviceId;
    }


    /**
     * @return the feedback
     */
    public int getFeedback() {
        return feedback;
    }


    /**
     * @return the state
     */
    public int getState() {
        return state;
    }


    /**
     * @return the confidenceScore
     */
    public int getConfidenceScore() {
        return confidenceScore;
    }


    /**
     * @return the parentId
     */
    public long getParentId() {
        return parentId;
    }


    /**
     * @return the isHasWifi flag value
     */
    public boolean isHasWifi() {
        return hasWifi;
    }


    /**
     * Creates AcxUserStay object from JSON
     * @param jObj JSON object
     * @return AcxUserStay object
     * @throws JSONException If JSON object is invalid
     */
    public static AcxUserStay fromJson(JSONObject jObj) throws JSONException {

        // id, startTime, endTime, exited and the centroid coordinates are required, and each
        // throws JSONException when missing.
        long id = jObj.getLong("id");
        long startTimeInSeconds = jObj.getLong("startTime");
        long endTimeInSeconds = jObj.getLong("endTime");

        boolean isEnded;
        // Only exited equal to 1 marks the stay as ended; 0, 2 or any other number leaves it open.
        if (jObj.getInt("exited") == 1) {
            isEnded = true;
        }
        else {
            isEnded = false;
        }

        int latE6 = jObj.getInt("centroidLatE6");;
        int lonE6 = jObj.getInt("centroidLngE6");;


        List<AcxPlace> candidatePlaceList = new ArrayList<>();
        // The candidates array is optional, and the stay gets an empty list when it is absent.
        // Each element must be a JSON object, or getJSONObject throws.
        JSONArray jArrCandidates = jObj.optJSONArray("candidates");
        if (jArrCandidates != null) {
            for (int i=0; i<jArrCandidates.length(); i++) {
                candidatePlaceList.add(AcxPlaceInternal.fromJson( jArrCandidates.getJSONObject(i) ));
            }
        }

        // A missing selectedPoi makes optJSONObject return null, which AcxPlaceInternal.fromJson
        // passes through as a null selected place.
        AcxPlace place = AcxPlaceInternal.fromJson( jObj.optJSONObject("selectedPoi") );

        // Server times are in seconds and are scaled to milliseconds here: a startTime of 1500
        // becomes 1500000.
        return new AcxUserStay.Builder()
                        .id(id)
                        .startTime(startTimeInSeconds * 1000L)
                        .endTime(endTimeInSeconds * 1000L)
                        .isEnded(isEnded)
                        .latE6(latE6)
                        .lonE6(lonE6)
                        .topCandidatePlaceList(candidatePlaceList)
                        .selectedPlace(place)
                        .build();
    }

    /**
     * Parsing is handed to AcxUserStay.fromJson, and the wrapper gets default extra values through
     * the Builder.
     */
    public static AcxUserStayInternal fromJsonWithBuilder(JSONObject jObj) throws JSONException {
        AcxUserStay stay = AcxUserStay.fromJson(jObj);

        return new Builder(stay).build();
    }



    // Parcelable interface implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is stay, then deviceId as a long, then feedback, state and confidenceScore as
        // ints, then parentId as a long, then hasWifi as one byte. The Parcel constructor reads
        // the same sequence.
        stay.writeToParcel(dest, flags);

        dest.writeLong(deviceId);

        dest.writeInt(feedback);
        dest.writeInt(state);
        dest.writeInt(confidenceScore);

        dest.writeLong(parentId);

        dest.writeByte((byte) (hasWifi ? 1 : 0));
    }



    public static final Parcelable.Creator<AcxUserStayInternal> CREATOR = new Parcelable.Creator<AcxUserStayInternal>() {
      @Override
      public AcxUserStayInternal createFromParcel(Parcel in) {
          return new AcxUserStayInternal(in);
      }

      @Override
      public AcxUserStayInternal[] newArray(int size) {
          return new AcxUserStayInternal[size];
      }
    };

    public AcxUserStayInternal(Parcel in) {
        stay = new AcxUserStay(in);

        deviceId = in.readLong();

        feedback = in.readInt();
        state = in.readInt();
        confidenceScore = in.readInt();

        parentId = in.readLong();

        // Any nonzero byte reads back as true; writeToParcel writes only 1 or 0.
        hasWifi = (in.readByte() != 0);
    }


    /**
     * Implements helper Builder class that allows to gradually create AcxUserStayInternal objects
     */
    public static final class Builder {
        /**
         * stay is fixed at construction. The other fields keep their Java defaults because no
         * method here assigns them.
         */
        private final AcxUserStay stay;
        private long deviceId;
        private int feedback;
        private int state;
        private int confidenceScore;
        private long parentId;
        private boolean hasWifi;

        public Builder(AcxUserStay stay) {
            this.stay = stay;
        }

        /**
         * Creates an AcxUserStayInternal object containing parameters specified previously.
         * @return AcxUserStayInternal object
         */
        public AcxUserStayInternal build() {
            return new AcxUserStayInternal(this);
        }
    }


    @Override
    public String toString() {
        // Calls stay.toString() directly, so a null stay throws NullPointerException.
        return "AcxUserStayInternal [stay=" + stay.toString() + ", deviceId=" + deviceId
                + ", feedback=" + feedback + ", state=" + state + ", confidenceScore=" + confidenceScore
                + ", parentId=" + parentId + ", hasWifi=" + hasWifi + "]";
    }



}
