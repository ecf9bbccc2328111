/*
 * When run, attaches the app's usbConnector to its surfaceView, reaching both through the waiter's
 * app.
 */
package com.zentatro;

final class BootPoster implements Runnable {
	final BootWaiter waiter;

	BootPoster(BootWaiter waiter) {
		this.waiter = waiter;
	}

	@Override
	public final void run() {
		waiter.app.usbConnector.attach(
				this.waiter.app.surfaceView);
	}
}
