package com.zentatro.audio2;

/**
 * The constants have no explicit codes and differ only by declaration position, 0 through 3.
 */
public enum SubclassType {
    /**
     * Undefined
     */
    SUCLASS_UNDEFINED,
    /**
     * Control
     */
    AUDIO_CONTROL,
    /**
     * Audio streaming
     */
    AUDIO_STREAMING,
    /**
     * Midi streaming
     */
    MIDI_STREAMING
}
