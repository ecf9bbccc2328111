/*
 * Background thread that polls the app's surface view every two seconds until it reports ready. It
 * then posts a BootPoster to the main looper, so the USB attach runs on the main thread.
 */
package com.zentatro;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class BootWaiter extends Thread {
	final ZentaTro app;

	BootWaiter(ZentaTro app) {
		this.app = app;
	}

	@Override
	public final void run() {
		while (!app.surfaceView.isReady()) {
			try {
				Thread.sleep(2000);
			} catch (Exception err) {
				Log.e("zentaTro", "Error in bootup", err);
			}
		}
		try {
			new Handler(Looper.getMainLooper()).post(new BootPoster(this));
		} catch (Exception err) {
			Log.e("zentaTro", "Error in bootup", err);
		}
	}
}
