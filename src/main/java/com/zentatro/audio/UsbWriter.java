/*
 * Moves blocks from the USB input ring to the output ring on a background thread. Each block it
 * takes is run through the effect controller, and its samples are copied into the slot that the
 * output ring hands out by peek, then committed. Processing begins only once running is set and
 * more than five blocks have queued. Every 1001 committed blocks, the latency limiter trims both
 * rings together.
 */
package com.zentatro.audio;

import android.os.Process;
import android.util.Log;

final class UsbWriter extends Thread {
    final UsbOutput output;

    // recent blocks, most recent first
    private AudioBlock[] blockBuffer = new AudioBlock[200];

    public UsbWriter(UsbOutput output) {
        super();
        this.output = output;
    }

    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Set once and never cleared, so the initial fill wait happens only before the first run;
        // later pauses resume without it.
        boolean readerStarted = false;
        int usbReaderTick = 0;
        while (!output.stopRequested) {

            if (this.output.running && readerStarted) {
                try {
                    AudioBlock block = this.output.inputRing.take();
                    if (block != null) {

                        // copy recent blocks into our local buffer
                        this.output.inputRing.copyRecent(blockBuffer);
                        blockBuffer[0] = block;

                        // process effects
                        this.output.controller.processBlock(block);

                        // copy the processed block into the output ring
                        AudioBlock processedBlock = this.output.outputRing.peek();

                        // When the output ring is full, peek returns a spare block and commit
                        // discards it, so the processed block is dropped.
                        if (block.length > 0 && processedBlock != null) {
                            processedBlock.length = block.length;
                            processedBlock.ready = block.ready;
                            // Only block.length samples are copied, so a shorter block leaves the
                            // earlier samples past that length in the reused slot.
                            System.arraycopy(block.samples,0,processedBlock.samples,0, block.length);
                            this.output.outputRing.commit();
                            usbReaderTick++;
                            // Counter must exceed 1000, so trimming happens on every 1001st
                            // committed block.
                            if (usbReaderTick>1000) {
                                // limit latency according to user's preference
                                this.output.latencyLimiter.trimBuffers(output.inputRing, output.outputRing);
                                usbReaderTick=0;
                            }
                        }
                    } else {
                        try {
                            // The first argument is milliseconds: 2 ms for medium, high and
                            // very_high latency, otherwise 300 ns.
                            Thread.sleep(this.output.sleepSeconds, this.output.sleepNanos);
                        } catch (Exception e) {

                        }
                    }
                } catch (Exception e) {
                    // An exception in one block is logged and the loop continues with the next.
                    Log.e("usbEffects", "Error in USBWriter Thread: " + e.getMessage(), e);
                }
            } else {
                // wait for the input ring to fill before starting
                if (!readerStarted && this.output.inputRing.count>5) {
                    // This branch also runs while paused, so the threshold can be passed before
                    // start; processing then begins on the first iteration that sees running.
                    readerStarted = true;
                }
                try {
                    Thread.sleep(5, 1);
                } catch (Exception e) {

                }
            }
        }
    }
}
