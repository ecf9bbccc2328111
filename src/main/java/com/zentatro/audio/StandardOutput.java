package com.zentatro.audio;

import android.media.AudioTrack;

import com.zentatro.control.EffectController;

/**
 * Output through AudioTrack.
 * Uses a "poll thread" to feed the track.
 */

public final class StandardOutput implements OutputSink{
    final EffectController controller;
    final SampleRing buffer;

    final int sampleRate;
    private StandardWriter writer;

    volatile boolean running=false;
    volatile boolean stopRequested = false;

    AudioTrack track;

    /**
     * Constructing the writer also builds and starts playing the AudioTrack, before start() is
     * called.
     */
    public StandardOutput(EffectController controller, SampleRing buffer, int sampleRate) {
        this.controller = controller;
        this.buffer = buffer;
        this.sampleRate = sampleRate;
        this.writer = new StandardWriter(this);
    }

    @Override
    public final void start() {
        // The writer thread is started only once. After pause, start just sets running again
        // and the idle loop resumes.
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
    public final void stop(){
        running = false;
        stopRequested = true;
    }
}
