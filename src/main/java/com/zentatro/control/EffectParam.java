/*
 * Describes one adjustable effect parameter: its kind, range, default and current value. Equality
 * and hashing use only the name, which is the kind's enum constant name. Two parameters of the
 * same kind therefore compare equal whatever their values.
 */
package com.zentatro.control;

public final class EffectParam {
	private ParamKey kind;
	private float maxValue;
	private float minValue;
	private float currentValue;
	private String label;
	private String name;
	private float defaultValue;
	private String key;

	/**
	 * currentValue starts at 0, not at the default, until setValue is called, as EffectSlot does
	 * after loading. setValue stores the value as given, without applying min or max.
	 */
	public EffectParam(ParamKey kind, float min, float max, float defaultValue) {
		this.kind = kind;
		this.name = kind.name();
		this.maxValue = max;
		this.minValue = min;
		this.defaultValue = defaultValue;
		this.label = kind.getShortLabel();
		this.key = kind.getLabel();
	}

	public final String getName() {
		return this.name;
	}

	public final void setValue(float value) {
		this.currentValue = value;
	}

	public final float getMinValue() {
		return this.minValue;
	}

	public final float getMaxValue() {
		return this.maxValue;
	}

	public final float getValue() {
		return this.currentValue;
	}

	public final float getDefaultValue() {
		return this.defaultValue;
	}

	public final String getLabel() {
		return this.label;
	}

	public final ParamKey getKind() {
		return this.kind;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj == null)
			return false;

		if (getClass() != obj.getClass())
			return false;

		EffectParam other = (EffectParam) obj;
		if (this.name == null) {
			if (other.name != null)
				return false;
		} else if (!this.name.equals(other.name))
			return false;

		return true;
	}

	@Override
	public final int hashCode() {
		return ((this.name == null) ? 0 : this.name.hashCode()) + 31;
	}
}
