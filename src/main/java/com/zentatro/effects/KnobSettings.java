/*
 * Keeps a single process-wide set of six knob values, each ranging from 0 to 1, plus a drive-on
 * flag. They are loaded from shared preferences on first creation and written back only by
 * saveValues, while setKnobValue changes memory alone. EffectProcessor reads index 0 as input gain
 * and index 1 as output volume.
 */
package com.zentatro.effects;

import android.content.SharedPreferences;

public final class KnobSettings {
	private static KnobSettings instance = null;

	private final SharedPreferences prefs;

	public float[] knobMins;
	public float[] knobMaxs;

	private float[] knobValues;

	public String[] knobKeys;
	public boolean driveOn;

	private KnobSettings(SharedPreferences prefs) {
		knobMins = new float[6];
		knobMaxs = new float[6];
		knobValues = new float[6];
		knobKeys = new String[6];
		driveOn = false;
		this.prefs = prefs;

		// default knob positions, replaced by stored values in loadValues()
		knobValues[0] = 0.2f;
		knobValues[1] = 1.0f;
		knobValues[2] = 0.5f;
		knobValues[3] = 0.5f;
		knobValues[4] = 0.5f;
		knobValues[5] = 0.0f;

		for (int i = 0; i < 6; i++) {
			knobMins[i] = 0;
			knobMaxs[i] = 1.0f;
			knobKeys[i] = "KNOB_VALUE:" + i + ":";
		}
		loadValues();
	}

	/**
	 * The first caller's preferences are kept, and later arguments are ignored.
	 */
	public static KnobSettings getInstance(SharedPreferences prefs) {
		if (instance == null)
			instance = new KnobSettings(prefs);

		return instance;
	}

	private void loadValues() {
		for (int i = 0; i < 6; i++) {
			// A stored value replaces the default set in the constructor, so index 0 reads 0.2
			// only when nothing is stored.
			float value = prefs.getFloat(knobKeys[i], knobValues[i]);
			knobValues[i] = value;
		}

		driveOn = prefs.getBoolean("DRIVE_ON", false);
	}

	public final float getKnobValue(int index) {
		return knobValues[index];
	}

	public final void saveValues() {
		SharedPreferences.Editor editor = prefs.edit();

		for (int i = 0; i < 6; i++) {
			float value = knobValues[i];
			editor.putFloat(knobKeys[i], value);
		}

		editor.putBoolean("DRIVE_ON", driveOn);
		editor.commit();
	}

	public final void setKnobValue(int index, float position) {
		knobValues[index] = position;
	}

	/**
	 * Indexes outside 0 to 5, such as -1 or 6, return 0.5, where getKnobValue would throw.
	 */
	public final float getKnobValueSafe(int index) {
		if (index < 6 && index >= 0)
			return knobValues[index];
		else
			return 0.5f;
	}

}
