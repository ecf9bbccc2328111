package com.zentatro.audio;

import android.content.SharedPreferences;

import com.zentatro.control.EffectController;

/**
 * Output through the native FastAudio engine.
 */

public final class NativeOutput implements OutputSink {
    final EffectController controller;
    final SampleRing buffer;
    final int sampleRate;
    final int bufferLength;

    final LatencyLimiter latencyLimiter;

    final long sleepSeconds;
    final int sleepNanos;
    private NativeWriter writer;

    volatile boolean running=false;
    volatile boolean stopRequested = false;
    FastAudio engine;
    /**
     * Return value of the last enqueue. trimBuffers adds it as an offset in samples.
     */
    int lastEnqueued = 0;

    public NativeOutput(EffectController controller, SharedPreferences prefs, SampleRing buffer, int sampleRate, int bufferLength) {
        this.controller = controller;
        this.buffer = buffer;
        this.sampleRate = sampleRate;
        this.bufferLength =  bufferLength;

        // Latency reduction
        // --------------
        // This is the maximum amount of delay to allow,
        // if we got more then we'll cut it down.
        this.latencyLimiter = new LatencyLimiter(prefs,sampleRate);

        // Higher latency settings sleep 2 ms when the ring is empty. Lower settings request a 300
        // ns sleep and poll far more often, at a higher CPU cost.
        String latencyLevel = prefs.getString("latencyKey","medium");
        if ("medium".equals(latencyLevel) || "high".equals(latencyLevel) || "very_high".equals(latencyLevel)) {
            this.sleepSeconds = 2;
            this.sleepNanos = 0;
        } else {
            this.sleepSeconds = 0;
            this.sleepNanos = 300;
        }
        // Constructing the writer creates the native engine and player now, before start().
        this.writer = new NativeWriter(this);

    }
    @Override
    public final void start() {
        // The thread starts only once. After pause, setting running resumes the existing
        // loop.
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
