/*
 * Descriptor holding no byte array, so every getter throws NullPointerException.
 */
package com.zentatro.audio2;

public final class EmptyDescriptor extends Descriptor {
    protected EmptyDescriptor() {
        super((byte[]) null);
    }
}
