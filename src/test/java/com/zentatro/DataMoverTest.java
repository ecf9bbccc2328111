/*
 * Drives DataMover's static transfer handlers directly against the configurator's native
 * interface, with no app running. device() describes a 48000 device through zentatro.* system
 * properties and re-initialises the interface. transfer() submits one two-packet IN transfer and
 * hands it to completeInTransfer, which decodes it into the static currentBuffer at bufferPos.
 * encode() commits one recorded block and asks queueOutTransfer to fill an OUT transfer from it.
 * currentBuffer and bufferPos are static and shared by every DataMover, so they are reset before
 * each decode, and tearDown clears the properties so later tests see the default device.
 */
package com.zentatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zentatro.audio.AudioBlock;
import com.zentatro.audio.SampleRing;
import com.zentatro.audio2.RingBuffer;
import com.zentatro.audio2.TransferBuffer;
import com.zentatro.audio2.UsbAudioConfigurator;

import de.dalvarix.usbaudio.library.NativeInterface;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DataMover's decoding of the device's input transfers and encoding of output transfers. */
@RunWith(RobolectricTestRunner.class)
public class DataMoverTest {
	/**
	 * Every handler is empty, so format changes or errors reported while decoding neither fail a
	 * test nor touch any UI.
	 */
	private static final AudioCallback QUIET = new AudioCallback() {
		public void onStart() {
		}

		public void onFormatChanged(int first, int second) {
		}

		public void onError(String msg) {
		}

		public void onStop() {
		}
	};
	/**
	 * Transfer 0 must be allocated, populated and submitted on this interface before
	 * completeInTransfer or queueOutTransfer reads it.
	 */
	private static final NativeInterface DEVICE = UsbAudioConfigurator.nativeInterface;

	private DataMover mover;

	@Before
	public void setUp() {
		mover = new DataMover();
		mover.listener = QUIET;
		mover.playbackPool = new SampleRing(10);
		mover.recordPool = new SampleRing(10);
		// Two packets per transfer, matching the two packet lengths that transfer() and encode()
		// pass to the native interface.
		mover.isoPacketCount = 2;
		// A block left half-filled by an earlier test would shift every sample that follows, so
		// the static fill state starts empty.
		DataMover.currentBuffer = null;
		DataMover.bufferPos = 0;
	}

	@After
	public void tearDown() {
		AppHarness.clearDeviceProperties();
	}

	/** Plugs in a 48000 device of the given format whose input is the one sample value, repeated. */
	private void device(int channels, int bits, int sample) throws Exception {
		Path input = Files.createTempFile("in", ".raw");
		// Only the low 16 bits of sample are stored, low byte first, whatever width the device
		// reports.
		Files.write(input, new byte[] {(byte) sample, (byte) (sample >> 8)});
		System.setProperty("zentatro.in", input.toString());
		System.setProperty("zentatro.rates", "48000");
		System.setProperty("zentatro.channels", Integer.toString(channels));
		System.setProperty("zentatro.bits", Integer.toString(bits));
		// init is called after the properties are set so that the interface reads the new format.
		DEVICE.init(64, true);
	}

	/** Receives one transfer of two 1 ms packets into a new block and returns its first sample. */
	private short receive(ChannelMode mode, int bytesPerSample, int frameBytes) throws Exception {
		DataMover.currentBuffer = null;
		DataMover.bufferPos = 0;
		transfer(mode, bytesPerSample, frameBytes);
		return DataMover.currentBuffer.samples[0];
	}

	private void transfer(ChannelMode mode, int bytesPerSample, int frameBytes) throws Exception {
		mover.mode = mode;
		mover.bytesPerSample = bytesPerSample;
		// Each packet has room for 49 frames, but a transfer yields 96 samples (48 per 1 ms packet
		// at 48000), as the bufferPos checks below show; 16-bit mono gives 98 bytes.
		mover.inPacketSize = 49 * frameBytes;
		TransferBuffer buffer = new TransferBuffer(2 * mover.inPacketSize);
		// The buffer's index must equal the transfer number passed to completeInTransfer, or the
		// call throws, as the test below shows.
		buffer.index = 0;
		DEVICE.allocateIsoTransfer(0, 2);
		DEVICE.populateIsoTransfer(0, buffer.data, new int[] {mover.inPacketSize, mover.inPacketSize}, 0x81, 100);
		DEVICE.submitIsoTransfer(0);
		DataMover.completeInTransfer(mover, 0, buffer);
	}

	@Test
	public void inputSamplesAreDecodedByWidthAndMixedDownToMono() throws Exception {
		// 16 bit: bytes 0x00, 0xFF sign-extend to -256.
		device(1, 16, -256);
		// -256 is stored as 0x00, 0xFF; read little-endian that is 0xFF00 = -256, and read
		// big-endian on the next line it is 0x00FF = 255.
		assertEquals(-256, receive(ChannelMode.MM, 2, 2));
		mover.bigEndian = true;
		assertEquals(0x00FF, receive(ChannelMode.MM, 2, 2));
		mover.bigEndian = false;
		// 24 bit (the sample shifted up by 8) is shifted right by 7.
		device(1, 24, 1000);
		// 1000 << 8 = 256000, and 256000 >> 7 = 2000.
		assertEquals(2000, receive(ChannelMode.MM, 3, 3));
		// Stereo frames give one sample each.
		device(2, 24, 1000);
		assertEquals(2000, receive(ChannelMode.SM, 3, 6));
		// Two packets of 48 six-byte frames give 96 samples, one per frame.
		assertEquals(96, DataMover.bufferPos);
		// 4-byte samples drop the lowest byte: 16-bit stereo 0x1234, 0x1234 reads as 0x123412 >> 7.
		device(2, 16, 0x1234);
		// 0x123412 = 1192978, and 1192978 >> 7 = 9320 (0x2468).
		assertEquals((short) (0x123412 >> 7), receive(ChannelMode.MM, 4, 4));
	}

	@Test
	public void blocksHold160SamplesAndCarryOverBetweenTransfers() throws Exception {
		device(1, 16, 300);
		// 96 samples only partly fill a 160-sample block, so nothing reaches the playback pool
		// yet.
		transfer(ChannelMode.MM, 2, 2);
		assertEquals(0, mover.playbackPool.count);
		// The second transfer brings the total to 192: one full block of 160 is committed, and 32
		// samples carry into the next block.
		transfer(ChannelMode.MM, 2, 2);
		assertEquals(1, mover.playbackPool.count);
		AudioBlock block = mover.playbackPool.take();
		assertEquals(160, block.length);
		assertEquals(300, block.samples[159]);
		assertEquals(96 + 96 - 160, DataMover.bufferPos);
	}

	@Test
	public void aTransferCompletingWithAnotherBufferThrows() throws Exception {
		device(1, 16, 0);
		// 196 bytes hold two 98-byte packets of 16-bit mono.
		TransferBuffer buffer = new TransferBuffer(196);
		DEVICE.allocateIsoTransfer(0, 2);
		DEVICE.populateIsoTransfer(0, buffer.data, new int[] {98, 98}, 0x81, 100);
		DEVICE.submitIsoTransfer(0);
		// The buffer claims transfer 5 while transfer 0 completes.
		buffer.index = 5;
		Exception error = assertThrows(Exception.class, () -> DataMover.completeInTransfer(mover, 0, buffer));
		assertEquals("xfr: 0 not equal to buf xfr: 5", error.getMessage());
	}

	/** Encodes one output transfer from a recorded block of 0x1234 samples. */
	private byte[] encode(ChannelMode mode, int bytesPerSample) throws Exception {
		mover.mode = mode;
		mover.bytesPerSample = bytesPerSample;
		mover.usbDevice = new UsbAudioConfigurator();
		mover.recordQueue = new RingBuffer(4, 96);
		mover.pendingSource = null;
		mover.transferAllocated[0] = false;
		// The block is filled in place and committed, so queueOutTransfer has exactly one recorded
		// block to take.
		AudioBlock block = mover.recordPool.peek();
		java.util.Arrays.fill(block.samples, (short) 0x1234);
		block.length = 160;
		mover.recordPool.commit();
		TransferBuffer buffer = new TransferBuffer(96);
		// Two packets of 48 bytes, into a 96-byte buffer.
		DataMover.queueOutTransfer(mover, 0, buffer, new int[] {48, 48});
		// Six bytes cover three 16-bit samples or two 24-bit ones.
		return java.util.Arrays.copyOf(buffer.data, 6);
	}

	@Test
	public void outputSamplesAreEncodedForTheDevicesChannelsAndWidth() throws Exception {
		device(1, 16, 0);
		// 2 bytes give 0x34, 0x12 per sample; 3 bytes put a zero low byte below them, so the
		// sample sits in the top 16 bits.
		assertArrayEquals(new byte[] {0x34, 0x12, 0x34, 0x12, 0x34, 0x12}, encode(ChannelMode.MM, 2));
		assertArrayEquals(new byte[] {0, 0x34, 0x12, 0, 0x34, 0x12}, encode(ChannelMode.MM, 3));
		// With stereo frames the same bytes repeat, the first pair or triple being one channel of
		// the first frame.
		assertArrayEquals(new byte[] {0x34, 0x12, 0x34, 0x12, 0x34, 0x12}, encode(ChannelMode.SS, 2));
		assertArrayEquals(new byte[] {0, 0x34, 0x12, 0, 0x34, 0x12}, encode(ChannelMode.MS, 3));
		assertTrue(mover.outTransferCount > 0);
	}

	@Test
	public void theDevicePathGivesBusAndAddress() {
		// The last path part 002 gives the address 2 and the one before, 001, gives bus 1; a
		// non-numeric last part gives -1, and a path with no slash is parsed whole.
		assertEquals(2, DataMover.parseLastIndex("/dev/bus/usb/001/002"));
		assertEquals(1, DataMover.parseSecondLastIndex("/dev/bus/usb/001/002"));
		assertEquals(-1, DataMover.parseLastIndex("/dev/bus/usb/001/x"));
		assertEquals(7, DataMover.parseLastIndex("7"));
	}
}
