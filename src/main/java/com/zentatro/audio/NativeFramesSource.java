/*
 * Reads the device's preferred output buffer size and sample rate from AudioManager properties
 * once, at construction, and keeps them as fixed values.
 */
package com.zentatro.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

@TargetApi(17)
public final class NativeFramesSource extends FramesSource {

    private final int framesPerBuffer;
    private final int sampleRate;

    public NativeFramesSource(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        String framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

        int fpb = 64;
        int sr = 44100;

        // Defaults of 64 frames and 44100 Hz remain when a property is missing or unparsable;
        // because both parses share one try, a bad buffer size also leaves the rate at its
        // default.
        try {
            fpb = Integer.parseInt(framesPerBuffer);
            sr = Integer.parseInt(sampleRate);
        } catch (NumberFormatException ex) {
            Log.e("DelayEffectsPlus", "Error reading Native Properties: ", ex);
        }

        this.sampleRate  = sr;
        this.framesPerBuffer = fpb;
    }

    @Override
    public final int getFramesPerBuffer() {
        return this.framesPerBuffer;
    }

    public final int getSampleRate() {
        return this.sampleRate;
    }
}
