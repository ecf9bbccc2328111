/*
 * Feeds an AudioTrack from the shared ring on a background thread. The constructor builds a mono
 * 16-bit streaming track at the minimum buffer size and starts it playing. run takes blocks,
 * applies effects through the controller and writes them to the track until a stop is requested,
 * then stops and releases the track. Pausing mutes the track rather than stopping it.
 */
package com.zentatro.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

final class StandardWriter extends Thread {
    final StandardOutput output;

    // recent blocks, most recent first
    private AudioBlock[] blockBuffer = new AudioBlock[200];

    public StandardWriter(StandardOutput output) {
        super();
        this.output = output;

        // setup AudioTrack
        int bufSize = AudioTrack.getMinBufferSize(output.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d("usbEffects", "Writer got min buffer size: " + bufSize);
        Log.d("usbEffects", "Writer got native output rate: " + AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_SYSTEM));
        this.output.track = new AudioTrack(AudioManager.STREAM_MUSIC, output.sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 1, AudioTrack.MODE_STREAM);
        // play is called here, before the thread runs, so the track is already playing when the
        // first block is written.
        this.output.track.play();
    }

    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Tracks whether the volume is up, so setStereoVolume is called only when switching
        // between running and paused.
        boolean trackVolumeOn = false;
        while (!output.stopRequested) {

            if (output.running) {

                if (!trackVolumeOn) {
                    output.track.setStereoVolume(1.0f, 1.0f);
                    trackVolumeOn = true;
                }

                AudioBlock block = this.output.buffer.take();
                if (block != null) {

                    // copy recent blocks into our local buffer
                    this.output.buffer.copyRecent(blockBuffer);
                    blockBuffer[0] = block;

                    this.output.controller.processBlock(block);
                    // In MODE_STREAM, write blocks until the samples fit in the track's buffer,
                    // which paces this loop to playback.
                    output.track.write(block.samples, 0, block.length);
                } else {
                    try {
                        // An empty ring is polled every 2 ms.
                        Thread.sleep(2);
                    } catch (Exception e) {

                    }
                }
            } else {
                if (trackVolumeOn) {
                    this.output.track.setStereoVolume(0.0f, 0.0f);
                    trackVolumeOn = false;
                }

                try {
                    Thread.sleep(5);
                } catch (Exception e) {

                }
            }
        }
        // Stop and release run once, after the loop ends on stopRequested.
        this.output.track.stop();
        this.output.track.release();
    }
}
