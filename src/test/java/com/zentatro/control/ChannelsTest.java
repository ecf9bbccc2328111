/*
 * Robolectric tests of channel storage and channel rules. They drive ChannelManager,
 * ChannelConfig, ChannelTask and KnobSettings against the app's default SharedPreferences, then
 * read the results back either from the preferences or from a newly built manager. setUp resets
 * the singletons through AppHarness before every test. Edits that are queued only reach storage
 * when a ChannelTask runs, so tests that check stored values run one first.
 */
package com.zentatro.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zentatro.AppHarness;
import com.zentatro.ZentaTro;
import com.zentatro.effects.EffectSlot;
import com.zentatro.effects.KnobSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the user set survives a restart, and the channel rules. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		AppHarness.freshSingletons();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Looks the parameter up by the key's ordinal, so the slot's parameter list must keep the
	 * order of ParamKey.
	 */
	private static EffectParam param(EffectSlot slot, ParamKey key) {
		return (EffectParam) slot.getEffectParams().get(key.ordinal());
	}

	@Test
	public void whatTheUserSetSurvivesARestart() throws Exception {
		// The first half makes edits through each storage path: selected channel, name, slot
		// layout, a parameter, the enabled flag, knob values and the drive flag. It then stops the
		// app so the second half can rebuild from storage alone.
		ActivityController<ZentaTro> app = AppHarness.start();
		ChannelManager channels = ChannelManager.getInstance(context, null, 48000);
		// The start channel is 1, so one step selects channel 2, which the restart must bring
		// back.
		channels.nextChannel();
		channels.setChannelName("Lead");
		// Channel 2's Green Scream moves from slot 1 to slot 3.
		channels.setSlotEffect(EffectType.None, 1);
		channels.setSlotEffect(EffectType.GreenScream, 3);
		channels.setParameter(EffectType.GreenScream, ParamKey.DRIVE, 99f);
		EffectSlot slot = channels.getSlots()[3];
		// queueSlotSave adds the disabled slot to the queue, and running ChannelTask here writes
		// that queue at once instead of waiting for the timer.
		slot.setEnabled(false);
		channels.queueSlotSave(slot);
		new ChannelTask(channels).run();
		KnobSettings knobs = KnobSettings.getInstance(prefs);
		knobs.setKnobValue(0, 0.7f);
		knobs.driveOn = true;
		// saveValues writes the knob value and the drive flag to prefs before the app stops.
		knobs.saveValues();
		AppHarness.stop(app);

		// After the reset, getInstance must rebuild from preferences instead of returning the
		// objects edited above.
		AppHarness.freshSingletons();
		app = AppHarness.start();
		channels = ChannelManager.getInstance(context, null, 48000);
		assertEquals(2, channels.getSelectedChannel());
		assertEquals("Lead", channels.getChannelName());
		// Slot 1 being empty and slot 3 holding the effect show that the whole layout was saved,
		// not just the newly filled slot.
		assertEquals(EffectType.None, channels.getSlots()[1].getEffectType());
		slot = channels.getSlots()[3];
		assertEquals(EffectType.GreenScream, slot.getEffectType());
		assertEquals(99f, param(slot, ParamKey.DRIVE).getValue(), 0f);
		assertFalse(slot.isEnabled());
		knobs = KnobSettings.getInstance(prefs);
		assertEquals(0.7f, knobs.getKnobValue(0), 0f);
		assertTrue(knobs.driveOn);
		AppHarness.stop(app);
	}

	@Test
	public void storedSlotsNeedFourPartsElseThePresetRowIsUsed() {
		// Channel 0's string has four '|'-separated parts and is used as stored. Channel 2's has
		// only two, so that config falls back to its built-in preset row, named "other demo", with
		// Green Scream in slot 1.
		prefs.edit().putString("Channel:0", "None|Green Scream|None|None").putString("Channel:2", "Green Scream|None")
				.commit();
		ChannelConfig stored = new ChannelConfig(context, 0, null, 48000);
		assertEquals(EffectType.None, stored.getSlots()[0].getEffectType());
		assertEquals(EffectType.GreenScream, stored.getSlots()[1].getEffectType());
		ChannelConfig preset = new ChannelConfig(context, 2, null, 48000);
		assertEquals("other demo", preset.getName());
		assertEquals(EffectType.None, preset.getSlots()[0].getEffectType());
		assertEquals(EffectType.GreenScream, preset.getSlots()[1].getEffectType());

		// Saving writes the preset in the four-part form under Channel:<n> and its name under
		// ChannelName:<n>, so a later load takes the stored path.
		preset.saveSlots();
		assertEquals("None|Green Scream|None|None", prefs.getString("Channel:2", null));
		assertEquals("other demo", prefs.getString("ChannelName:2", null));
	}

	@Test
	public void channelsWrapAroundBothWays() {
		// Channels run 0 to 2 and start at 1. Two steps forward go 1 → 2 → 0, and one step back
		// from 0 wraps to 2.
		ChannelManager channels = ChannelManager.getInstance(context, null, 48000);
		channels.nextChannel();
		channels.nextChannel();
		assertEquals(0, channels.getSelectedChannel());
		channels.previousChannel();
		assertEquals(2, channels.getSelectedChannel());
		// The selection is written to prefs without any task running.
		assertEquals(2, prefs.getInt("ChMgr:selectedChannel", -1));
	}

	@Test
	public void editsToAMissingEffectAreDroppedAndQueuedEditsAreSavedByTheTimerTask() {
		ChannelManager channels = ChannelManager.getInstance(context, null, 48000);
		// Channel 1 holds no Green Scream.
		channels.setParameter(EffectType.GreenScream, ParamKey.DRIVE, 10f);
		// The edit is dropped before it reaches the queue, so nothing is pending.
		assertEquals(0, channels.pendingCount);

		// Channel 0 holds Green Scream, so the next edit is queued.
		channels.previousChannel();
		channels.setParameter(EffectType.GreenScream, ParamKey.TONE, 0.9f);
		assertEquals(1, channels.pendingCount);
		// The key joins the effect name, its slot index 0 and the parameter name. Until the task
		// runs, reading it still returns the default passed in.
		assertEquals(0.5f, prefs.getFloat("effect:Green Scream0:TONE", 0.5f), 0f);
		// One run empties the queue and writes the queued value.
		new ChannelTask(channels).run();
		assertEquals(0, channels.pendingCount);
		assertEquals(0.9f, prefs.getFloat("effect:Green Scream0:TONE", 0f), 0f);
	}
}
