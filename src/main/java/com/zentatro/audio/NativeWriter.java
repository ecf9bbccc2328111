/*
 * Consumer thread for the native output. The constructor creates and configures the FastAudio
 * engine before the thread starts. run then takes blocks from the shared ring, passes each through
 * the effect controller and enqueues its samples to the engine until a stop is requested, and
 * shuts the engine down on exit.
 */
package com.zentatro.audio;

import android.os.Process;
import android.util.Log;

final class NativeWriter extends Thread {
    final NativeOutput output;

    // recent blocks, most recent first
    private AudioBlock[] blockBuffer = new AudioBlock[200];

    public NativeWriter(NativeOutput output) {
        super();
        this.output = output;

        // Setup engine
        this.output.engine = new FastAudio();
        this.output.engine.createEngine();
        this.output.engine.setRate(output.sampleRate);
        this.output.engine.setBufLen(output.bufferLength);

        Log.e("usbEffects", "Setting native rate: "+output.sampleRate+" bufLen: "+output.bufferLength);
        this.output.engine.createBufferQueueAudioPlayer(false);
    }


    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        int usbReaderTick = 0;
        boolean trackVolumeOn = this.output.running;
        while (!output.stopRequested) {
            if (this.output.running) {

                AudioBlock block = this.output.buffer.take();
                if (block != null) {

                    // copy recent blocks into our local buffer
                    this.output.buffer.copyRecent(blockBuffer);
                    blockBuffer[0] = block;

                    this.output.controller.processBlock(block);

                    // Empty blocks are still processed but are not enqueued and do not advance the
                    // tick count.
                    if(block.length>0) {
                        this.output.lastEnqueued = this.output.engine.enqueue(block.samples);
                        usbReaderTick++;
                        // Trimming runs once every 1001 enqueued blocks, with enqueue's last
                        // return value added as a sample offset to the ring's queued audio.
                        if (usbReaderTick>1000){
                            // limit latency according to user's preference
                            this.output.latencyLimiter.trimBuffers(output.buffer, output.lastEnqueued);
                            usbReaderTick=0;
                        }
                    }
                } else {
                    try {
                        // The first argument is milliseconds, so the wait on an empty ring is 2 ms
                        // for medium, high and very_high latency, otherwise 300 ns.
                        Thread.sleep(this.output.sleepSeconds, this.output.sleepNanos);
                    } catch (Exception e) {

                    }
                }
            } else {
                try {
                    // While paused the loop polls every 5 ms until running is set again or a stop
                    // is requested.
                    Thread.sleep(5, 1);
                } catch (Exception e) {

                }
            }
        }
        // Runs only after the loop sees stopRequested, so stop takes effect at the next iteration.
        this.output.engine.shutdown();
    }
}
