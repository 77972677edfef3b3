/*
 * Each message impression kind carries a numeric code, which registerMessageImpression turns into
 * a string for a session event.
 */
package com.belmenia.sdk;

public enum CarnivalImpressionType {
    // Stream Message
    IMPRESSION_TYPE_STREAM_VIEW(2000),
    IMPRESSION_TYPE_DETAIL_VIEW(2001),

    // In-App Message
    IMPRESSION_TYPE_IN_APP_VIEW(2002);

    private int code;

    CarnivalImpressionType(int code) {
        this.code = code;
    }

    protected int getCode() {
        return code;
    }
}
