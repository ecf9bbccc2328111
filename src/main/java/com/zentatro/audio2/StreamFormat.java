package com.zentatro.audio2;

import java.util.ArrayList;

/**
 * One streaming format offered by an alternate setting: its interface, channels, bit resolution,
 * the supported rates among 44100 and 48000, and the endpoint's max packet size.
 */
public final class StreamFormat {
    public final int interfaceNumber;
    public final int alternate;
    public final int channels;
    public final int bits;
    public final int config;
    public final int terminalId;
    public final ArrayList<Integer> sampleRates = new ArrayList<>();
    public boolean isDiscrete = false;
    public int maxPacketSize = 0;

    public StreamFormat(int interfaceNumber, int alternate, int channels, int bits, int config, int terminalId) {
        this.interfaceNumber = interfaceNumber;
        this.alternate = alternate;
        this.channels = channels;
        this.bits = bits;
        this.config = config;
        this.terminalId = terminalId;
    }
}
