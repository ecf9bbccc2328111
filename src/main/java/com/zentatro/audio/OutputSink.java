package com.zentatro.audio;

/**
 * Each implementation owns one writer thread. stop ends that thread; pause only idles it.
 */
public interface OutputSink {

    void start();
    void pause();
    void stop();
}
