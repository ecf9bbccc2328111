package com.zentatro.prefs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference row with a 0..100 volume slider under its title. The slider's value is persisted
 * as an int under the preference's key.
 */
public final class VolumePreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	private final VolumeSeekBar seekBar;
	private int value = 50;

	public VolumePreference(Context context, String summary) {
		super(context);
		setSummary(summary);
		this.seekBar = new VolumeSeekBar(context);
		this.seekBar.setMax(100);
		this.seekBar.setOnSeekBarChangeListener(this);
	}

	public final void setDrawEnabled(boolean enable) {
		this.seekBar.setDrawEnabled(enable);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.VERTICAL);
		row.addView(super.onCreateView(parent));
		// The list may build the row again; the one slider moves to the new row.
		if (this.seekBar.getParent() != null) {
			((ViewGroup) this.seekBar.getParent()).removeView(this.seekBar);
		}
		row.addView(this.seekBar);
		return row;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 50);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		this.value = restorePersistedValue ? getPersistedInt(this.value) : (Integer) defaultValue;
		persistInt(this.value);
		this.seekBar.setProgress(this.value);
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if (progress != this.value) {
			this.value = progress;
			persistInt(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
	}
}
