/*
 * Wraps one interface descriptor in a configuration's byte array and hands out the descriptors
 * after it, one per nextSubDescriptor call. It steps by each one's length byte until it reaches
 * the next interface descriptor or the end of the data, and then the walk restarts.
 */
package com.zentatro.audio2;

import android.util.Log;

import com.zentatro.debug.DebugActivity;

public final class InterfaceDescriptor extends com.zentatro.audio2.Descriptor {
    private final String tag;
    private com.zentatro.audio2.EmptyDescriptor[] endpoints;
    private ConfigDescriptor config;
    private int nextOffset;

    InterfaceDescriptor(ConfigDescriptor c, int offset) {
        super(c, offset);
        this.tag = "DataMover";
        // -777 marks a walk not yet begun; the first call replaces it.
        this.nextOffset = -777;
        this.config = c;
        // Byte 1 must be the interface type 4; byte 4 sizes the endpoint array.
        if (this.getByte(1) != 4) {
            throw new IllegalArgumentException();
        }

        this.endpoints = new com.zentatro.audio2.EmptyDescriptor[this.getByte(4)];
    }

    public final com.zentatro.audio2.Descriptor nextSubDescriptor() {
        com.zentatro.audio2.ChildDescriptor sub = null;

        try {
            if (this.nextOffset == -777) {
                // Starts 9 bytes past the interface, so for an interface at 9 the first child is
                // read at 18.
                this.nextOffset = this.offset + 9;
                Log.d("DataMover", "Created Interface offset: " + this.offset + " secondary: " + this.nextOffset);
            }

            Log.d("DataMover", "getNextNonInterfaceSubDescriptor at: " + this.nextOffset);
            if (this.nextOffset > this.offset) {
                if (this.nextOffset < 0) {
                    sub = null;
                } else {
                    sub = new com.zentatro.audio2.ChildDescriptor(this, this.nextOffset);
                }

                // A child of length 7 at 18 moves nextOffset to 25. If a type-4 descriptor sits at
                // 25, the next call returns null and rewinds to 18 for a 9-byte interface.
                if (sub != null && sub.getByte(1) != 4) {
                    this.nextOffset += sub.getByte(0);
                } else {
                    if (sub == null) {
                        Log.d("DataMover", "next returned null at: " + this.nextOffset);
                    } else {
                        Log.d("DataMover", "Interface encountered at: " + this.nextOffset);
                    }

                    sub = null;
                }

                if (sub == null || this.nextOffset >= this.data.length) {
                    // Rewinds to just past this interface so the following call begins a new pass;
                    // when nextOffset only reached the end of the data, the current descriptor is
                    // still returned.
                    this.nextOffset = this.offset + this.getByte(0);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An out-of-range read leaves nextOffset unchanged, so later calls fail at the same
            // place.
            DebugActivity.lastError = e;
            sub = null;
        }

        Log.d("DataMover", "getNextNonInterfaceSubDescriptor returning: " + sub);
        return sub;
    }
}
