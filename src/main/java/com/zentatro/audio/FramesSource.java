/*
 * Supplies the frames-per-buffer count used as the native engine's buffer length.
 */
package com.zentatro.audio;

public abstract class FramesSource {

    public abstract int getFramesPerBuffer();
}
