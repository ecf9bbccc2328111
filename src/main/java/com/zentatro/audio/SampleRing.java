package com.zentatro.audio;

// Ring of audio blocks that are reused in round-robin fashion.

public final class SampleRing {
    /**
     * All blocks are allocated once and reused. A taken block gets overwritten when the writer
     * wraps around to its slot. count stays between 0 and capacity.
     */
    public AudioBlock[] blocks;
    public int count=0;

    private int capacity;
    private int readIndex =0;
    private int writeIndex =0;
    // handed out by peek while the ring is full, so unread blocks are not overwritten
    private final AudioBlock overflow = new AudioBlock();
    private boolean overflowPeeked = false;

    public SampleRing(int ringSize) {
        this.capacity = ringSize;
        this.readIndex =0;
        this.writeIndex =0;
        this.count =0;
        this.blocks = new AudioBlock[capacity];
        for (int i=0; i<ringSize; i++) {
            this.blocks[i]=new AudioBlock();
        }
    }

    private synchronized boolean isEmpty(){
        return count==0;
    }

    public final synchronized AudioBlock take() {
        if(!isEmpty()) {
            count--;
            // readIndex is advanced before the read, so it always points at the last block taken.
            readIndex = (readIndex +1) % capacity;
            return blocks[readIndex];
        } else {
            return null; /// means empty
        }
    }

    // fills the buffer with the 200 most recent blocks, newest first
    public final synchronized void copyRecent(AudioBlock[] buffer){
        // Starts at the last taken block and walks backwards, wrapping at 0. buffer needs at least
        // 200 entries. If capacity is below 200, blocks repeat.
        int idx = readIndex;
        for (int i=0; i<200; i++){
            buffer[i] = blocks[idx];
            idx--; if(idx<0) idx=capacity-1; if (idx>=capacity) idx=0;
        }
    }

    /// Does not actually enter the data, just puts it in to the queue!
    /// .peek() to get the buffer to use to write, as soon as it's ready,
    /// .commit() to update the ring buffer.

    public final synchronized void commit(){
        // writeIndex does not move while full, and peek hands out the overflow block instead of
        // the next unread one; a block written there is discarded even if the ring has room now.
        if (count==capacity || overflowPeeked) {
            /// ring is full: the block just written is discarded
        } else {
            count++;
            writeIndex = (writeIndex +1) % capacity;
        }
    }

    public final synchronized AudioBlock peek(){
        // The producer fills the slot after writeIndex, and commit() then publishes it.
        overflowPeeked = count==capacity;
        if (overflowPeeked) return overflow;
        int peekIndex =(writeIndex +1) % capacity;
        return blocks[peekIndex];
    }
}
