/*
 * Fixed-size byte payload plus public index and timestamp fields; index starts at -1.
 */
package com.zentatro.audio2;

public final class TransferBuffer {
    public final byte[] data;
    public int index;
    public long timestamp;

    public TransferBuffer(int byteCount) {
        this.index = -1;
        this.timestamp = 0L;
        this.data = new byte[byteCount];
    }
}
