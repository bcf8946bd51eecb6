package com.quanezo.cifraapp.modeltimeline;

/** Status of a timeline row; TimeLineAdapter picks the marker from it. */
public enum OrderStatus {
    INACTIVE, ACTIVE, COMPLETED
}
