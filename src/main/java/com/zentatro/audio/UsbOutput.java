package com.zentatro.audio;

import android.content.SharedPreferences;

import com.zentatro.control.EffectController;

/**
 * Output that passes processed blocks on to the USB output ring.
 */

public final class UsbOutput implements OutputSink {
    final EffectController controller;

    final SampleRing inputRing;
    final SampleRing outputRing;

    final LatencyLimiter latencyLimiter;
    final long sleepSeconds;
    final int sleepNanos;
    private UsbWriter writer;

    volatile boolean running=false;
    volatile boolean stopRequested = false;

    /**
     * inputRing is taken from and processed. outputRing receives the processed copies.
     */
    public UsbOutput(EffectController controller, SharedPreferences prefs, SampleRing inputRing, SampleRing outputRing, int sampleRate) {
        this.controller = controller;
        this.inputRing = inputRing;
        this.outputRing = outputRing;

        // Latency reduction
        // --------------
        // This is the maximum amount of delay to allow,
        // if we got more then we'll cut it down in the UsbWriter thread.
        this.latencyLimiter = new LatencyLimiter(prefs,sampleRate);

        // Same empty-ring sleep choice as NativeOutput: 2 ms for higher latency, 300 ns otherwise.
        String latencyLevel = prefs.getString("latencyKey","medium");
        if ("medium".equals(latencyLevel) || "high".equals(latencyLevel) || "very_high".equals(latencyLevel)) {
            this.sleepSeconds=2;
            this.sleepNanos=0;
        } else {
            this.sleepSeconds=0;
            this.sleepNanos=300;
        }
        // The writer thread is created here and started on the first start().
        this.writer = new UsbWriter(this);
    }

    @Override
    public final void start() {
        if (this.writer.getState() == Thread.State.NEW) {
            this.writer.start();
        }
        running = true;
    }
    @Override
    public final void pause() {
        running = false;
    }
    @Override
    public final void stop() {
        running = false;
        stopRequested = true;
    }
}
