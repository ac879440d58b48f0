package com.rallelio.sdk.impression;

/** How an offer's visible rate is expressed; UNKNOWN for an offer without one. */
public enum VisibleRateType {
    UNKNOWN
}
