package com.zentatro.audio2;

/**
 * Codes are explicit, 0x20 through 0x25, so the declaration order does not affect getCode.
 */
public enum ClassSpecificType {
    CS_UNDEFINED(0x20), // constant undefined
    CS_DEVICE(0x21), // constant device
    CS_CONFIGURATION(0x22), // constant configuration
    CS_STRING(0x23), // constant string
    CS_INTERFACE(0x24), // constant interface
    CS_ENDPOINT(0x25); // constant endpoint

    private final int code;

    ClassSpecificType(int index) {
        this.code = index;
    }

    public final int getCode() {
        return this.code;
    }
}
