package com.torvatro.calypso;

/**
 * The request that a node answers.
 */
public class CalypsoRequest {
    /** The request path as sent. */
    public String URL;
    private long  rangeOffset = 0;

    /**
     * range is the Range header, or null: "bytes=N-" gives the offset N.
     */
    public CalypsoRequest(String url, String range) {
        // For "bytes=900-" the text between index 6 and the '-' is "900", so the offset is 900.
        URL = url;
        if (range != null && range.startsWith("bytes=")) {
            rangeOffset = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
    }

    public long getRangeOffset() {
        return rangeOffset;
    }
}
