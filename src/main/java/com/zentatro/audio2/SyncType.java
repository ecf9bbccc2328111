/*
 * Synchronization modes decoded from bits 2 and 3 of an attributes byte.
 */
package com.zentatro.audio2;

public enum SyncType {
    /**
     * No synchronization.
     */
    None, // no synchronization
    /**
     * Asynchronous
     */
    Asynchronous, // asynchronous
    /**
     * Adaptive
     */
    Adaptive, // adaptive
    /**
     * Synchronous
     */
    Synchronous; // synchronous

    public static SyncType fromAttributes(int attributes) {
        // For attributes 0x05, (0x05 & 0xC) >> 2 = 1, giving Asynchronous; the two bits give 0 to
        // 3, so a constant always matches.
        int synctype = (attributes & 0xC) >> 2;
        SyncType[] types = values();

        for (SyncType type : types) {
            if (type.ordinal() == synctype) {
                return type;
            }
        }

        return null;
    }
}
