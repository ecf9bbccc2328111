package com.zentatro.audio;

import android.content.SharedPreferences;

/**
 * Used to limit the output buffer size.
 * Drops queued blocks when the buffered audio exceeds the
 * latency chosen in the preferences.
 */
public final class LatencyLimiter {
	
	private int maxLatencyMs = 60;
	private int targetBlocks = 5;
	private int sampleRate = 44100;

	public LatencyLimiter(SharedPreferences prefs, int sampleRate){ 
		this.sampleRate = sampleRate;
		String latencyTarget = prefs.getString("latencyKey", "medium");
		
		// choose the maximum latency in ms
		maxLatencyMs = 80; 
        // Missing or unknown values keep the 80 ms set above.
        if ("very_low".equals(latencyTarget))maxLatencyMs = 14;
        if ("low".equals(latencyTarget)) maxLatencyMs = 28;
        else if ("medium_low".equals(latencyTarget)) maxLatencyMs = 45;
        else if ("medium".equals(latencyTarget)) maxLatencyMs = 80;
        else if ("high".equals(latencyTarget)) maxLatencyMs = 120;
        else if ("very_high".equals(latencyTarget)) maxLatencyMs = 170;
        
        // Block count to trim down to, at 160 samples per block: 80 ms at 44100 Hz gives 3528000 /
        // 320000 = 11 blocks. That is about 40 ms, half the limit.
        targetBlocks = (int)(maxLatencyMs * this.sampleRate/(160*2000));
	}
	
	/**
	 * Used by NativeWriter: drops queued blocks when the queued audio
	 * plus the given offset exceeds the maximum latency.
	 */ 
	public final void trimBuffers(SampleRing buffer, int offset) {
        if (buffer != null) {
        	
            // Latency in ms of the queued blocks plus offset samples. For example, 10 blocks with
            // offset 0 at 44100 Hz give 1600 * 1000 / 44100 = 36 ms.
            int latency = ((buffer.count*160) + offset)*1000/sampleRate;
            // Nothing is dropped until the limit is exceeded. Trimming then goes down to
            // targetBlocks, well below the limit.
            if (latency > maxLatencyMs) {
                while (buffer.count > targetBlocks && buffer.count > 0) {
                    buffer.take();
                }
            }
        }
	}
	/**
	 * Used by UsbWriter to limit the delay of both buffers together.
	 */
	public final void trimBuffers(SampleRing input, SampleRing output) {
	    if (input != null) {
	        // output must not be null; only input is checked.
	        int latency = ((input.count+output.count)*160)*1000/sampleRate;
	        if (latency > maxLatencyMs) {
	            // Drains the input ring first, then the output ring, until together they hold at
	            // most targetBlocks.
	            while ((input.count + output.count) > targetBlocks && input.count > 0) {
	                input.take();
	            }
	            while ((input.count + output.count) > targetBlocks && output.count > 0) {
                    output.take();
                }
	        }
	    }
	}
}
