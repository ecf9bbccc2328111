/*
 * Holds one reusable block of 160 16-bit samples with flags and timestamps; each new instance
 * takes the next serial number.
 */
package com.zentatro.audio;

public final class AudioBlock {

    public boolean ready = true;
    public int state =-2;
    public int length = 0;

    public long captureTime = 0;
    public long queueTime = 0;
    public long deadline = 0;

    public final short[] samples = new short[160];
    public final short[] scratch = new short[160];
    public final int serial = AudioBlock.nextSerial++;
    private static int nextSerial=0;


}
