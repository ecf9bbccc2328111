/*
 * Applies the channel's effect chain to each audio block in place. The steps are peak detection
 * for a clip warning, a tone filter chosen by the Green Scream tone and the sample rate, input
 * gain with automatic reduction, waveshaping through lookup tables, soft clipping, and output
 * volume with automatic reduction. Drive and level are cached and refreshed by onEffectChanged,
 * while tone and the knob values are read on every block. The drive and level tables are static
 * and are built once for all instances.
 */
package com.zentatro.effects;

import android.content.SharedPreferences;
import android.util.Log;

import com.zentatro.audio.AudioBlock;
import com.zentatro.control.EffectParam;
import com.zentatro.control.EffectType;
import com.zentatro.control.ParamKey;
import com.zentatro.debug.DebugActivity;
import com.zentatro.filter.IirBankA;
import com.zentatro.filter.IirBankB;
import com.zentatro.render.EffectsView;

public final class EffectProcessor {

	private static short[] driveTable = new short[4000];
	private static short[] levelTable = new short[4000];
	private static boolean tablesBuilt = false;

	private static boolean loggingEnabled = false;

	int pendingCount = 0;
	private float driveGain = 1.0f;
	private float levelGain = 1.0f;
	private int sampleCounter = 0;
	private int levelSum = 0;

	private short[] softClipTable = new short[4000];
	int unusedCounter = 0;
	int blockCounter = 0;
	private boolean effectsActive = false;
	private EffectSlot[] channelSlots;
	private final KnobSettings settings;
	private final int sampleRate;

	public EffectProcessor(EffectSlot[] base, SharedPreferences p, int rate) {
		// After ordering, a slot is found at its effect type's ordinal. When two slots share a
		// type, the last one in the input is kept.
		channelSlots = orderSlots(base);
		this.sampleRate = rate;
		settings = KnobSettings.getInstance(p);
		buildTables();
		buildSoftClipTable();
	}

	/**
	 * Falls back to the type's default when no slot of that type exists or the slot lacks the
	 * parameter.
	 */
	private float getParam(EffectType et, ParamKey pk) {
		EffectSlot es = channelSlots[et.ordinal()];
		if (es != null) {
			EffectParam p = (EffectParam) es.effectParams.get(pk.ordinal());
			if (p != null)
				return p.getValue();
		}
		return et.getParamValue(pk);
	}

	private void buildTables() {
		driveGain = getParam(EffectType.GreenScream, ParamKey.DRIVE);
		levelGain = getParam(EffectType.GreenScream, ParamKey.LEVEL);

		if (!tablesBuilt) {
			for (int i = 0; i < 4000; i++) {
				// Both tables hold the curve x / (|x|^2.9 + 1)^(1/2.9) around index 2000. A
				// driveTable entry covers 32 input steps: entry i stands for x = (i - 2000) * 32 /
				// 640, so entry 2020 gives x = 1.0. Output is clamped to ±0.95 and scaled by
				// 15000.
				float x = ((i - 2000) * 32) * (1 / 640.0f);
				float y = x
						/ (float) Math.pow(Math.pow(Math.abs(x), 2.9) + 1, 0.3448275862068966);
				driveTable[i] = (short) (Math.max(-0.95f, Math.min(0.95f, y)) * 15000);
			}
			for (int i = 0; i < 4000; i++) {
				// The fine table covers x from about -3.1 to 3.1 in steps of 1/640, unclamped, so
				// its entries stay within ±15000.
				float x = (i - 2000) * (1 / 640.0f);
				float y = x
						/ (float) Math.pow(Math.pow(Math.abs(x), 2.9) + 1, 0.3448275862068966);
				levelTable[i] = (short) (y * 15000);
			}
			tablesBuilt = true;
		}
	}

	private static EffectSlot[] orderSlots(EffectSlot[] in) {
		EffectType[] order = EffectType.values();
		EffectSlot[] out = new EffectSlot[order.length];
		for (int i = 0; i < order.length; i++) {
			EffectType t = order[i];
			for (int j = 0; j < in.length; j++) {
				if (in[j] != null && in[j].getEffectType() == t)
					out[i] = in[j];
			}
		}
		return out;
	}

	private void buildSoftClipTable() {
		for (int i = 0; i < 4000; i++) {
			// Entry i stands for x = (i - 2000) / 1000, which means an input sample s maps to
			// entry (s >> 5) + 2000, roughly x = s / 32000. The curve is x / (1 + |x|^2.5)^0.4,
			// clamped to ±0.95 of 32000.
			float x = ((i - 2000) * 32) * 3.125e-5f;
			float y = x
					/ (float) Math.pow(1 + Math.pow(Math.abs(x), 2.5), 0.4);
			softClipTable[i] = (short) (Math.max(-0.95f, Math.min(0.95f, y)) * 32000);
		}
	}

	/**
	 * Also returns false when no slot holds the type.
	 */
	private boolean isSlotEnabled(EffectType t) {
		return channelSlots[t.ordinal()] != null ? channelSlots[t.ordinal()]
				.isEnabled() : false;
	}

	/**
	 * Only Green Scream has cached values; any other type leaves the gains unchanged.
	 */
	public final void onEffectChanged(EffectType et) {
		switch (et) {
		case None:
			break;
		case GreenScream:
			this.driveGain = getParam(EffectType.GreenScream, ParamKey.DRIVE);
			this.levelGain = getParam(EffectType.GreenScream, ParamKey.LEVEL);
			break;
		}
	}

	public final void process(AudioBlock audio) {

		try {
			levelSum = 0;
			float outputVolume = settings.getKnobValueSafe(1);
			// Knob 1 is output volume, and knob 0 times 8 is input gain, so the default 0.2 gives
			// a gain of 1.6.
			float inGain = settings.getKnobValueSafe(0) * 8;
			// effectsActive is refreshed once every 11 blocks as the counter runs from 0 to 10, so
			// enabling or disabling the slot can take up to 11 blocks to show.
			if (blockCounter == 0) {
				effectsActive = isSlotEnabled(EffectType.GreenScream);
			}

			blockCounter++;
			if (blockCounter > 10) {
				blockCounter = 0;
			}

			short maxPos = 0;
			short maxNeg = 0;

			// check for peaks in the signal to detect clipping
			for (short sample : audio.samples) {
				if (sample > maxPos)
					maxPos = sample;

				if (sample < maxNeg)
					maxNeg = sample;
			}

			// input clipping detected
			if ((maxNeg < -15000) || (maxPos > 15000)) {
				EffectsView.showClipWarning();
			}

			float tone = getParam(EffectType.GreenScream, ParamKey.TONE);
			// One filter bank serves exactly 44100 and the other serves any other rate. A tone
			// from 0.4 up to 0.6 applies no filter, and neither bank runs when effects are
			// inactive.
			if (sampleRate == 44100) {
				if (effectsActive)
					if (tone < 0.25) {
						IirBankA.applyStage1(audio.samples);
					} else if (tone < 0.4) {
						IirBankA.applyStage2(audio.samples);
					} else if (tone < 0.6) {
					} else if (tone < 0.75) {
						IirBankA.applyStage3(audio.samples);
					} else {
						IirBankA.applyStage4(audio.samples);
					}
			} else {
				if (effectsActive)
					if (tone < 0.25) {
						IirBankB.applyStage1(audio.samples);
					} else if (tone < 0.4) {
						IirBankB.applyStage2(audio.samples);
					} else if (tone < 0.6) {
					} else if (tone < 0.75) {
						IirBankB.applyStage3(audio.samples);
					} else {
						IirBankB.applyStage4(audio.samples);
					}
			}

			boolean didClip = false;
			int len = audio.samples.length;
			for (int i = 0; i < len; ++i) {
				int raw = audio.samples[i];
				float scaled = (int) (raw * inGain);

				// Gain drops by 5% until the sample fits within ±32000, and the lower gain stays
				// for the rest of the block. For example, raw 10000 at gain 4 needs five cuts,
				// reaching about 3.095 and 30950. At the end of the block the reduced gain is
				// written back to knob 0.
				while (scaled > 32000.0f || scaled < -32000.0f) {
					inGain = inGain * 0.95f;
					scaled = raw * inGain;
					didClip = true;
				}
				int out = (int) scaled;

				// The level sum uses the absolute value of the sample before gain.
				if (raw < 0)
					raw = -raw;
				levelSum += raw;

				// Only input gain applies when the effect is inactive and drive is off.
				if ((!effectsActive) && (!settings.driveOn)) {
					audio.samples[i] = (short) out;
					audio.scratch[i] = audio.samples[i];
					continue;
				}

				float drive = driveGain;
				float level = levelGain;

				// When drive is on but the slot is disabled, fixed values of drive 20 and level
				// 0.4 are used.
				if (!isSlotEnabled(EffectType.GreenScream)) {
					drive = 20.0f;
					level = 0.4f;
				}

				// For example, drive 40 with out 1000 gives idx 800, which reads levelTable[2800].
				int idx = (int) (drive / 50.0 * out);

				short shaped = 0;

				// small values use the fine table, larger ones the coarse
				// table indexed by value / 32
				if ((idx < 1800) && (idx > -1800)) {
					// Index 2000 is zero input, so idx + 2000 stays within 201 to 3799 here.
					shaped = levelTable[idx + 2000];
				} else {
					// idx >> 5 rounds toward negative infinity, and the result is clamped into the
					// table, so very large inputs read the end entries. For example, idx 3200
					// reads entry 2100, which is x = 5.0.
					shaped = driveTable[Math.max(
							Math.min((idx >> 5) + 2000, driveTable.length - 1),
							0)];
				}

				// The shift quarters the shaped value, at most about 15000, before level scales
				// it.
				audio.scratch[i] = (short) ((shaped >> 2) * level);

				audio.samples[i] = audio.scratch[i];

			}

			for (int i = 0; i < len; i++) {
				short result = audio.samples[i];

				// Only samples beyond ±1800 pass through the soft clip table. For example, 16000
				// reads entry 2500 and comes out at roughly 15000.
				if (result > 1800 || result < -1800) {
					int scaledIndex = Math.max(
							Math.min((result >> 5) + 2000,
									softClipTable.length - 1), 0);

					result = (short) softClipTable[scaledIndex];
					audio.samples[i] = result;
				}
			}

			short maxVal = 0;
			// Only positive peaks are tracked. If one exceeds 25000, the output knob is cut by 10%
			// for later blocks.
			for (int i = 0; i < len; i++) {
				audio.samples[i] = (short) (audio.samples[i] * outputVolume);

				if (audio.samples[i] > maxVal)
					maxVal = audio.samples[i];
			}

			sampleCounter++;
			if (sampleCounter > 20000) {
				sampleCounter = 0;
			}

			if (maxVal > 25000) {
				settings.setKnobValue(1, (float) (outputVolume * 0.9));
			}

			if (didClip) {
				settings.setKnobValue(0, inGain / 8f);
			}
			// The reported power is the integer average of the absolute input samples, and
			// highestPower keeps the largest value seen.
			DebugActivity.lastPower = levelSum / audio.samples.length;
			if (DebugActivity.lastPower > DebugActivity.highestPower)
				DebugActivity.highestPower = DebugActivity.lastPower;
		} catch (Exception ex) {
			// Any exception is logged, and the block keeps whatever processing had already been
			// applied.
			Log.e("usbEffects", "Error in effects loop: " + ex.getMessage(), ex);
		}
	}
}
