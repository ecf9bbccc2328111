/*
 * Stand-in support for AudioTrack: Robolectric's ShadowAudioTrack hands byte writes to its data
 * listeners but not write(short[]); this hands the short samples on as little-endian bytes.
 */
package com.zentatro.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioTrackShortWriteShadow extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
			boolean isBlocking) {
		byte[] bytes = OutputFile.toBytes(audioData, offsetInShorts, sizeInShorts);
		int written = native_write_byte(bytes, 0, bytes.length, AudioFormat.ENCODING_PCM_16BIT, isBlocking);
		return written < 0 ? written : written / 2;
	}
}
