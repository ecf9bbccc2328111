/*
 * Keeps one process-wide instance that owns three ChannelConfig objects. It routes each control
 * call and audio block to the currently selected channel and stores that selection in shared
 * preferences. Parameter edits are queued in pendingSlots, and a ChannelTask on a timer writes
 * them to storage every 15 seconds. Both sides lock pendingSlots, so queueing and flushing never
 * interleave.
 */
package com.zentatro.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.zentatro.audio.AudioBlock;
import com.zentatro.effects.EffectSlot;
import com.zentatro.effects.KnobSettings;

import java.util.Timer;

public final class ChannelManager implements EffectController {

	private static ChannelManager instance = null;
	/**
	 * Holds the slots whose parameters changed since the last flush, and pendingCount counts the
	 * filled entries. ChannelTask reads and resets both under the same lock.
	 */
	final EffectSlot[] pendingSlots = new EffectSlot[30];
	int pendingCount = 0;
	Context context;
	private final AudioManager audioManager2;
	private final ChannelConfig[] channels;
	private final KnobSettings settings;
	/**
	 * Indexes channels, so valid values are 0 to 2. The value 1 is used when nothing is stored.
	 */
	private int selectedChannel = 1;

	private ChannelManager(Context ctx, AudioManager am, int sampleRate) {
		context = ctx;
		this.audioManager2 = am;
		this.channels = new ChannelConfig[3];
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		settings = KnobSettings.getInstance(p);
		loadChannels(ctx, sampleRate);
		// The timer starts only after the channels are loaded. Its first flush runs 15 seconds
		// after construction and then every 15 seconds.
		ChannelTask saveTask = new ChannelTask(this);

		Timer t = new java.util.Timer();
		t.scheduleAtFixedRate(saveTask, 15000, 15000);
	}

	/**
	 * Only the first call's arguments are used. Later calls return the existing instance and
	 * ignore the context, manager and rate passed in.
	 */
	public static ChannelManager getInstance(Context ctx, AudioManager mgr, int sampleRate) {
		if (instance == null)
			instance = new ChannelManager(ctx, mgr, sampleRate);			

		return instance;
	}

	private void saveSelectedChannel(Context ctx) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = p.edit();
		editor.putInt("ChMgr:selectedChannel", selectedChannel);
		editor.commit();
	}

	private void loadChannels(Context ctx, int sampleRate) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		selectedChannel = p.getInt("ChMgr:selectedChannel", 1);

		for (int i = 0; i < 3; i++)
			channels[i] = new ChannelConfig(ctx, i, audioManager2, sampleRate);
	}

	/**
	 * The identity check keeps a slot queued at most once per flush period, however many edits it
	 * receives.
	 */
	private void queueSlot(EffectSlot slot) {
		synchronized (pendingSlots) {
			for (int i = 0; i < pendingCount; i++) {
				if (pendingSlots[i] == slot)
					return;
			}
			pendingSlots[pendingCount] = slot;
			pendingCount++;
		}
	}

	@Override
	public final void selectDefaultChannel() {
		selectedChannel = 1;
		saveSelectedChannel(context);
	}

	@Override
	public final void setSampleRate(int sampleRate) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		for (ChannelConfig c : channels)
			c.reloadProcessor(sampleRate, p);

	}

	@Override
	public final void setSlotEffect(EffectType et, int idx) {
		// Indexes outside 0 to 3 are ignored. The slot list is saved at once, while parameter
		// values wait for the timed flush.
		if ((idx >= 0) && (idx < 4)) {
			channels[selectedChannel].setSlotEffect(et, idx);
			channels[selectedChannel].saveSlots();
		}
	}

	@Override
	public final void setParameter(EffectType et, ParamKey pk, float value) {
		EffectParam p;
		EffectSlot es;
		try {
			// findSlot returns null when the selected channel has no slot of this type. The
			// exception that follows is caught below, and the call then changes nothing.
			es = channels[selectedChannel].findSlot(et);
			p = (EffectParam) es.getEffectParams().get(pk.ordinal());
			
			if (p != null) {
				p.setValue(value);
				queueSlot(es);
				// The processor shares these slot objects but caches drive and level, so it must
				// be told to re-read them. Tone is read fresh on every block.
				channels[selectedChannel].selectEffect(et);
			}
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public final void queueSlotSave(EffectSlot slot) {
		queueSlot(slot);
	}

	@Override
	public final void processBlock(AudioBlock block) {
		channels[selectedChannel].process(block);
	}

	@Override
	public final void setChannelName(String name) {
		channels[selectedChannel].setName(name);
	}

	@Override
	public final boolean isStayZoomed() {
		// Without a context the setting reads as off.
		if (context != null) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			return p.getBoolean("stayZoomed", false);
		} else
			return false;
	}

	@Override
	public final int getSelectedChannel() {
		return selectedChannel;
	}

	@Override
	public final EffectSlot[] getSlots() {
		return channels[selectedChannel].getSlots();
	}

	@Override
	public final void nextChannel() {
		// nextChannel and previousChannel step the selected channel forward and backward through 0, 1, 2 with
		// wrap-around.
		if (selectedChannel < 2) {
			selectedChannel += 1;
			saveSelectedChannel(context);
		} else {
			selectedChannel = 0;
			saveSelectedChannel(context);
		}
	}

	@Override
	public final void previousChannel() {
		// For example, 1 steps to 0 and 0 wraps to 2. Each change is written to preferences at
		// once.
		if (selectedChannel > 0) {
			selectedChannel -= 1;
			saveSelectedChannel(context);
		} else {
			selectedChannel = 2;
			saveSelectedChannel(context);
		}
	}

	@Override
	public final String getChannelName() {
		return channels[selectedChannel].getName();
	}

}
