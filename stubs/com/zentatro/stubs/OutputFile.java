/*
 * Stand-in support: the file that plays the part of the speaker. Every stand-in output (the USB
 * device's OUT endpoint, the FastAudio engine, AudioTrack through the host) appends what it is
 * given to the file named by the system property "zentatro.out"; without it, output is counted
 * and dropped.
 */
package com.zentatro.stubs;

import java.io.FileOutputStream;
import java.io.IOException;

public final class OutputFile {
	private static long bytesWritten = 0;

	private OutputFile() {
	}

	public static synchronized void append(byte[] data, int offset, int length) {
		bytesWritten += length;
		String name = System.getProperty("zentatro.out");
		if (name == null || length <= 0) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(name, true)) {
			out.write(data, offset, length);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + name, e);
		}
	}

	/** Little-endian 16-bit bytes of the samples, the layout AudioTrack and the engine play. */
	public static byte[] toBytes(short[] samples, int offset, int count) {
		byte[] bytes = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			bytes[2 * i] = (byte) samples[offset + i];
			bytes[2 * i + 1] = (byte) (samples[offset + i] >> 8);
		}
		return bytes;
	}

	public static synchronized long bytesWritten() {
		return bytesWritten;
	}
}
