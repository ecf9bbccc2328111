package com.zentatro.audio;

/**
 * Used below API 17, where the output frames-per-buffer property cannot be queried.
 */
final class DefaultFramesSource extends FramesSource {

    @Override
    public final int getFramesPerBuffer() {
        return 64; // fallback when the native value can't be queried
    }
}
