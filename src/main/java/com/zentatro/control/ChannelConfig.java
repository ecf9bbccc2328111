/*
 * Holds one channel's four effect slots and its name. They are restored from default shared
 * preferences, using a stored "|"-joined slot list or else this channel's preset row, and
 * saveSlots and setName write them back. Changes to the slots or the sample rate rebuild the
 * EffectProcessor, which process hands each audio block to. selectEffect makes the processor
 * re-read changed values.
 */
package com.zentatro.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.zentatro.audio.AudioBlock;
import com.zentatro.effects.EffectProcessor;
import com.zentatro.effects.EffectSlot;

public final class ChannelConfig {

	/**
	 * Each row belongs to one channel index from 0 to 2: a default name followed by the effect
	 * display names for the four slots.
	 */
	private static final String[][] PRESETS;
	private static final String DEFAULT_EFFECT_NAME = EffectType.GreenScream
			.getDisplayName();
	
	private EffectProcessor processor;
	private final EffectSlot[] slots;
	private final Context context;
	private final int channelIndex;
	private int sampleRate;
	private String currentName;
	private AudioManager audioManager;

	static {
		PRESETS = new String[][] {
				{ "demo dist", DEFAULT_EFFECT_NAME, "None", "None", "None" },
				{ "demo clean", "None", "None", "None", "None" },
				{ "other demo", "None", DEFAULT_EFFECT_NAME, "None", "None" } };
	}

	public ChannelConfig(Context ctx, int channelIndex, AudioManager mgr, int sampleRate) {
		this.channelIndex = channelIndex;
		this.context = ctx;
		this.sampleRate = sampleRate;
		this.audioManager = mgr;
		this.slots = new EffectSlot[4];

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		// "Channel:" marks a missing value for both reads, so a stored string equal to it is
		// treated as absent.
		String raw = p.getString(getSlotsKey(), "Channel:");
		currentName = p.getString(getNameKey(), "Channel:");

		if ("Channel:".equals(currentName))
			currentName = PRESETS[channelIndex][0];

		String[] stored;
		// A stored list is used only when it splits into exactly four parts, e.g. "Green
		// Scream|None|None|None". Any other count falls back to the preset row.
		boolean hasStored = (!"Channel:".equals(raw)) && ((stored = raw.split("\\|")) != null) && (stored.length == 4);
		if (hasStored) {
			String[] parts = raw.split("\\|");		
			for (int i = 0; i < slots.length; i++) {
				// An unknown name leaves the slot null, while "None" matches EffectType.None and
				// still yields a slot object.
				EffectType et = EffectType.fromName(parts[i]);
				if (et != null) {
					slots[i] = new EffectSlot(ctx, channelIndex, et);
					continue;
				}
				slots[i] = null;
			}
		} else {
			for (int i = 0; i < slots.length; i++) {
				// The index is offset by one because column 0 holds the channel name.
				String nm = PRESETS[channelIndex][(i + 1)];				
				
				EffectType et = (nm != EffectType.None.getDisplayName()) ? EffectType
						.fromName(nm) : EffectType.None;
				
				if (et != null) {
					slots[i] = new EffectSlot(ctx, channelIndex, et);
					continue;
				}
				
				EffectSlot newSlot = new EffectSlot(ctx, channelIndex, et);
				
				slots[i] = newSlot;
			}		
		}
		
		// The processor is built only after every slot is filled, since it orders the slots by
		// effect type when constructed.
		processor = new EffectProcessor(slots, p, sampleRate);
	}

	private String getSlotsKey() {
		return "Channel:" + channelIndex;
	}

	private String getNameKey() {
		return "ChannelName:" + channelIndex;
	}

	/**
	 * Returns the lowest-index slot holding the given type, or null when no slot holds it.
	 */
	public final EffectSlot findSlot(EffectType et) {
		for (int idx = 0; idx < slots.length; idx++)
			if ((slots[idx] != null) && (et == slots[idx].getEffectType()))
				return slots[idx];
		
		return null;
	}

	/**
	 * The processor is rebuilt only on a real rate change, so repeated calls with the same rate
	 * keep the current processor.
	 */
	public final void reloadProcessor(int sampleRate, SharedPreferences p) {
		if (this.sampleRate != sampleRate) {
			this.sampleRate = sampleRate;
			processor = new EffectProcessor(slots, p, sampleRate);
		}
	}

	/**
	 * slotIndex must be 0 to 3. The new slot loads its own stored values, but the slot list itself
	 * is persisted only by saveSlots.
	 */
	public final void setSlotEffect(EffectType et, int slotIndex) {
		slots[slotIndex] = new EffectSlot(context, channelIndex, et);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		processor = new EffectProcessor(slots, sp, sampleRate);
	}

	public final void process(AudioBlock audio) {
		if (processor != null)
			processor.process(audio);
	}

	public final void setName(String name) {
		currentName = name;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = p.edit();
		e.putString(getNameKey(), currentName);
		e.commit();
	}

	public final EffectSlot[] getSlots() {
		return slots;
	}

	private final StringBuilder sb = new StringBuilder();

	public final void saveSlots() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = p.edit();
		e.putString(getNameKey(), currentName);

		sb.delete(0, sb.length());
		for (int i = 0; i < slots.length; i++) {
			String s;
			if (slots[i] != null) {
				s = slots[i].getEffectType().getDisplayName();
				sb.append(s);
			} else {
				sb.append("None");
			}

			// Separators go only between the four entries, which gives the four-part form the
			// constructor expects. Null slots are written as "None".
			if (i < 3)
				sb.append("|");

		}

		String s = sb.toString();
		
		e.putString(getSlotsKey(), s);
		e.commit();
	}

	public final void selectEffect(EffectType et) {
		processor.onEffectChanged(et);
	}

	public final String getName() {
		return currentName;
	}
}
