/*
 * Stand-in for the native "usbaudio" library behind de.dalvarix.usbaudio.library.NativeInterface
 * and for the USB Audio Class 1 device it drives, which this machine lacks. One device, at the bus
 * and address of the device name in "zentatro.device" (default /dev/bus/usb/001/002). Its format
 * comes from system properties read at init(): "zentatro.channels" (1 or 2), "zentatro.bits"
 * (16 or 24), "zentatro.rates" (e.g. 44100,48000) and "zentatro.playback" (false: no playback
 * interface). Isochronous IN transfers are filled at the device's pace, one millisecond of frames
 * per packet, from "zentatro.in" (16-bit little-endian mono, looped); OUT transfers are appended
 * to the output file (OutputFile). Control transfers keep and answer the sampling frequency and the
 * feature units' controls, volume with its min / max.
 */
package com.zentatro.stubs;

import de.dalvarix.usbaudio.library.NativeInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(NativeInterface.class)
public class UsbAudioDeviceShadow {
	static final int IN_ENDPOINT = 0x81;
	static final int OUT_ENDPOINT = 0x01;
	static final int VOLUME_MIN = -4096;
	static final int VOLUME_MAX = 3072;
	private static final int TIMEOUT = 7;
	private static final int STALL = -9;

	private static int channels;
	private static int bits;
	private static int[] rates;
	private static boolean playback;
	private static short[] input = new short[0];
	private static int inputPos;
	private static final Map<Integer, Integer> rateByEndpoint = new ConcurrentHashMap<>();
	private static final Map<Integer, Integer> controls = new ConcurrentHashMap<>();
	private static final Map<Integer, Transfer> transfers = new ConcurrentHashMap<>();
	private static byte[] controlResult = new byte[0];
	private static long inClock;
	private static long outClock;
	private static long inMillis;
	private static final AtomicLong framesIn = new AtomicLong();

	private static final class Transfer {
		int packets;
		byte[] data;
		int[] lengths;
		int[] actual;
		int endpoint;
		long doneAt;
		boolean submitted;
		boolean cancelled;
	}

	@Resetter
	public static void reset() {
		transfers.clear();
		controls.clear();
		rateByEndpoint.clear();
		framesIn.set(0);
	}

	/** Frames the device has captured and handed to the app since init(). */
	public static long framesIn() {
		return framesIn.get();
	}

	private static String deviceName() {
		return System.getProperty("zentatro.device", "/dev/bus/usb/001/002");
	}

	private static int pathNumber(int fromEnd) {
		String[] parts = deviceName().split("/");
		return Integer.parseInt(parts[parts.length - 1 - fromEnd]);
	}

	@Implementation
	protected int init(int p0, boolean p1) {
		reset();
		channels = Integer.getInteger("zentatro.channels", 1);
		bits = Integer.getInteger("zentatro.bits", 16);
		String[] list = System.getProperty("zentatro.rates", "44100,48000").split(",");
		rates = new int[list.length];
		for (int i = 0; i < list.length; i++) {
			rates[i] = Integer.parseInt(list[i].trim());
		}
		playback = !"false".equals(System.getProperty("zentatro.playback"));
		rateByEndpoint.put(IN_ENDPOINT, rates[0]);
		rateByEndpoint.put(OUT_ENDPOINT, rates[0]);
		input = readInput(System.getProperty("zentatro.in"));
		inputPos = 0;
		inMillis = 0;
		inClock = 0;
		outClock = 0;
		return 0;
	}

	private static short[] readInput(String name) {
		if (name == null) {
			return new short[0];
		}
		try {
			byte[] raw = Files.readAllBytes(Paths.get(name));
			short[] samples = new short[raw.length / 2];
			for (int i = 0; i < samples.length; i++) {
				samples[i] = (short) ((raw[2 * i] & 0xff) | raw[2 * i + 1] << 8);
			}
			return samples;
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + name, e);
		}
	}

	@Implementation
	protected int createDeviceList() {
		return 1;
	}

	@Implementation
	protected void destroyDeviceList() {
	}

	@Implementation
	protected int setDeviceByPosition(int position) {
		return position == 0 ? 0 : -5;
	}

	@Implementation
	protected int getDeviceBusNumber() {
		return pathNumber(1);
	}

	@Implementation
	protected int getDeviceAddress() {
		return pathNumber(0);
	}

	@Implementation
	protected int openExisting(int fd) {
		return 0;
	}

	@Implementation
	protected void closeExisting(int fd) {
	}

	@Implementation
	protected void exit() {
	}

	@Implementation
	protected int detachKernelDriver(int ifaceId) {
		return 0;
	}

	@Implementation
	protected int claimInterface(int ifaceId) {
		return ifaceId >= 0 && ifaceId <= (playback ? 2 : 1) ? 0 : -5;
	}

	@Implementation
	protected int releaseInterface(int iface) {
		return 0;
	}

	@Implementation
	protected int setAlternateInterface(int ifaceId, int ifaceAltId) {
		return ifaceId >= 0 && ifaceId <= (playback ? 2 : 1) && ifaceAltId >= 0 && ifaceAltId <= 1 ? 0 : -5;
	}

	@Implementation
	protected int clearHalt(short epid) {
		return 0;
	}

	@Implementation
	protected byte[] getDescriptor(int type, int index) {
		if (type == 1) {
			// bcdUSB 1.10, vendor 0x1234, product 0x5678, manufacturer string 1, one configuration.
			return new byte[] {18, 1, 0x10, 1, 0, 0, 0, 64, 0x34, 0x12, 0x78, 0x56, 0, 1, 1, 2, 0, 1};
		}
		return type == 2 && index == 0 ? configuration() : null;
	}

	/**
	 * The index is only compared with 1 and the length argument is ignored, so every other index,
	 * 0 included, gives the "USB Audio" text; a real USB device answers string index 0 with its
	 * list of language IDs, not with a string.
	 */
	@Implementation
	protected byte[] getStringDescriptor(int index, int length) {
		String text = index == 1 ? "Stand-in Audio" : "USB Audio";
		byte[] utf16 = text.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
		byte[] descriptor = new byte[utf16.length + 2];
		descriptor[0] = (byte) descriptor.length;
		descriptor[1] = 3;
		System.arraycopy(utf16, 0, descriptor, 2, utf16.length);
		return descriptor;
	}

	private static int frameBytes() {
		return channels * bits / 8;
	}

	private static int maxPacketSize() {
		int fastest = 0;
		for (int rate : rates) {
			fastest = Math.max(fastest, rate);
		}
		return (fastest / 1000 + 1) * frameBytes();
	}

	/** Configuration 1: audio control (0), capture streaming (1) and, if present, playback (2). */
	private static byte[] configuration() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int interfaces = playback ? 3 : 2;
		put(body, 9, 4, 0, 0, 0, 1, 1, 0, 0);
		ByteArrayOutputStream units = new ByteArrayOutputStream();
		// Capture: microphone input terminal 1 -> feature unit 2 (mute, volume) -> USB streaming 3.
		put(units, 12, 0x24, 2, 1, 0x01, 0x02, 0, channels, channels == 2 ? 3 : 0, 0, 0, 0);
		featureUnit(units, 2, 1);
		put(units, 9, 0x24, 3, 3, 0x01, 0x01, 0, 2, 0);
		if (playback) {
			// Playback: USB streaming input terminal 4 -> feature unit 5 -> speaker 6.
			put(units, 12, 0x24, 2, 4, 0x01, 0x01, 0, channels, channels == 2 ? 3 : 0, 0, 0, 0);
			featureUnit(units, 5, 4);
			put(units, 9, 0x24, 3, 6, 0x01, 0x03, 0, 5, 0);
		}
		int headerLength = 8 + interfaces - 1;
		int total = headerLength + units.size();
		put(body, headerLength, 0x24, 1, 0, 1, total & 0xff, total >> 8, interfaces - 1, 1);
		if (playback) {
			put(body, 2);
		}
		body.write(units.toByteArray(), 0, units.size());
		streaming(body, 1, 3, IN_ENDPOINT, 0x05);
		if (playback) {
			streaming(body, 2, 4, OUT_ENDPOINT, 0x09);
		}
		int length = 9 + body.size();
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		put(config, 9, 2, length & 0xff, length >> 8, interfaces, 1, 0, 0x80, 50);
		config.write(body.toByteArray(), 0, body.size());
		return config.toByteArray();
	}

	private static void featureUnit(ByteArrayOutputStream out, int id, int source) {
		// Master mute and volume, then each channel's volume.
		put(out, 7 + channels + 1, 0x24, 6, id, source, 1, 0x03);
		for (int c = 0; c < channels; c++) {
			put(out, 0x02);
		}
		put(out, 0);
	}

	private static void streaming(ByteArrayOutputStream out, int number, int terminal, int endpoint, int attributes) {
		put(out, 9, 4, number, 0, 0, 1, 2, 0, 0);
		put(out, 9, 4, number, 1, 1, 1, 2, 0, 0);
		put(out, 7, 0x24, 1, terminal, 1, 1, 0);
		put(out, 8 + 3 * rates.length, 0x24, 2, 1, channels, bits / 8, bits, rates.length);
		for (int rate : rates) {
			put(out, rate & 0xff, (rate >> 8) & 0xff, rate >> 16);
		}
		int packet = maxPacketSize();
		put(out, 9, 5, endpoint, attributes, packet & 0xff, packet >> 8, 1, 0, 0);
		put(out, 7, 0x25, 1, 1, 0, 0, 0);
	}

	private static void put(ByteArrayOutputStream out, int... bytes) {
		for (int b : bytes) {
			out.write(b);
		}
	}

	@Implementation
	protected int allocateIsoTransfer(int id, int numIsoPackets) {
		Transfer transfer = new Transfer();
		transfer.packets = numIsoPackets;
		transfers.put(id, transfer);
		return 0;
	}

	@Implementation
	protected void freeIsoTransfer(int id) {
		transfers.remove(id);
	}

	@Implementation
	protected void populateIsoTransfer(int transferId, byte[] data, int[] lengths, int endpoint, int timeout) {
		Transfer transfer = transfers.get(transferId);
		transfer.data = data;
		transfer.lengths = lengths.clone();
		transfer.actual = new int[transfer.packets];
		transfer.endpoint = endpoint;
	}

	@Implementation
	protected int submitIsoTransfer(int id) {
		Transfer transfer = transfers.get(id);
		if (transfer == null || transfer.data == null) {
			return -5;
		}
		long now = System.nanoTime();
		long span = transfer.packets * 1_000_000L;
		transfer.submitted = true;
		transfer.cancelled = false;
		if ((transfer.endpoint & 0x80) != 0) {
			inClock = Math.max(inClock, now) + span;
			transfer.doneAt = inClock;
		} else {
			outClock = Math.max(outClock, now) + span;
			transfer.doneAt = outClock;
			// All OUT data is appended to the output file at submission, before the transfer's
			// completion time comes. On a real full-speed bus, each packet goes out in its own
			// one-millisecond frame.
			int offset = 0;
			for (int p = 0; p < transfer.packets; p++) {
				int length = Math.min(transfer.lengths[p], transfer.data.length - offset);
				OutputFile.append(transfer.data, offset, length);
				transfer.actual[p] = length;
				offset += length;
			}
		}
		return 0;
	}

	@Implementation
	protected int waitIsoTransferComplete(int id, int timeoutMillis) {
		Transfer transfer = transfers.get(id);
		if (transfer == null || !transfer.submitted) {
			return -5;
		}
		long remaining = transfer.doneAt - System.nanoTime();
		if (remaining > timeoutMillis * 1_000_000L) {
			sleepNanos(timeoutMillis * 1_000_000L);
			return TIMEOUT;
		}
		sleepNanos(remaining);
		if ((transfer.endpoint & 0x80) != 0) {
			// Input packets are filled only when a wait reaches the completion time, not as the
			// frames pass on the bus as with a real device. A transfer that is cancelled, or whose
			// wait times out and is not retried, carries no captured samples.
			capture(transfer);
		}
		transfer.submitted = false;
		return 0;
	}

	private static void sleepNanos(long nanos) {
		if (nanos > 0) {
			try {
				Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Fills each packet with the next millisecond of input frames in the device's format. */
	private static void capture(Transfer transfer) {
		int rate = rateByEndpoint.get(IN_ENDPOINT);
		int width = bits / 8;
		int offset = 0;
		for (int p = 0; p < transfer.packets; p++) {
			int frames = (int) ((inMillis + 1) * rate / 1000 - inMillis * rate / 1000);
			inMillis++;
			int room = Math.min(transfer.lengths[p], transfer.data.length - offset) / frameBytes();
			frames = Math.min(frames, room);
			int pos = offset;
			for (int f = 0; f < frames; f++) {
				int sample = input.length == 0 ? 0 : input[inputPos++ % input.length];
				int value = width == 3 ? sample << 8 : sample;
				for (int c = 0; c < channels; c++) {
					for (int b = 0; b < width; b++) {
						transfer.data[pos++] = (byte) (value >> (8 * b));
					}
				}
			}
			framesIn.addAndGet(frames);
			transfer.actual[p] = frames * frameBytes();
			offset += transfer.lengths[p];
		}
	}

	@Implementation
	protected void flushIsoTransfer(int id) {
	}

	@Implementation
	protected int cancelIsoTransfer(int id) {
		Transfer transfer = transfers.get(id);
		if (transfer == null || !transfer.submitted) {
			return -5;
		}
		transfer.submitted = false;
		transfer.cancelled = true;
		return 0;
	}

	@Implementation
	protected int getIsoTransferStatus(int id) {
		Transfer transfer = transfers.get(id);
		return transfer != null && transfer.cancelled ? 3 : 0;
	}

	@Implementation
	protected int getIsoBufferStatus(int id, int num) {
		return 0;
	}

	@Implementation
	protected int getIsoBufferLength(int transferId, int packetId) {
		return transfers.get(transferId).actual[packetId];
	}

	/** Sampling frequency requests to an endpoint: SET_CUR keeps a listed rate, GET_CUR answers it. */
	@Implementation
	protected int syncControlTransfer(short bmRequestType, short bRequest, int wValue, int wIndex,
			byte[] buffer, int wLength, int timeout) {
		Integer current = rateByEndpoint.get(wIndex);
		if (current == null || wValue != 0x0100 || wLength != 3) {
			return -9;
		}
		if (bmRequestType == 0x22 && bRequest == 0x01) {
			int rate = (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16;
			for (int listed : rates) {
				if (listed == rate) {
					rateByEndpoint.put(wIndex, rate);
					return 3;
				}
			}
			return -9;
		}
		if ((bmRequestType & 0xff) == 0xA2 && (bRequest & 0xff) == 0x81) {
			buffer[0] = (byte) current.intValue();
			buffer[1] = (byte) (current >> 8);
			buffer[2] = (byte) (current >> 16);
			return 3;
		}
		return -9;
	}

	/**
	 * Feature unit requests (wIndex: unit << 8 | interface 0; wValue: control << 8 | channel). A
	 * request the device cannot answer is taken and then stalls when awaited.
	 */
	@Implementation
	protected int scheduleControlTransfer(short bmRequestType, short bRequest, int wValue, int wIndex,
			byte[] buffer, int wLength, int timeout) {
		int unit = wIndex >> 8;
		int control = wValue >> 8;
		int key = wIndex << 16 | wValue;
		controlResult = null;
		if ((wIndex & 0xff) != 0 || (unit != 2 && unit != 5)) {
			return 0;
		}
		if (bmRequestType == 0x21 && bRequest == 0x01) {
			int value = wLength >= 2 ? (short) ((buffer[0] & 0xff) | buffer[1] << 8) : buffer[0];
			if (control == 2) {
				value = Math.max(VOLUME_MIN, Math.min(VOLUME_MAX, value));
			}
			controls.put(key, value);
			controlResult = new byte[0];
		} else if ((bmRequestType & 0xff) == 0xA1) {
			int request = bRequest & 0xff;
			int value = request == 0x82 && control == 2 ? VOLUME_MIN
					: request == 0x83 && control == 2 ? VOLUME_MAX
					: request == 0x84 ? 1 : controls.getOrDefault(key, 0);
			controlResult = new byte[] {(byte) value, (byte) (value >> 8)};
		}
		return 0;
	}

	@Implementation
	protected int waitControlTransferComplete(int timeoutMillis) {
		return controlResult == null ? STALL : 0;
	}

	@Implementation
	protected int cancelControlTransfer() {
		return -5;
	}

	@Implementation
	protected int getControlTransferStatus() {
		return 0;
	}

	@Implementation
	protected int getLastScheduledControlTransferResult(byte[] buffer, int length) {
		if (controlResult == null) {
			return STALL;
		}
		int count = Math.min(length, controlResult.length);
		System.arraycopy(controlResult, 0, buffer, 0, count);
		return count;
	}

	/** The device's current value of a feature unit control, as the app last set it. */
	public static int control(int unit, int control, int channel) {
		return controls.getOrDefault(unit << 24 | control << 8 | channel, 0);
	}

	/** The sampling frequency the device runs an endpoint at. */
	public static int rate(int endpoint) {
		return rateByEndpoint.get(endpoint);
	}
}
