/*
 * Covers three parts of the output path. OutputFactory.create picks a sink from the stored
 * output_type, the Wi-Fi flag and the USB connection, falling back to StandardOutput. WifiOutput's
 * packets are read back on its own socket to check their byte order and resampling. RingBuffer
 * refuses a write once it is full. setUp rebuilds ChannelManager from fresh preferences so each
 * test starts from them.
 */
package com.zentatro.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zentatro.AppHarness;
import com.zentatro.audio2.RingBuffer;
import com.zentatro.control.ChannelManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Choosing the output, Wi-Fi packets, and the transfer ring. */
@RunWith(RobolectricTestRunner.class)
public class OutputsTest {
	private Context context;
	private SharedPreferences prefs;
	private ChannelManager channels;
	/**
	 * One ring is shared by every sink created in a test.
	 */
	private final SampleRing ring = new SampleRing(10);

	@Before
	public void setUp() {
		AppHarness.freshSingletons();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		channels = ChannelManager.getInstance(context, null, 48000);
	}

	private OutputSink create(String type, boolean wifi, boolean usbConnected) {
		// The preferences are committed before create reads them.
		prefs.edit().putString("output_type", type).putString("ipAddress", "127.0.0.1").commit();
		return OutputFactory.create(channels, prefs, wifi, context, ring, new SampleRing(10), usbConnected, 48000);
	}

	@Test
	public void theOutputTypeChoosesTheOutputAndFallsBackToStandard() {
		OutputSink wifi = create("wifi_output", true, false);
		assertTrue(wifi instanceof WifiOutput);
		// Stopping frees the socket's port before the next WifiOutput tries to bind it.
		wifi.stop();
		assertTrue(create("usb_output", false, true) instanceof UsbOutput);
		assertTrue(create("native_output", false, false) instanceof NativeOutput);
		assertTrue(create("standard_output", false, false) instanceof StandardOutput);
		// A USB choice with no connected device, and a Wi-Fi choice with Wi-Fi off, both give
		// StandardOutput; only the Wi-Fi case's dialog is checked.
		assertTrue(create("usb_output", false, false) instanceof StandardOutput);
		assertTrue(create("wifi_output", false, false) instanceof StandardOutput);
		assertEquals("Wifi not present - reverting to standard output.", ((TextView) ShadowAlertDialog
				.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void everyOutputResumesAfterAPause() {
		for (String type : new String[] {"standard_output", "native_output", "usb_output", "wifi_output"}) {
			// Both flags are true, so each type builds its own sink rather than the fallback.
			OutputSink sink = create(type, true, true);
			sink.start();
			sink.pause();
			sink.start();
			sink.stop();
		}
	}

	/** The output binds port 17777 and sends to ipAddress:17777, so its packets come back to its own socket. */
	private static byte[] received(WifiOutput output, short[] block) throws Exception {
		DatagramSocket socket = ReflectionHelpers.getField(output, "socket");
		// A packet that never arrives fails after 2 s instead of blocking the test.
		socket.setSoTimeout(2000);
		output.sendBlock(block);
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		socket.receive(packet);
		output.stop();
		return java.util.Arrays.copyOf(packet.getData(), packet.getLength());
	}

	@Test
	public void wifiPacketsAreBigEndianAndResampledUnlessAt44100() throws Exception {
		prefs.edit().putString("ipAddress", "127.0.0.1").commit();
		short[] block = new short[160];
		for (int i = 0; i < block.length; i++) {
			block[i] = (short) (0x1200 + 10 * i);
		}
		byte[] as44100 = received(new WifiOutput(channels, prefs, ring, 44100), block);
		// At 44100 nothing is resampled: 160 samples of 2 bytes. Sample 1 is 0x1200 + 10 = 0x120A,
		// sent high byte first.
		assertEquals(320, as44100.length);
		assertEquals(0x12, as44100[2]);
		assertEquals(0x0A, as44100[3]);

		byte[] resampled = received(new WifiOutput(channels, prefs, ring, 48000), block);
		// 160 × 44100 / 48000 = 147 samples, which is 294 bytes.
		assertEquals(294, resampled.length);
		// Output sample 2 sits at input 2.18: the average of inputs 2 and 1.
		assertEquals(0x1200 + 15, (resampled[4] & 0xff) << 8 | (resampled[5] & 0xff));
		// The 147 samples span the block: the last sits at input 158.9.
		assertEquals(0x1200 + 1575, (resampled[292] & 0xff) << 8 | (resampled[293] & 0xff));
	}

	@Test
	public void theTransferRingRefusesAWriteWhenFull() {
		RingBuffer transfers = new RingBuffer(2, 8);
		transfers.commitWrite();
		transfers.commitWrite();
		// A third write into two buffers with no read between them throws.
		assertThrows(Exception.class, transfers::commitWrite);
		assertEquals(transfers.buffers[1], transfers.read());
	}
}
