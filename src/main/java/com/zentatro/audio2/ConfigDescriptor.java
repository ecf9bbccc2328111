/*
 * Wraps a configuration descriptor at the start of a raw byte array and locates interface
 * descriptors inside it. findInterface steps from descriptor to descriptor by length byte. On the
 * way it caches each alternate-0 interface by its number, and it returns the one matching the
 * requested number and alternate; any exception becomes a null result.
 */
package com.zentatro.audio2;

import com.zentatro.debug.DebugLog;

public final class ConfigDescriptor extends com.zentatro.audio2.Descriptor {
    private transient InterfaceDescriptor[] interfaces;
    private transient int[] interfaceAlts;

    public ConfigDescriptor(byte[] data) {
        super(data);
        // Byte 1 is the descriptor type and must be 2; byte 4 sizes the interface cache.
        if (this.getByte(1) != 2) {
            throw new IllegalArgumentException();
        }

        this.interfaces = new InterfaceDescriptor[this.getByte(4)];
        this.interfaceAlts = new int[this.interfaces.length];
    }

    public final InterfaceDescriptor findInterface(int id, int alt) {
        int attempts = 1;
        InterfaceDescriptor intface;

        try {
            DebugLog.logDebug("ConfDesc", "Looking for interface: " + id + " alt: " + alt);
            synchronized (this) {
                if (this.interfaces == null) {
                    DebugLog.logDebug("ConfDesc", "had null interfaces");
                    this.interfaces = new InterfaceDescriptor[this.getByte(4)];
                    this.interfaceAlts = new int[this.interfaces.length];
                }

                // A cached entry is used only when alt equals interfaceAlts, which stays all zero
                // here, so every other alternate rescans from the configuration's own offset.
                if (this.interfaces[id] == null || alt != this.interfaceAlts[id]) {
                    int pos = this.offset;
                    intface = null;

                    do {
                        attempts++;
                        // Caps the walk at 198 steps, so a zero length byte cannot loop forever.
                        if (attempts > 199) {
                            return null;
                        }

                        // Step over the current descriptor using its length byte
                        if (this.data.length < pos) {
                            pos = -1;
                        } else {
                            // Adds the current length byte, so a 9-byte configuration at 0 moves
                            // pos to 9; pos is kept only when bytes pos to pos+2 exist, otherwise
                            // the search ends with null.
                            pos = (this.data[pos] & 0xff) + pos;
                            if (this.data.length <= pos + 2) {
                                pos = -2;
                            }
                        }

                        if (pos < 0) {
                            return null;
                        }

                        // Descriptor type 4 is an interface descriptor
                        if ((pos < 0 ? -1 : this.data[pos + 1] & 0xff) == 4) {
                            if (intface == null) {
                                intface = new InterfaceDescriptor(this, pos);
                            } else {
                                // An unmatched interface object is reused at the new offset, but a
                                // cached one is dropped so that its offset never moves.
                                intface.offset = pos;
                            }

                            // Bytes 2 and 3 are the interface number and alternate; a number past
                            // the cache size throws, and the lookup returns null.
                            int number = intface.getByte(2);
                            int setting = intface.getByte(3);
                            if (this.interfaces[number] == null && setting == this.interfaceAlts[number]) {
                                this.interfaces[number] = intface;
                                if (number != id || alt != setting) {
                                    intface = null;
                                    continue;
                                }
                            }

                            if (number == id && alt == setting) {
                                return intface;
                            }
                        }
                    } while (pos > 0);

                    return null;
                }

                intface = this.interfaces[id];
            }
        } catch (Exception e) {
            DebugLog.logDebug("ConfDesc", "ignoring exception: " + e.getMessage());
            intface = null;
        }

        return intface;
    }

    @Override
    public final Object clone() {
        // The copy shares the same byte array but starts with an empty cache.
        return new ConfigDescriptor(this.data);
    }
}
