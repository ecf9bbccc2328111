/*
 * Robolectric tests of the audio path. ChannelManager.processBlock and EffectProcessor run
 * AudioBlocks through the channel's slots and the knob settings, while the IIR banks,
 * SampleSmoother and LatencyLimiter are tested directly. The filter banks and the smoother keep
 * state in static arrays and fields, so tests clear or set these through ReflectionHelpers before
 * relying on them. setUp keeps the same KnobSettings instance that processing reads, so knob
 * changes made through it affect later processBlock calls.
 */
package com.zentatro.effects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zentatro.AppHarness;
import com.zentatro.audio.AudioBlock;
import com.zentatro.audio.LatencyLimiter;
import com.zentatro.audio.SampleRing;
import com.zentatro.audio2.SampleSmoother;
import com.zentatro.control.ChannelManager;
import com.zentatro.control.EffectType;
import com.zentatro.control.ParamKey;
import com.zentatro.filter.IirBankA;
import com.zentatro.filter.IirBankB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The effects on each block and the processing rules under them. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
	private Context context;
	private SharedPreferences prefs;
	private KnobSettings knobs;

	@Before
	public void setUp() {
		AppHarness.freshSingletons();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		knobs = KnobSettings.getInstance(prefs);
	}

	/**
	 * One period spans 48 samples, so at 48000 Hz the block holds a 1 kHz tone. The peak equals
	 * the amplitude where i is 12 plus a multiple of 48.
	 */
	private static AudioBlock sine(int amplitude) {
		AudioBlock block = new AudioBlock();
		for (int i = 0; i < block.samples.length; i++) {
			block.samples[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * i / 48.0));
		}
		return block;
	}

	/**
	 * processBlock changes the block in place, and the clone keeps this result apart from later
	 * runs.
	 */
	private static short[] processed(ChannelManager channels, AudioBlock block) {
		channels.processBlock(block);
		return block.samples.clone();
	}

	private static int peak(short[] samples) {
		int peak = 0;
		for (short s : samples) {
			peak = Math.max(peak, Math.abs(s));
		}
		return peak;
	}

	@Test
	public void greenScreamShapesTheSineByDriveAndLevelAndKnobOneScalesIt() {
		// Channel 0 is selected before the manager is built, and its first slot holds Green
		// Scream.
		prefs.edit().putInt("ChMgr:selectedChannel", 0).commit();
		ChannelManager channels = ChannelManager.getInstance(context, null, 48000);
		short[] shaped = processed(channels, sine(1000));
		// Input gain 1.6, drive 40: 1600 saturates to about 14360, quartered, times level 0.2.
		assertEquals(717, peak(shaped), 3);

		// Doubling the level from 0.2 to 0.4 doubles the output peak, within 3 for rounding.
		channels.setParameter(EffectType.GreenScream, ParamKey.LEVEL, 0.4f);
		short[] louder = processed(channels, sine(1000));
		assertEquals(2 * peak(shaped), peak(louder), 3);

		// At drive 5 the saturation is much weaker, so the peak falls below half of the level-0.4
		// run even at that same level.
		channels.setParameter(EffectType.GreenScream, ParamKey.DRIVE, 5f);
		short[] cleaner = processed(channels, sine(1000));
		assertTrue(peak(cleaner) < peak(louder) / 2);

		// Knob 1 scales the output linearly. At 0.5, each sample is half of the run before it, off
		// by at most 1 from integer truncation.
		knobs.setKnobValue(1, 0.5f);
		short[] half = processed(channels, sine(1000));
		for (int i = 0; i < half.length; i++) {
			assertEquals(cleaner[i] / 2, half[i], 1);
		}
	}

	@Test
	public void withTheSlotAndDriveOffOnlyTheInputGainApplies() {
		// With no active slot on the default channel 1 and the drive toggle off, each output
		// sample is the input times the default gain 1.6. The product is cast through int and then
		// short to match the truncation in processing.
		ChannelManager channels = ChannelManager.getInstance(context, null, 48000);
		AudioBlock block = sine(500);
		short[] input = block.samples.clone();
		short[] output = processed(channels, block);
		for (int i = 0; i < input.length; i++) {
			assertEquals((short) (int) (input[i] * 1.6f), output[i]);
		}
		// The drive toggle alone shapes with its own fixed drive and level.
		knobs.driveOn = true;
		// A new sine is built because the first block was overwritten in place.
		assertFalse(java.util.Arrays.equals(output, processed(channels, sine(500))));
	}

	@Test
	public void clippingLowersTheInputGainAndHotOutputLowersTheVolume() {
		ChannelManager channels = ChannelManager.getInstance(context, null, 48000);
		// Knob 0 at 1 gives the largest gain, and a constant 5000 block overflows it.
		knobs.setKnobValue(0, 1f);
		AudioBlock block = new AudioBlock();
		java.util.Arrays.fill(block.samples, (short) 5000);
		// The lowered gain is written back to knob 0, which is where the assertion reads it.
		channels.processBlock(block);
		// Gain 8 shrinks by 5 % steps until 5000 fits in 32000: five steps.
		assertEquals((float) Math.pow(0.95, 5), knobs.getKnobValue(0), 0.0005f);

		// At output volume 1.2, a 20000 sine runs hot, and the volume drops to 1.08, which is 1.2
		// × 0.9.
		knobs.setKnobValue(1, 1.2f);
		channels.processBlock(sine(20000));
		assertEquals(1.08f, knobs.getKnobValue(1), 0.0001f);
	}

	@Test
	public void eachToneStageKeepsItsOwnHistoryAndLoudOutputClipsInsteadOfWrapping() {
		// Both banks keep their spare input and output history in static arrays. Zeroing them
		// gives each later stage call a known starting state.
		for (Class<?> bank : new Class<?>[] {IirBankA.class, IirBankB.class}) {
			java.util.Arrays.fill((double[]) ReflectionHelpers.getStaticField(bank, "spareIn"), 0);
			java.util.Arrays.fill((double[]) ReflectionHelpers.getStaticField(bank, "spareOut"), 0);
		}
		// Stage 1 rings on a tone; switching to stage 2 on silence gives silence.
		IirBankA.applyStage1(sine(20000).samples);
		IirBankB.applyStage1(sine(20000).samples);
		short[] silenceA = new short[160];
		short[] silenceB = new short[160];
		// Stage 2 reads its own history, not the ringing left by stage 1, so silence in gives
		// silence out.
		IirBankA.applyStage2(silenceA);
		IirBankB.applyStage2(silenceB);
		assertArrayEquals(new short[160], silenceA);
		assertArrayEquals(new short[160], silenceB);

		// A full-scale 200 Hz square wave filters to peaks above the 16-bit range.
		int largestStep = 0;
		short last = 0;
		// Ten blocks of 160 samples carry a square wave with a period of 220 samples, 110 high and
		// 110 low, which is about 200 Hz at 44100 Hz.
		for (int block = 0; block < 10; block++) {
			short[] square = new short[160];
			for (int i = 0; i < square.length; i++) {
				square[i] = (block * 160 + i) % 220 < 110 ? Short.MAX_VALUE : Short.MIN_VALUE;
			}
			IirBankA.applyStage1(square);
			for (short sample : square) {
				// Tracks the largest jump between successive samples across all blocks. A filtered
				// value past the 16-bit range that wrapped would show a jump near 65535.
				largestStep = Math.max(largestStep, Math.abs(sample - last));
				last = sample;
			}
		}
		assertTrue("step " + largestStep, largestStep < 20000);
	}

	@Test
	public void toneUsesFilterBankAAt44100AndBankBOtherwiseWithNoFilterInTheMiddle() {
		// The banks' static out arrays are read by reflection, and a non-zero out[4] shows that
		// the bank ran.
		double[] aOut = ReflectionHelpers.getStaticField(IirBankA.class, "out");
		double[] bOut = ReflectionHelpers.getStaticField(IirBankB.class, "out");
		// A standalone slot with tone 0.1 is enough for EffectProcessor to take a filter path.
		EffectSlot slot = new EffectSlot(context, 0, EffectType.GreenScream);
		((com.zentatro.control.EffectParam) slot.getEffectParams().get(ParamKey.TONE.ordinal())).setValue(0.1f);

		java.util.Arrays.fill(aOut, 0);
		java.util.Arrays.fill(bOut, 0);
		// At 44100 Hz only bank A runs.
		new EffectProcessor(new EffectSlot[] {slot}, prefs, 44100).process(sine(1000));
		assertTrue(aOut[4] != 0);
		assertEquals(0, bOut[4], 0);

		java.util.Arrays.fill(aOut, 0);
		// At any other rate, here 48000, only bank B runs.
		new EffectProcessor(new EffectSlot[] {slot}, prefs, 48000).process(sine(1000));
		assertEquals(0, aOut[4], 0);
		assertTrue(bOut[4] != 0);

		java.util.Arrays.fill(bOut, 0);
		((com.zentatro.control.EffectParam) slot.getEffectParams().get(ParamKey.TONE.ordinal())).setValue(0.5f);
		new EffectProcessor(new EffectSlot[] {slot}, prefs, 48000).process(sine(1000));
		// Tone 0.5 is the middle setting, where no filter runs, so bank B's output stays zero.
		assertEquals(0, bOut[4], 0);
	}

	@Test
	public void theSpikeFilterClampsASampleToItsNeighboursRange() {
		// The smoother's static maximum and minimum are set directly so the result doesn't depend
		// on any earlier block.
		ReflectionHelpers.setStaticField(SampleSmoother.class, "maximum", (short) 10);
		ReflectionHelpers.setStaticField(SampleSmoother.class, "minimum", (short) 12);
		AudioBlock block = new AudioBlock();
		java.util.Arrays.fill(block.samples, (short) 13);
		// The spike of 100 at sample 0 comes out as 13, the level of the run around it, and sample
		// 5 inside the flat run stays at 13.
		block.samples[0] = 100;
		block.samples[1] = 11;
		SampleSmoother.smooth(block);
		assertEquals(13, block.samples[0]);
		assertEquals(13, block.samples[5]);
	}

	@Test
	public void theLatencyLimiterTrimsOnlyPastTheLimitDownToHalfOfIt() {
		// Medium latency at 44100 Hz. A ring with 20 queued blocks is within the limit and is left
		// alone; one with 30 is over it and is cut to 11.
		prefs.edit().putString("latencyKey", "medium").commit();
		LatencyLimiter limiter = new LatencyLimiter(prefs, 44100);
		SampleRing ring = ring(20);
		limiter.trimBuffers(ring, 0);
		assertEquals(20, ring.count);
		ring = ring(30);
		limiter.trimBuffers(ring, 0);
		assertEquals(11, ring.count);

		// With two rings, the counts add up to 10 + 15 = 25, which is over the limit. The input is
		// drained to 0 first, and the output is cut to 11.
		SampleRing input = ring(10);
		SampleRing output = ring(15);
		limiter.trimBuffers(input, output);
		assertEquals(0, input.count);
		assertEquals(11, output.count);
	}

	/**
	 * Each peek and commit pair fills one block, so count rises by one per loop. A capacity of 50
	 * leaves room for the 30 used above.
	 */
	private static SampleRing ring(int blocks) {
		SampleRing ring = new SampleRing(50);
		for (int i = 0; i < blocks; i++) {
			ring.peek();
			ring.commit();
		}
		return ring;
	}
}
