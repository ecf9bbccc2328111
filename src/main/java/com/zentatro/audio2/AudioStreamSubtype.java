package com.zentatro.audio2;

/**
 * Each subtype's numeric value is its declaration position, so reordering the constants changes
 * what getIndex returns.
 */
public enum AudioStreamSubtype {
    /**
     * Undefined
     */
    AS_UNDEFINED,
    /**
     * General descriptor
     */
    AS_GENERAL, // general descriptor
    /**
     * Format type
     */
    AS_FORMAT_TYPE, // format type descriptor
    /**
     * Format specific
     */
    AS_FORMAT_SPECIFIC; // format specific descriptor

    public final int getIndex() {
        return this.ordinal();
    }
}
