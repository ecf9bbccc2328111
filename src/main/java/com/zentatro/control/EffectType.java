/*
 * Enumerates the effects. Each carries a display name that also forms its storage keys, screen hit
 * regions and a size for its controls, a color, and parameter definitions keyed by ParamKey
 * ordinal. Only Green Scream defines regions and parameters; None has null regions, zero size,
 * black and no parameters.
 */
package com.zentatro.control;

import android.graphics.Color;
import android.util.SparseArray;

import com.zentatro.render.ButtonLayout;
import com.zentatro.render.HitRegion;

public enum EffectType {
	GreenScream("Green Scream"), None("None");

	/**
	 * Matches the exact display name, not the constant name, and returns null when nothing
	 * matches. For example, "Green Scream" gives GreenScream and "GreenScream" gives null.
	 */
	public static EffectType fromName(String name) {
		for (EffectType t : values()) {
			if (t.displayName.equals(name))
				return t;
		}
		return null;
	}

	private final String displayName;
	private final SparseArray params;

	private final HitRegion driveParam;
	private final HitRegion levelParam;
	private final HitRegion toneParam;
	private final int width;
	private final int height;

	private final HitRegion mixParam;
	private final HitRegion bypassParam;
	private final int colorValue;

	private final HitRegion extraParam;

	EffectType(String displayName) {
		this.displayName = displayName;
		// Entries are added only through putParam, keyed by ParamKey ordinal, which is how
		// EffectSlot and EffectProcessor look them up.
		this.params = new SparseArray();
		if (displayName.equals("Green Scream")) {
			this.driveParam = ButtonLayout.midSwitchB;
			this.levelParam = ButtonLayout.rightKnobA;
			this.toneParam = ButtonLayout.leftCenterBox;
			this.width = 118;
			this.height = 54;
			this.mixParam = ButtonLayout.miniA;
			this.bypassParam = ButtonLayout.bottomMidBar;
			this.colorValue = Color.WHITE;
			this.extraParam = ButtonLayout.cellB;

			// The arguments are min, max and default; drive, for example, ranges from 0.5 to 150
			// and starts at 40.
			putParam(ParamKey.DRIVE, 0.5f, 150, 40);
			putParam(ParamKey.LEVEL, 0.05f, 1, 0.2f);
			putParam(ParamKey.TONE, 0, 1.0f, 0.5f);
		} else {
			this.driveParam = null;
			this.levelParam = null;
			this.toneParam = null;
			this.width = 0;
			this.height = 0;
			this.mixParam = null;
			this.bypassParam = null;
			this.colorValue = Color.BLACK;
			this.extraParam = null;
		}
	}

	private void putParam(ParamKey pk, float min, float max, float def) {
		this.params.put(pk.ordinal(), new EffectParam(pk, min, max, def));
	}

	/**
	 * Returns the parameter's default, not a current value, or 0 when this type defines no such
	 * parameter. EffectProcessor falls back on it when no slot supplies the value.
	 */
	public final float getParamValue(ParamKey pk) {
		EffectParam p = (EffectParam) this.params.get(pk.ordinal());
		return p != null ? p.getDefaultValue() : 0;
	}

	public final String getDisplayName() {
		return this.displayName;
	}

	public final HitRegion getDriveParam() {
		return this.driveParam;
	}

	public final HitRegion getLevelParam() {
		return this.levelParam;
	}

	public final HitRegion getToneParam() {
		return this.toneParam;
	}

	public final HitRegion getMixParam() {
		return this.mixParam;
	}

	public final HitRegion getBypassParam() {
		return this.bypassParam;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}

	public final HitRegion getExtraParam() {
		return this.extraParam;
	}

	public final SparseArray getParams() {
		return this.params;
	}
}
