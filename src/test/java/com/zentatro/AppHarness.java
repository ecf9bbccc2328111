package com.zentatro;

import com.zentatro.control.ChannelManager;
import com.zentatro.effects.KnobSettings;
import com.zentatro.stubs.HostRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts and stops the app as its host would, for the tests. */
public final class AppHarness {
	private AppHarness() {
	}

	/** A restart of the app's process: the singletons are built again from the preferences. */
	public static void freshSingletons() {
		ReflectionHelpers.setStaticField(ChannelManager.class, "instance", null);
		ReflectionHelpers.setStaticField(KnobSettings.class, "instance", null);
	}

	public static ActivityController<ZentaTro> start() {
		ActivityController<ZentaTro> controller = Robolectric.buildActivity(ZentaTro.class).setup();
		HostRunner.showSurface(controller.get());
		return controller;
	}

	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			HostRunner.runFor(50);
		}
		return true;
	}

	public static ConnectionState state(ZentaTro app) {
		return ReflectionHelpers.getField(app.surfaceView, "usbState");
	}

	/** Closes the app and waits until its audio thread has let the device go. */
	public static void stop(ActivityController<ZentaTro> controller) throws InterruptedException {
		controller.pause().stop().destroy();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("DoItThread".equals(thread.getName())) {
				thread.join(10000);
			}
		}
		clearDeviceProperties();
	}

	/** Drops the stand-ins' zentatro.* system properties a test set. */
	public static void clearDeviceProperties() {
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("zentatro.")) {
				System.clearProperty(key);
			}
		}
	}

	/** A raw 16-bit little-endian mono sine of the given frequency and amplitude, one second at 48000. */
	public static Path sine(int hertz, int amplitude) throws IOException {
		byte[] raw = new byte[96000];
		for (int i = 0; i < 48000; i++) {
			short s = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hertz * i / 48000.0));
			raw[2 * i] = (byte) s;
			raw[2 * i + 1] = (byte) (s >> 8);
		}
		Path file = Files.createTempFile("sine", ".raw");
		Files.write(file, raw);
		return file;
	}
}
