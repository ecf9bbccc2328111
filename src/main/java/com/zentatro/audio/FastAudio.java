/*
 * Java interface to a native buffer-queue audio player; the constructor loads the JNI library and
 * only logs a failure, so a missing library shows up when a native method is first called.
 */
package com.zentatro.audio;

import android.util.Log;

/**
 * Native buffer queue audio player.
 */
public class FastAudio {

	public FastAudio() { 
		Log.d("FastAudio", "Begin main loop.");
		try {
			System.loadLibrary("native-audio-jni"); // jni library
		} catch(Throwable t) { 
			Log.e("FastAudio", "Failed loading library", t);
		}
	}
	public native void createEngine();
	public native void createBufferQueueAudioPlayer(boolean isOutput);
	public native void setBufLen(int len);
	public native int  enqueue(short[] buf);
	public native void setRate(int frameRate);
	public native void shutdown();
	
}
