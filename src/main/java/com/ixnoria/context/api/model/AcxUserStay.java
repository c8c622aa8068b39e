/*
 * Immutable record of one stay, convertible to and from JSON and Android Parcel like AcxPlace,
 * whose conversions it reuses for the candidate and selected places. Internally, times are UTC
 * milliseconds and coordinates are micro-degrees. The JSON form uses seconds, so fromJson
 * multiplies by 1000 and toJson divides. The candidate list is copied into an unmodifiable list,
 * and the selected place may be null.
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
 * A stay of the user at one place: its time span (ms), centroid (degrees x 1e6), the place chosen
 * for it and the candidate places. The JSON form carries times in seconds.
 */
public final class AcxUserStay implements Parcelable {

    private final long id;
    /**
     * Both times are held in UTC milliseconds. The JSON conversions scale them to and from
     * seconds.
     */
    private final long startTime;
    private final long endTime;
    private final boolean ended;
    private final int latE6;
    private final int lonE6;
    private final List<AcxPlace> topCandidatePlaceList;
    private final AcxPlace selectedPlace;

    private AcxUserStay(Builder builder) {
        this.id = builder.id;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.ended = builder.ended;
        this.latE6 = builder.latE6;
        this.lonE6 = builder.lonE6;
        // Defensive copy: the candidate list cannot be changed after build. The builder list must
        // not be null.
        this.topCandidatePlaceList = Collections.unmodifiableList(new ArrayList<>(builder.topCandidatePlaceList));
        this.selectedPlace = builder.selectedPlace;
    }

    /**
     * Field order must mirror writeToParcel exactly: three longs, the ended byte, two ints, the
     * typed candidate list, then the presence byte and an optional place.
     */
    public AcxUserStay(Parcel in) {
        id = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        ended = in.readByte() != 0;
        latE6 = in.readInt();
        lonE6 = in.readInt();
        List<AcxPlace> list = new ArrayList<>();
        // Candidates are rebuilt through AcxPlace.CREATOR, matching writeTypedList on the write
        // side.
        in.readTypedList(list, AcxPlace.CREATOR);
        topCandidatePlaceList = Collections.unmodifiableList(list);
        // A presence byte precedes the selected place. When it is set, the place is read inline
        // with AcxPlace's Parcel constructor, mirroring the direct writeToParcel call used when
        // writing.
        selectedPlace = in.readByte() != 0 ? new AcxPlace(in) : null;
    }

    public long getId() { return id; }

    public long getStartTimeInUtcMillis() { return startTime; }

    public long getEndTimeInUtcMillis() { return endTime; }

    public boolean isEnded() { return ended; }

    public int getLatE6() { return latE6; }

    public int getLonE6() { return lonE6; }

    public double getLatitude() { return latE6 / 1e6; }

    public double getLongitude() { return lonE6 / 1e6; }

    public List<AcxPlace> getTopCandidatePlaceList() { return topCandidatePlaceList; }

    public AcxPlace getSelectedPlace() { return selectedPlace; }

    /**
     * "id", "start_time" and both centroid keys are required. A missing "end_time" gives 0 ms, a
     * missing "is_ended" gives false, and missing candidate or selected places give an empty list
     * and null. Seconds become milliseconds: a start_time of 1500 is stored as 1500000.
     */
    public static AcxUserStay fromJson(JSONObject jObj) throws JSONException {
        List<AcxPlace> candidates = new ArrayList<>();
        JSONArray jArr = jObj.optJSONArray("top_candidate_places");
        if (jArr != null) {
            for (int i = 0; i < jArr.length(); i++) {
                candidates.add(AcxPlace.fromJson(jArr.getJSONObject(i)));
            }
        }
        JSONObject selected = jObj.optJSONObject("selected_place");
        return new Builder()
                .id(jObj.getLong("id"))
                .startTime(jObj.getLong("start_time") * 1000L)
                .endTime(jObj.optLong("end_time") * 1000L)
                .isEnded(jObj.optBoolean("is_ended"))
                .latE6(jObj.getInt("centroid_lat_e6"))
                .lonE6(jObj.getInt("centroid_lon_e6"))
                .topCandidatePlaceList(candidates)
                .selectedPlace(selected == null ? null : AcxPlace.fromJson(selected))
                .build();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("id", id);
        // Integer division drops sub-second precision. A startTime of 1234567 ms is written as
        // 1234 s and reads back as 1234000 ms, so a round trip through JSON is exact only for
        // whole seconds.
        jObj.put("start_time", startTime / 1000L);
        jObj.put("end_time", endTime / 1000L);
        jObj.put("is_ended", ended);
        jObj.put("centroid_lat_e6", latE6);
        jObj.put("centroid_lon_e6", lonE6);
        // The key is omitted when no place was selected; fromJson maps the absent key back to
        // null.
        if (selectedPlace != null) {
            jObj.put("selected_place", selectedPlace.toJson());
        }
        JSONArray jArr = new JSONArray();
        for (AcxPlace place : topCandidatePlaceList) {
            jArr.put(place.toJson());
        }
        jObj.put("top_candidate_places", jArr);
        return jObj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        // Parcel has no boolean write here, so the flag travels as a byte, and the reader treats
        // any non-zero byte as true.
        dest.writeByte((byte) (ended ? 1 : 0));
        dest.writeInt(latE6);
        dest.writeInt(lonE6);
        dest.writeTypedList(topCandidatePlaceList);
        // This presence flag lets the reader tell a null selected place from a written one. It has
        // to come before the place data.
        dest.writeByte((byte) (selectedPlace != null ? 1 : 0));
        if (selectedPlace != null) {
            selectedPlace.writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<AcxUserStay> CREATOR = new Parcelable.Creator<AcxUserStay>() {
        @Override
        public AcxUserStay createFromParcel(Parcel in) {
            return new AcxUserStay(in);
        }

        @Override
        public AcxUserStay[] newArray(int size) {
            return new AcxUserStay[size];
        }
    };

    @Override
    public String toString() {
        return "AcxUserStay[id=" + id + ",startTime=" + startTime + ",endTime=" + endTime + ",ended=" + ended
                + ",latE6=" + latE6 + ",lonE6=" + lonE6 + ",selectedPlace=" + selectedPlace
                + ",topCandidatePlaceList=" + topCandidatePlaceList + "]";
    }

    /**
     * Defaults leave times, id and coordinates at 0, ended false, an empty candidate list and no
     * selected place.
     */
    public static final class Builder {
        private long id;
        private long startTime;
        private long endTime;
        private boolean ended;
        private int latE6;
        private int lonE6;
        private List<AcxPlace> topCandidatePlaceList = new ArrayList<>();
        private AcxPlace selectedPlace;

        public Builder id(long id) { this.id = id; return this; }

        public Builder startTime(long startTimeInUtcMillis) { this.startTime = startTimeInUtcMillis; return this; }

        public Builder endTime(long endTimeInUtcMillis) { this.endTime = endTimeInUtcMillis; return this; }

        public Builder isEnded(boolean ended) { this.ended = ended; return this; }

        public Builder latE6(int latE6) { this.latE6 = latE6; return this; }

        public Builder lonE6(int lonE6) { this.lonE6 = lonE6; return this; }

        public Builder topCandidatePlaceList(List<AcxPlace> places) { this.topCandidatePlaceList = places; return this; }

        public Builder selectedPlace(AcxPlace place) { this.selectedPlace = place; return this; }

        public AcxUserStay build() {
            return new AcxUserStay(this);
        }
    }
}
