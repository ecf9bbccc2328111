/*
 * Reads unsigned little-endian values from a byte array relative to a descriptor's offset;
 * descriptors built from another one share its array.
 */
package com.zentatro.audio2;

public abstract class Descriptor {
    byte[] data;
    int offset;

    Descriptor(Descriptor config, int offset) {
        this.data = config.data;
        this.offset = offset;
    }

    protected Descriptor(byte[] data) {
        this.data = data;
    }

    public final int getWordAt4() {
        return 0xff & this.data[this.offset + 4] | (0xff & this.data[this.offset + 4 + 1]) << 8;
    }

    public final int getByte(int index) {
        return 0xff & this.data[this.offset + index];
    }

    public final int getWord(int index) {
        int offset = this.offset + index;

        // Three bytes, low first: 0x10, 0x20, 0x30 give 0x302010.
        return 0xff & this.data[offset] | (0xff & this.data[offset + 1]) << 8 | (0xff & this.data[offset + 2]) << 16;
    }
}
