/*
 * Removes single-sample spikes in place by clamping each sample between the lowest and highest of
 * four neighbours: the two previous outputs and the two following inputs.
 */
package com.zentatro.audio2;

import com.zentatro.audio.AudioBlock;

public final class SampleSmoother {
    /**
     * Hold the previous output (minimum) and the one before it (maximum) across calls, so each
     * block starts from where the last one ended.
     */
    static short minimum = 0;
    static short maximum = 0;

    // Spike filter over the two previous outputs and the two following samples
    public static void smooth(AudioBlock block) {
        for (int index = 0; index < block.samples.length; index++) {
            short high = maximum;
            short low = maximum;
            if (minimum > high) {
                high = minimum;
            }
            if (minimum < low) {
                low = minimum;
            }

            short value = minimum;
            short afterNext = minimum;
            if (index < block.samples.length - 1) {
                value = block.samples[index + 1];
            }
            if (index < block.samples.length - 2) {
                afterNext = block.samples[index + 2];
            }

            if (value > high) {
                high = value;
            }
            if (value >= low) {
                value = low;
            }
            if (afterNext > high) {
                high = afterNext;
            }
            if (afterNext < value) {
                value = afterNext;
            }

            short current = block.samples[index];
            if (current <= high) {
                high = current;
            }
            // The result is the current sample clamped to that range, so with neighbours 10, 12,
            // 11 and 13 a 500 becomes 13. Near the block end, missing inputs are replaced by the
            // previous output.
            if (high >= value) {
                value = high;
            }

            block.samples[index] = value;
            maximum = minimum;
            minimum = value;
        }
    }
}
