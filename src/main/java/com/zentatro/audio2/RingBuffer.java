/*
 * Fixed ring of preallocated transfer buffers passed from a writer to a reader. The writer fills
 * the slot from peekWrite and then calls commitWrite, and read returns the next filled slot. Both
 * indices point at the last slot used, so each operation works on index plus one, wrapping to 0.
 */
package com.zentatro.audio2;

public final class RingBuffer {
    public int count;
    public TransferBuffer[] buffers;
    private int capacity;
    private int readIndex;
    private int writeIndex;

    public RingBuffer(int capacity, int size) {
        this.readIndex = 0;
        this.writeIndex = 0;
        this.count = 0;
        this.capacity = capacity;
        this.readIndex = 0;
        this.writeIndex = 0;
        this.count = 0;
        this.buffers = new TransferBuffer[capacity];

        for (int index = 0; index < capacity; index++) {
            this.buffers[index] = new TransferBuffer(size);
        }

    }

    private synchronized boolean isEmpty() {
        return this.count == 0;
    }

    private synchronized boolean isFull() {
        return this.count == this.capacity;
    }

    public final TransferBuffer peekNext() {
        TransferBuffer peek = null;

        if (!this.isEmpty()) {
            // Returns the slot that read would return next, without consuming it.
            if (this.readIndex + 1 >= this.capacity) {
                peek = this.buffers[0];
            } else {
                peek = this.buffers[this.readIndex + 1];
            }
        }

        return peek;
    }

    public final synchronized TransferBuffer read() {
        TransferBuffer buffer = null;

        if (!this.isEmpty()) {
            this.count--;
            ++this.readIndex;
            if (this.readIndex >= this.capacity) {
                this.readIndex = 0;
            }

            // Returns null when empty. The slot itself is returned, not a copy, and once
            // capacity-1 unread commits are pending, peekWrite hands this same slot back to the
            // writer.
            buffer = this.buffers[this.readIndex];
        }

        return buffer;
    }

    public final synchronized void commitWrite() {
        // Committing into a full ring throws a checked Exception with message Overflow through
        // sneakyThrow, leaving count unchanged.
        if (this.isFull()) {
            throw RingBuffer.<RuntimeException>sneakyThrow(new Exception("Overflow"));
        }

        ++this.count;
        ++this.writeIndex;
        if (this.writeIndex >= this.capacity) {
            this.writeIndex = 0;
        }
    }

    public final synchronized TransferBuffer peekWrite() {
        return this.buffers[this.writeIndex + 1 >= this.capacity ? 0 : this.writeIndex + 1];
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
