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
import com.zentatro.stubs.UsbAudioDeviceShadow;

import de.dalvarix.usbaudio.library.NativeInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** DataMover's decoding of input transfers and encoding of output transfers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataMoverTest.RawPackets.class)
public class DataMoverTest {
	/** A device whose packets hold exactly the bytes the test put in the transfer buffer. */
	@Implements(NativeInterface.class)
	public static class RawPackets extends UsbAudioDeviceShadow {
		static int length;

		@Implementation
		protected int waitIsoTransferComplete(int id, int timeoutMillis) {
			return 0;
		}

		@Implementation
		protected int getIsoBufferLength(int transferId, int packetId) {
			return length;
		}
	}

	private static final AudioCallback QUIET = new AudioCallback() {
		public void onStart() {
		}

		public void onFormatChanged(int first, int second) {
		}

		public void onError(String msg) {
		}

		public void onStop2() {
		}
	};

	private DataMover mover;

	@Before
	public void setUp() {
		mover = new DataMover();
		mover.listener = QUIET;
		mover.playbackPool = new SampleRing(10);
		mover.recordPool = new SampleRing(10);
		mover.isoPacketCount = 1;
		DataMover.currentBuffer = null;
		DataMover.bufferPos = 0;
	}

	/** Decodes one packet of the given bytes and returns the first decoded sample. */
	private short decode(ChannelMode mode, int bytesPerSample, int... bytes) throws Exception {
		mover.mode = mode;
		mover.bytesPerSample = bytesPerSample;
		TransferBuffer buffer = new TransferBuffer(bytes.length);
		buffer.index = 0;
		for (int i = 0; i < bytes.length; i++) {
			buffer.data[i] = (byte) bytes[i];
		}
		RawPackets.length = bytes.length;
		mover.frameStride = bytes.length;
		DataMover.currentBuffer = null;
		DataMover.bufferPos = 0;
		DataMover.completeInTransfer(mover, 0, buffer);
		return DataMover.currentBuffer.samples[0];
	}

	@Test
	public void inputSamplesAreDecodedByWidthAndMixedDownToMono() throws Exception {
		// 16 bit: the high byte sign-extends.
		assertEquals(-256, decode(ChannelMode.MM, 2, 0x00, 0xFF));
		// 24 bit is shifted right by 7.
		assertEquals((short) (0x123456 >> 7), decode(ChannelMode.MM, 3, 0x56, 0x34, 0x12));
		// 32 bit drops its lowest byte and is read as 24 bit.
		assertEquals((short) (0x123456 >> 7), decode(ChannelMode.MM, 4, 0x99, 0x56, 0x34, 0x12));
		// Stereo averages its two channels: 1000 and 3000.
		assertEquals(2000, decode(ChannelMode.SM, 2, 0xE8, 0x03, 0xB8, 0x0B));
		mover.bigEndian = true;
		assertEquals(0x3412, decode(ChannelMode.MM, 2, 0x34, 0x12));
	}

	@Test
	public void blocksHold160SamplesAndCarryOverBetweenTransfers() throws Exception {
		mover.mode = ChannelMode.MM;
		mover.bytesPerSample = 2;
		mover.frameStride = 200;
		RawPackets.length = 200;
		for (int transfer = 0; transfer < 2; transfer++) {
			TransferBuffer buffer = new TransferBuffer(200);
			buffer.index = transfer;
			DataMover.completeInTransfer(mover, transfer, buffer);
		}
		assertEquals(1, mover.playbackPool.count);
		assertEquals(160, mover.playbackPool.take().length);
		assertEquals(40, DataMover.bufferPos);
	}

	@Test
	public void aTransferCompletingWithAnotherBufferThrows() {
		TransferBuffer buffer = new TransferBuffer(4);
		buffer.index = 5;
		Exception error = assertThrows(Exception.class, () -> DataMover.completeInTransfer(mover, 0, buffer));
		assertEquals("xfr: 0 not equal to buf xfr: 5", error.getMessage());
	}

	/** Encodes one output transfer from a recorded block of 0x1234 samples. */
	private byte[] encode(ChannelMode mode, int bytesPerSample, int size) throws Exception {
		mover.mode = mode;
		mover.bytesPerSample = bytesPerSample;
		mover.usbDevice = new UsbAudioConfigurator();
		mover.inputQueue = new RingBuffer(4, size);
		mover.pendingSource = null;
		AudioBlock block = mover.recordPool.peek();
		java.util.Arrays.fill(block.samples, (short) 0x1234);
		block.length = 160;
		mover.recordPool.commit();
		TransferBuffer buffer = new TransferBuffer(size);
		DataMover.queueOutTransfer(mover, 0, buffer, new int[] {size});
		return java.util.Arrays.copyOf(buffer.data, 6);
	}

	@Test
	public void outputSamplesAreEncodedForTheDevicesChannelsAndWidth() throws Exception {
		assertArrayEquals(new byte[] {0x34, 0x12, 0x34, 0x12, 0x34, 0x12}, encode(ChannelMode.MM, 2, 96));
		assertArrayEquals(new byte[] {0, 0x34, 0x12, 0, 0x34, 0x12}, encode(ChannelMode.MM, 3, 96));
		assertArrayEquals(new byte[] {0x34, 0x12, 0x34, 0x12, 0x34, 0x12}, encode(ChannelMode.SS, 2, 96));
		assertArrayEquals(new byte[] {0, 0x34, 0x12, 0, 0x34, 0x12}, encode(ChannelMode.MS, 3, 96));
		assertTrue(mover.outTransferCount > 0);
	}

	@Test
	public void theDevicePathGivesBusAndAddress() {
		assertEquals(2, DataMover.parseLastIndex("/dev/bus/usb/001/002"));
		assertEquals(1, DataMover.parseSecondLastIndex("/dev/bus/usb/001/002"));
		assertEquals(-1, DataMover.parseLastIndex("/dev/bus/usb/001/x"));
		assertEquals(7, DataMover.parseLastIndex("7"));
	}
}
