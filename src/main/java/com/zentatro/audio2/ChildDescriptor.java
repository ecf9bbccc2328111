/*
 * Descriptor view over its parent's byte array at a given offset.
 */
package com.zentatro.audio2;

final class ChildDescriptor extends Descriptor {
    ChildDescriptor(Descriptor parent, int index) {
        super(parent, index);
    }
}
