/*
 * Runs the whole app under Robolectric with a USB audio device supplied by HostRunner and
 * UsbAudioDeviceShadow. setUp rebuilds the singletons and points the device's input at a
 * one-second 1000 Hz sine and its output at a temporary file. AudioTrack writes are appended to
 * that same file, so every output type can be read back the same way. Each test plugs in a device,
 * starts the activity and waits on the surface view's connection state. tearDown stops the app and
 * waits for its audio thread, so the next test finds the device free. play() and
 * assertProcessedSine check the level and pitch of what came out.
 */
package com.zentatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zentatro.debug.DebugActivity;
import com.zentatro.render.EffectsView;
import com.zentatro.stubs.HostRunner;
import com.zentatro.stubs.OutputFile;
import com.zentatro.stubs.ScreenTextShadow;
import com.zentatro.stubs.UsbAudioDeviceShadow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** The start, USB streaming and the outputs, from ZentaTro with the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
	/**
	 * Bus 1, address 2.
	 */
	private static final String DEVICE = "/dev/bus/usb/001/002";
	/**
	 * Passes each AudioTrack write to OutputFile.append, so the standard output's sound lands
	 * where the other outputs' sound is read from.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) ->
			OutputFile.append(bytes, 0, bytes.length);
	private Context context;
	private Path out;
	private ActivityController<ZentaTro> app;

	@Before
	public void setUp() throws Exception {
		// Without this, preferences written by a test would not reach singletons built by an
		// earlier test.
		AppHarness.freshSingletons();
		context = RuntimeEnvironment.getApplication();
		out = Files.createTempFile("out", ".raw");
		System.setProperty("zentatro.out", out.toString());
		// At 48000, a 1000 Hz sine repeats every 48 samples and peaks at 1000.
		System.setProperty("zentatro.in", AppHarness.sine(1000, 1000).toString());
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void tearDown() throws Exception {
		if (app != null) {
			// stop also clears the zentatro.* properties that a test set.
			AppHarness.stop(app);
		}
		ShadowAudioTrack.removeAudioDataListener(speaker);
	}

	private ZentaTro startPlaying() {
		app = AppHarness.start();
		// The long limit covers opening the device and starting the stream.
		assertTrue(AppHarness.waitFor(() -> AppHarness.state(app.get()) == ConnectionState.PLAYING, 15000));
		return app.get();
	}

	@Test
	public void startShowsTheMainScreenSayingNoUsbWithoutADevice() {
		app = AppHarness.start();
		ViewGroup content = app.get().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof EffectsView);
		assertTrue(AppHarness.waitFor(() -> ScreenTextShadow.shown().contains("No USB Detected"), 5000));
		// The channel number is padded to two places before the channel's name.
		assertTrue(ScreenTextShadow.shown().contains("1  demo clean"));
	}

	@Test
	public void anAttachedDeviceStreamsAtTheChosenRateAndVolumeUntilDetached() {
		// commit rather than apply, so the values are stored before the app starts and reads them.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sampleRatePrefKey", "48000_rate")
				.putInt("usbInVolume", 40).commit();
		UsbDevice device = HostRunner.plugIn(context, DEVICE);
		startPlaying();
		assertTrue(AppHarness.waitFor(() -> UsbAudioDeviceShadow.framesIn() > 4800, 5000));
		assertEquals(48000, UsbAudioDeviceShadow.rate(0x81));
		// 40 % of the range from the device's minimum to the app's floor of 5000 for the maximum.
		assertEquals((int) (-4096 + 9096 * 0.4f), UsbAudioDeviceShadow.control(2, 2, 0));

		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		String info = debugText(debug);
		assertTrue(info, info.contains("Last sample rate: 48000"));
		// 98 bytes per packet is 49 frames of 16-bit mono.
		assertTrue(info, info.contains("Last InPacketSz: 98"));

		DataMover mover = ReflectionHelpers.getField(app.get().usbConnector, "mover");
		HostRunner.unplug(context, device);
		assertTrue(AppHarness.waitFor(() -> AppHarness.state(app.get()) == ConnectionState.DISCONNECTED, 5000));
		assertTrue(AppHarness.waitFor(() -> ScreenTextShadow.shown().contains("No USB Detected"), 5000));
		// The load thread that medium latency runs ends with the stream.
		assertTrue(AppHarness.waitFor(() -> !mover.cpuLoad.isAlive(), 2000));
	}

	@Test
	public void aTwentyFourBitDeviceStreamsOnePacketPerTransfer() {
		// Set before plugIn and start, so the device describes itself as 24-bit stereo when it is
		// opened.
		System.setProperty("zentatro.bits", "24");
		System.setProperty("zentatro.channels", "2");
		HostRunner.plugIn(context, DEVICE);
		startPlaying();
		DataMover mover = ReflectionHelpers.getField(app.get().usbConnector, "mover");
		assertEquals(3, mover.bytesPerSample);
		// Compared with two packets per transfer for the 16-bit device in DataMoverTest.
		assertEquals(1, mover.isoPacketCount);
		assertTrue(AppHarness.waitFor(() -> UsbAudioDeviceShadow.framesIn() > 4800, 5000));
	}

	@Test
	public void aDevicePluggedInLaterOpensOnceTheUserGrantsPermission() {
		app = AppHarness.start();
		UsbDevice device = HostRunner.audioDevice(DEVICE);
		UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Listed without permission: the attach broadcast alone must leave the app disconnected.
		shadowOf(usb).addOrUpdateUsbDevice(device, false);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		HostRunner.runFor(500);
		assertEquals(ConnectionState.DISCONNECTED, AppHarness.state(app.get()));
		// Permission is granted first, so the permission broadcast that follows finds the device
		// usable.
		shadowOf(usb).addOrUpdateUsbDevice(device, true);
		context.sendBroadcast(new Intent(UsbAudioConnector.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		assertTrue(AppHarness.waitFor(() -> AppHarness.state(app.get()) == ConnectionState.PLAYING, 15000));
	}

	static String debugText(DebugActivity debug) {
		ViewGroup scroll = (ViewGroup) ((ViewGroup) debug.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup layout = (ViewGroup) scroll.getChildAt(0);
		// Checks the layout (a scroll view holding a text view and then a button) before its text
		// is read, so a changed layout fails plainly.
		assertTrue(layout.getChildAt(1) instanceof Button);
		return ((TextView) layout.getChildAt(0)).getText().toString();
	}

	@Test
	public void aDeviceErrorShowsUsbErrorAndItsMessage() {
		// The USB manager lists the device at an address where the native library finds none.
		System.setProperty("zentatro.device", "/dev/bus/usb/001/009");
		HostRunner.plugIn(context, DEVICE);
		app = AppHarness.start();
		assertTrue(AppHarness.waitFor(() -> ScreenTextShadow.shown().contains("USB ERROR:"), 15000));
		assertTrue(ScreenTextShadow.shown().contains("Failed to find device"));
	}

	/** Streams through the given output for a while and returns what it played, as 16-bit samples. */
	private short[] play(String outputType, ByteOrder order) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("output_type", outputType)
				.putString("ipAddress", "127.0.0.1").commit();
		// With Wi-Fi off, a Wi-Fi output choice would fall back to the standard output.
		HostRunner.setWifi(context, true);
		HostRunner.plugIn(context, DEVICE);
		Thread wifi = HostRunner.receiveWifi(startPlaying());
		HostRunner.runFor(1500);
		// Stopping before reading means the audio thread has finished writing the file.
		AppHarness.stop(app);
		app = null;
		// Only when a receiving thread was started, and only after the app has stopped sending.
		if (wifi != null) {
			wifi.interrupt();
		}
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(out)).order(order);
		short[] samples = new short[bytes.remaining() / 2];
		bytes.asShortBuffer().get(samples);
		// assertProcessedSine reads 4800 samples plus one, starting halfway through, so it needs
		// more than 9600.
		assertTrue("only " + samples.length + " samples", samples.length > 9600);
		return samples;
	}

	/**
	 * The clean channel's input gain (knob 0 at 0.2, times 8) lifts the 1000 sine to about 1600, and
	 * the tone keeps its pitch: the given number of periods in 4800 samples.
	 */
	private static void assertProcessedSine(short[] samples, int periods) {
		int peak = 0;
		int crossings = 0;
		// The window starts halfway in, well after the stream has started.
		for (int i = samples.length / 2; i < samples.length / 2 + 4800; i++) {
			peak = Math.max(peak, Math.abs(samples[i]));
			// Each rise from negative to non-negative counts one period.
			if (samples[i] < 0 && samples[i + 1] >= 0) {
				crossings++;
			}
		}
		// A band around 1600, the sine's expected level.
		assertTrue("peak " + peak, peak > 1450 && peak < 1700);
		assertEquals(periods, crossings, 5);
	}

	@Test
	public void standardOutputPlaysTheProcessedSignal() throws Exception {
		// 1000 Hz over 4800 samples at 48000 is 0.1 s, so 100 periods.
		assertProcessedSine(play("standard_output", ByteOrder.LITTLE_ENDIAN), 100);
	}

	@Test
	public void nativeOutputPlaysTheProcessedSignal() throws Exception {
		assertProcessedSine(play("native_output", ByteOrder.LITTLE_ENDIAN), 100);
	}

	@Test
	public void usbOutputSendsTheProcessedSignalBackToTheDevice() throws Exception {
		assertProcessedSine(play("usb_output", ByteOrder.LITTLE_ENDIAN), 100);
	}

	@Test
	public void wifiOutputSendsTheProcessedSignalAsUdpPackets() throws Exception {
		// Resampled from 48000 to 44100: 4800 samples span 109 ms.
		assertProcessedSine(play("wifi_output", ByteOrder.BIG_ENDIAN), 109);
		// 294 bytes is one packet of 147 samples, so the file holds only whole packets.
		assertEquals(0, Files.size(out) % 294);
	}
}
