/*
 * Background sender for the Wi-Fi output. The constructor opens the UDP socket toward the address
 * in the ipAddress preference. run takes blocks from the ring, applies effects and hands each
 * block's samples to sendBlock until a stop is requested.
 */
package com.zentatro.audio;

import android.os.Process;

final class WifiWriter extends Thread {
    final WifiOutput output;

    // recent blocks, most recent first
    private AudioBlock[] blockBuffer = new AudioBlock[200];

    public WifiWriter(WifiOutput output) {
        super();
        this.output = output;
        String ip = this.output.prefs.getString("ipAddress","192.168.0.4");
        // Any failure while connecting is swallowed so construction still completes; connect logs
        // its own resolve and socket errors.
        try {
            this.output.connect(ip);
        } catch (Throwable t) {
        }
    }
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        boolean running = this.output.running;
        while(!output.stopRequested) {
            if (this.output.running) {

                AudioBlock block = this.output.ring.take();
                if (block != null) {

                    // copy recent blocks into our local buffer
                    this.output.ring.copyRecent(blockBuffer);
                    blockBuffer[0] = block;

                    this.output.controller.processBlock(block);

                    // The whole samples array is passed, without block.length.
                    this.output.sendBlock(block.samples);

                } else {
                    try {
                        // An empty ring is polled every 2 ms, and the paused state every 5 ms.
                        Thread.sleep(2);
                    } catch (Exception e) {

                    }
                }
            } else {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {

                }
            }
        }
    }
}
