/*
 * All four values are fixed by the constructor, and the class has getters but no setters, so a row
 * changes only by building a new one. Null arguments are stored as given.
 */
package com.quanezo.cifraapp.modeltimeline;

/** One row of the Timeline: text, start date ("yyyy-MM-dd HH:mm"), duration text and status. */
public class TimeLineModel {

    private String mMessage;
    private String mDate;
    private String mDuration;
    private OrderStatus mStatus;

    public TimeLineModel(String mMessage, String mDate, String mDuration, OrderStatus mStatus) {
        this.mMessage = mMessage;
        this.mDate = mDate;
        this.mDuration = mDuration;
        this.mStatus = mStatus;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDate() {
        return mDate;
    }

    public String getDuration() {
        return mDuration;
    }

    public OrderStatus getStatus() {
        return mStatus;
    }
}
