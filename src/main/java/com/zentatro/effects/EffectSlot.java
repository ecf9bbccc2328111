/*
 * Binds an effect type to one channel and keeps that channel's own copy of the type's parameters
 * plus an enabled flag. The values load from shared preferences on construction and are written
 * back by saveSettings. Keys join the display name, the channel index and the parameter name, so
 * the same effect on different channels stores separate values.
 */
package com.zentatro.effects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.zentatro.control.EffectParam;
import com.zentatro.control.EffectType;
import com.zentatro.control.ParamKey;

public final class EffectSlot {
	protected final EffectType effectType;
	protected boolean enabled = true;
	SparseArray effectParams;
	private final int channelIndex;
	protected String keyPrefix;
	public Context context;

	public EffectSlot(Context context, int channelIndex, EffectType et) {
		effectParams = new SparseArray();
		this.channelIndex = channelIndex;
		this.context = context;
		this.effectType = et;
		keyPrefix = et.getDisplayName();
		loadSettings(context);
	}

	private String keyFor(EffectParam p) {
		// For example, drive on channel 0 gives "effect:Green Scream0:DRIVE". Two slots of one
		// type on the same channel therefore share keys.
		return "effect:" + keyPrefix + this.channelIndex + ":" + p.getName();
	}

	private void loadSettings(Context cx) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cx);
		SparseArray ep = effectType.getParams();
		for (ParamKey pk : ParamKey.values()) {
			EffectParam def = (EffectParam) ep.get(pk.ordinal());
			// Only kinds that the effect type defines get an entry, so a type with no parameters,
			// such as None, leaves the array empty.
			if (def == null)
				continue;

			float val = p.getFloat(keyFor(def), def.getDefaultValue());
			// Each slot gets a new EffectParam, so setting values here leaves the type's shared
			// definitions unchanged.
			EffectParam ep2 = new EffectParam(def.getKind(),
					def.getMinValue(), def.getMaxValue(),
					def.getDefaultValue());
			ep2.setValue(val);
			effectParams.put(pk.ordinal(), ep2);
		}

		// A slot counts as enabled unless a stored value says otherwise.
		enabled = p.getBoolean("effect:" + keyPrefix + this.channelIndex
				+ ":On", true);
	}

	public final SparseArray getEffectParams() {
		return effectParams;
	}

	public final void saveSettings(Context cx) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cx);
		SharedPreferences.Editor e = p.edit();
		for (ParamKey pk : ParamKey.values()) {
			EffectParam def = (EffectParam) effectParams.get(pk.ordinal());
			if (def == null)
				continue;
			e.putFloat(keyFor(def), def.getValue());
		}

		e.putBoolean("effect:" + keyPrefix + this.channelIndex + ":On", enabled);
		e.commit();
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final EffectType getEffectType() {
		return this.effectType;
	}

}
