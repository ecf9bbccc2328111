/*
 * Stand-in for the "native-audio-jni" engine behind com.zentatro.audio.FastAudio, which this
 * machine lacks: enqueued samples are appended to the output file (OutputFile) as 16-bit
 * little-endian mono.
 */
package com.zentatro.stubs;

import com.zentatro.audio.FastAudio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FastAudio.class)
public class FastAudioShadow {
	@Implementation
	protected void createEngine() {
	}

	@Implementation
	protected void createBufferQueueAudioPlayer(boolean isOutput) {
	}

	@Implementation
	protected void setBufLen(int len) {
	}

	@Implementation
	protected void setRate(int frameRate) {
	}

	/** Returns how many samples the engine holds after queueing: the ones just written out. */
	@Implementation
	protected int enqueue(short[] buf) {
		OutputFile.append(OutputFile.toBytes(buf, 0, buf.length), 0, buf.length * 2);
		return buf.length;
	}

	@Implementation
	protected void shutdown() {
	}
}
