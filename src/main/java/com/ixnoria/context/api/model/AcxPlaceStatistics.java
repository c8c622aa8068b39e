/*
 * Plain immutable summary of a place: how many stays it had and the most recent one. All fields
 * are set through the Builder.
 */
package com.ixnoria.context.api.model;

/**
 * How often the user stayed at a place, with the last of those stays.
 */
public final class AcxPlaceStatistics {

    private final AcxPlace place;
    private final int userStayCount;
    private final AcxUserStay lastUserStay;

    private AcxPlaceStatistics(Builder builder) {
        this.place = builder.place;
        this.userStayCount = builder.userStayCount;
        this.lastUserStay = builder.lastUserStay;
    }

    public AcxPlace getPlace() { return place; }

    public int getUserStayCount() { return userStayCount; }

    public AcxUserStay getLastUserStay() { return lastUserStay; }

    @Override
    public String toString() {
        return "AcxPlaceStatistics[place=" + place + ",userStayCount=" + userStayCount
                + ",lastUserStay=" + lastUserStay + "]";
    }

    /**
     * Every setter is optional: unset fields leave a null place or last stay and a count of 0.
     */
    public static final class Builder {
        private AcxPlace place;
        private int userStayCount;
        private AcxUserStay lastUserStay;

        public Builder place(AcxPlace place) { this.place = place; return this; }

        public Builder userStayCount(int count) { this.userStayCount = count; return this; }

        public Builder lastUserStay(AcxUserStay stay) { this.lastUserStay = stay; return this; }

        public AcxPlaceStatistics build() {
            return new AcxPlaceStatistics(this);
        }
    }
}
