package com.zentatro.audio;

import android.os.Process;

/**
 * Background-priority thread that burns CPU while active. Each outer pass lasts about sleepMillis
 * (100 ms).
 */
public final class CpuLoadThread extends Thread {
	volatile boolean active=false;
	long maxNanos = 4000000;
	long sleepMillis = 100;
	volatile boolean running=true;

	public final void activate() {
		this.active = true;
	}
	/**
	 * Ends the thread after the current pass. It does not clear active.
	 */
	public final void deactivate() {
		this.running = false;
	}
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		/* A simple thread for generating CPU load */
		while (running) {
			try {
				// load time spent in this window so far
				long passNanos = 0;
				long start = System.currentTimeMillis();
				while (System.currentTimeMillis() - start < sleepMillis){
					// Repeats the ten-step calculation until the passes together take at least
					// maxNanos (4 ms). passNanos then stays set, so the remaining 20 ms steps in
					// the same window add no load.
					while(active && passNanos < maxNanos) {
						long startTime = System.nanoTime();
						double acc = 1;
						double sum = 0;
						int divisor = 1;
						for (int i = 0; i < 10; i++) {
							long now = System.nanoTime();
							sum += acc * 74225403.8144 / 100.67656;
							divisor++;
							acc = Math.pow((sum / divisor + now/3) / now, 7.9873);
						}
						passNanos += System.nanoTime() - startTime;
					}
					Thread.sleep(20);
				}

			} catch(Throwable t) {}
		}
	}

}
