/*
 * Builds USB configuration descriptors byte by byte and feeds them to ConfigDescriptor,
 * UnitDescriptor and UsbAudioConfigurator's private parseConfigurations. open() instead lets the
 * configurator read the device's own descriptors, which the zentatro.* properties shape; tearDown
 * clears those properties. The tests check how descriptors are walked, how formats and the
 * selector source are chosen, and how volume fractions become control values that
 * UsbAudioDeviceShadow records.
 */
package com.zentatro.audio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.zentatro.AppHarness;
import com.zentatro.stubs.UsbAudioDeviceShadow;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Parsing the USB descriptors, choosing the formats and units, and the control requests. */
@RunWith(RobolectricTestRunner.class)
public class DescriptorsTest {
	@After
	public void tearDown() {
		AppHarness.clearDeviceProperties();
	}

	private static byte[] b(int... values) {
		// Each int is cut to its low 8 bits, so callers can pass values such as 0x81 or a shifted
		// part of a larger number.
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	private static byte[] config(int interfaces, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.write(part, 0, part.length);
		}
		// wTotalLength counts the 9-byte header itself; for example, CONTROL alone gives 18.
		int length = 9 + body.size();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		// bLength 9, type 2 (configuration), the total length low byte first, the interface count,
		// configuration value 1, no string, attributes 0x80, and a maximum power of 50.
		all.write(b(9, 2, length, length >> 8, interfaces, 1, 0, 0x80, 50), 0, 9);
		all.write(body.toByteArray(), 0, body.size());
		return all.toByteArray();
	}

	private static byte[] terminal(int id, int type) {
		// A 12-byte class-specific input terminal (0x24, subtype 2) with its ID and a two-byte
		// terminal type, low byte first.
		return b(12, 0x24, 2, id, type, type >> 8, 0, 1, 0, 0, 0, 0);
	}

	/** A capture (IN endpoint) or playback (OUT) streaming interface: mono 16 bit at the given rate. */
	private static byte[] streaming(int number, int link, int endpoint, int rate) {
		return b(9, 4, number, 0, 0, 1, 2, 0, 0,
				9, 4, number, 1, 1, 1, 2, 0, 0,
				7, 0x24, 1, link, 1, 1, 0,
				11, 0x24, 2, 1, 1, 2, 16, 1, rate, rate >> 8, rate >> 16,
				9, 5, endpoint, 5, 100, 0, 1, 0, 0);
	}

	/**
	 * Interface 0, class 1 (audio), subclass 1 (control), with no endpoints.
	 */
	private static final byte[] CONTROL = b(9, 4, 0, 0, 0, 1, 1, 0, 0);

	private static Descriptor descriptor(int... bytes) {
		// The empty anonymous subclass lets a test wrap raw bytes as a Descriptor.
		return new Descriptor(b(bytes)) {
		};
	}

	@Test
	public void theConfigurationIsWalkedInterfaceByInterfaceAndMalformedDataGivesNull() {
		ConfigDescriptor config = new ConfigDescriptor(config(2, CONTROL, streaming(1, 3, 0x81, 48000)));
		InterfaceDescriptor capture = config.findInterface(1, 1);
		// Byte 3 is the alternate setting.
		assertEquals(1, capture.getByte(3));
		assertEquals(1, capture.nextSubDescriptor().getByte(2));
		Descriptor format = capture.nextSubDescriptor();
		// The rate starts at byte 8 of the format descriptor, where the 3-byte value begins.
		assertEquals(48000, format.getWord(8));
		assertEquals(0x81, capture.nextSubDescriptor().getByte(2));
		// The endpoint ends the data: the next call begins a new walk.
		assertEquals(1, capture.nextSubDescriptor().getByte(2));
		// Interface 1 has no alternate setting 2, and there is no interface 5.
		assertNull(config.findInterface(1, 2));
		assertNull(config.findInterface(5, 0));

		// A sub-descriptor claiming length 0 cannot be stepped over, and a configuration cut at 11
		// bytes ends mid-descriptor; both give null.
		byte[] zeroLength = config(1, b(0, 0x24, 0, 0, 0, 0, 0, 0, 0));
		assertNull(new ConfigDescriptor(zeroLength).findInterface(0, 0));
		byte[] cut = java.util.Arrays.copyOf(config(1, CONTROL), 11);
		assertNull(new ConfigDescriptor(cut).findInterface(0, 0));
		// CONTROL is an interface descriptor (type 4), not a configuration.
		assertThrows(IllegalArgumentException.class, () -> new ConfigDescriptor(CONTROL));
	}

	@Test
	public void unitDescriptorsReadTheirControlsSourcesAndTerminalType() {
		UnitDescriptor feature = new UnitDescriptor(UnitType.FeatureUnit, 2);
		// Bit 0 is mute, bit 1 volume and bit 6 automatic gain: master 0x43 has all three, channel
		// 1 0x03 has mute and volume, and channel 2 0x42 has volume and gain.
		feature.parse(descriptor(9, 0x24, 6, 2, 1, 1, 0x43, 0x03, 0x42));
		assertTrue(feature.hasMute && feature.hasVolume && feature.hasAutoGain);
		assertTrue(feature.hasMuteChannel1 && feature.hasVolumeChannel1 && !feature.hasAutoGainChannel1);
		assertTrue(!feature.hasMuteChannel2 && feature.hasVolumeChannel2 && feature.hasAutoGainChannel2);

		UnitDescriptor selector = new UnitDescriptor(UnitType.SelectorUnit, 5);
		// Two input pins, fed by units 4 and 2 in that order.
		selector.parse(descriptor(8, 0x24, 5, 5, 2, 4, 2, 0));
		assertEquals(java.util.Arrays.asList(4, 2), selector.sourceIds);

		UnitDescriptor input = new UnitDescriptor(UnitType.InputTerminal, 1);
		// Type 0x0201 read low byte first gives Mic, and byte 6 is the associated terminal; the
		// unlisted type 0x0999 gives UNKNOWN.
		input.parse(descriptor(12, 0x24, 2, 1, 0x01, 0x02, 7));
		assertEquals(TerminalType.Mic, input.terminalType);
		assertEquals(7, input.getAssociatedTerminal());
		input.parse(descriptor(12, 0x24, 2, 1, 0x99, 0x09, 0));
		assertEquals(TerminalType.UNKNOWN, input.terminalType);
	}

	private static UsbAudioConfigurator open(boolean output, int rate) {
		return new UsbAudioConfigurator(0, 1, 2, output, rate);
	}

	/** A configurator that has parsed the given configuration descriptor, as opening a device does. */
	private static UsbAudioConfigurator parse(byte[] config, boolean output, int rate) {
		UsbAudioConfigurator device = new UsbAudioConfigurator();
		// Called by reflection because parseConfigurations is private.
		ReflectionHelpers.callInstanceMethod(device, "parseConfigurations", ClassParameter.from(byte[].class, config),
				ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, output),
				ClassParameter.from(int.class, rate), ClassParameter.from(int.class, 1));
		return device;
	}

	@Test
	public void theInputFormatIsTheFirstChoiceRateThenTheSecondThenOtherWidths() {
		// A 48000 request is met directly, and a 44100 request gives 44100 mono.
		assertEquals(48000, open(false, 48000).getSampleRate());
		UsbAudioConfigurator first = open(false, 44100);
		assertEquals(44100, first.getSampleRate());
		assertEquals(1, first.getInFormat().channels);

		System.setProperty("zentatro.rates", "48000");
		// Once the device offers only 48000, a 44100 request falls back to it.
		assertEquals(48000, open(false, 44100).getSampleRate());

		System.setProperty("zentatro.bits", "24");
		System.setProperty("zentatro.channels", "2");
		// Rate 0 with a 24-bit stereo device still gives an input format, at that width and
		// channel count.
		StreamFormat wide = open(false, 0).getInFormat();
		assertEquals(24, wide.bits);
		assertEquals(2, wide.channels);
	}

	@Test
	public void theOutputFormatMustRunAtExactlyTheInputRate() {
		UsbAudioConfigurator same = open(true, 44100);
		assertNotNull(same.getOutFormat());
		assertEquals(2, same.getOutInterface());

		// Capture runs at 44100 and playback at 48000, so with 44100 asked for, the input keeps
		// 44100 and there is no output format.
		UsbAudioConfigurator other = parse(config(3, CONTROL, terminal(1, 0x0201), b(8, 0x24, 6, 2, 1, 1, 3, 0),
				b(9, 0x24, 3, 3, 1, 1, 0, 2, 0), streaming(1, 3, 0x81, 44100), streaming(2, 4, 0x01, 48000)), true, 44100);
		assertEquals(44100, other.getSampleRate());
		assertNull(other.getOutFormat());
	}

	@Test
	public void theSelectorPicksTheSourceWithTheLowestTerminalType() {
		// Microphone 3 -> feature 4 and line in 1 -> feature 2 both feed selector 5, then USB out 6.
		UsbAudioConfigurator device = parse(config(2, CONTROL, terminal(1, 0x0603), b(8, 0x24, 6, 2, 1, 1, 3, 0),
				terminal(3, 0x0201), b(8, 0x24, 6, 4, 3, 1, 3, 0), b(8, 0x24, 5, 5, 2, 4, 2, 0),
				b(9, 0x24, 3, 6, 1, 1, 0, 5, 0), streaming(1, 6, 0x81, 48000)), false, 48000);
		// Pin 2, source 2 (feature unit 2, fed by terminal 1 of type 0x0603), is chosen, and that
		// feature unit becomes the input unit.
		assertEquals(2, device.selectorValue);
		assertEquals(2, device.getInputUnit().getUnitId());
	}

	@Test
	public void volumesMapOntoTheDeviceRangeAndAFailedWriteIsRetriedOnceThenThrows() {
		UsbAudioConfigurator device = open(true, 48000);
		// The limits must be read before setVolumes maps fractions onto them.
		UsbAudioControl.readVolumeLimits(device, true);
		UsbAudioControl.setVolumes(device, 0.5f, 0.25f, true);
		// Input: the device minimum to the floor of 5000; output: the device's own range.
		assertEquals((int) (-4096 + 9096 * 0.5f), UsbAudioDeviceShadow.control(2, 2, 0));
		// Input: -4096 + 9096 × 0.5 = 452. Output: the device range is -4096 to 3072, so -4096 +
		// 7168 × 0.25 = -2304.
		assertEquals((int) (-4096 + 7168 * 0.25f), UsbAudioDeviceShadow.control(5, 2, 0));

		// Feature unit 7 is not on the device: the write stalls, is awaited again after 100 ms, then throws.
		UsbAudioConfigurator missing = parse(config(2, CONTROL, terminal(1, 0x0201), b(8, 0x24, 6, 7, 1, 1, 3, 0),
				b(9, 0x24, 3, 3, 1, 1, 0, 7, 0), streaming(1, 3, 0x81, 48000)), false, 48000);
		// Timed around the whole call, to show the 100 ms wait before the retry.
		long start = System.nanoTime();
		Exception error = assertThrows(Exception.class, () -> UsbAudioControl.setVolumes(missing, 0f, 0f, false));
		assertEquals("Error return code from native interface: -1", error.getMessage());
		assertTrue(System.nanoTime() - start >= 100_000_000L);
	}
}
