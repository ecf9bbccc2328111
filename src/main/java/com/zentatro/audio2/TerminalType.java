/*
 * Terminal type codes with readable descriptions; fromCode does a linear search and falls back to
 * UNKNOWN, which is also the constant for code 256.
 */
package com.zentatro.audio2;

public enum TerminalType {
    LineIn(1539, "Line Connector"),
    Mic(513, "Microphone"),
    InputUnk(512, "Input Unknown"),
    SPDIF(1541, "SPDIF interface"),
    DeskMic(514, "Desktop microphone"),
    PersonalMic(515, "Personal microphone"),
    Analog(1537, "Analog connector"),
    Digital(1538, "Digital"),
    OmniMic(516, "Omni-directional mic"),
    ArrayMic(517, "Microphone array"),
    WeirdMic(518, "Processing Michrophone array"),
    ExtUnk(1536, "External Undefined"),
    Legacy(1540, "Legacy audio connector"),
    USBStreaming(257, "USB Streaming"),
    USBVendor(511, "USB Vendor Specific"),
    UNKNOWN(256, "USB Undefined");

    private final String description;
    private final int code;

    TerminalType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Codes are 16-bit values read low byte first, so bytes 0x01 and 0x02 give 0x0201 = 513, which
     * is Mic.
     */
    public static TerminalType fromCode(int code) {
        TerminalType[] types = values();

        for (TerminalType type : types) {
            if (type.code == code) {
                return type;
            }
        }

        // Any code not listed, such as 0, maps here rather than to null.
        return UNKNOWN;
    }

    public final String getDescription() {
        return this.description;
    }
}
