/*
 * Robolectric tests of the main EffectsView. setUp starts the app on channel 0, whose first slot
 * holds Green Scream, takes the view and the ChannelManager and KnobSettings singletons, and runs
 * the host for 300 ms so the panels are drawn and laid out. Tests send touches at knob and slot
 * positions read from private fields by reflection, and send keys. They then check knob values,
 * slot state, the selected channel, started intents or text drawn through ScreenTextShadow.
 * tearDown stops the app after every test.
 */
package com.zentatro.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zentatro.AppHarness;
import com.zentatro.ConnectionState;
import com.zentatro.ZentaTro;
import com.zentatro.audio.AudioBlock;
import com.zentatro.control.ChannelManager;
import com.zentatro.control.EffectParam;
import com.zentatro.control.EffectType;
import com.zentatro.control.ParamKey;
import com.zentatro.effects.EffectSlot;
import com.zentatro.effects.KnobSettings;
import com.zentatro.prefs.MainPrefActivity;
import com.zentatro.stubs.HostRunner;
import com.zentatro.stubs.ScreenTextShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Touch and keys and the clipping warning on the main screen, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private ActivityController<ZentaTro> app;
	private EffectsView view;
	private ChannelManager channels;
	private KnobSettings knobs;

	@Before
	public void setUp() {
		AppHarness.freshSingletons();
		// Channel 0 holds Green Scream in its first slot.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("ChMgr:selectedChannel", 0).commit();
		app = AppHarness.start();
		view = ReflectionHelpers.getField(app.get(), "surfaceView");
		// Called after start with null and 0, so the tests rely on getInstance returning the
		// instance the app already built.
		channels = ChannelManager.getInstance(null, null, 0);
		knobs = KnobSettings.getInstance(null);
		// Runs the host for 300 ms so the view draws once and fills the layout fields read by
		// reflection below.
		HostRunner.runFor(300);
	}

	@After
	public void tearDown() throws Exception {
		AppHarness.stop(app);
	}

	private void touch(int action, float x, float y) {
		// Each touch is a new single-pointer event sent through the view's normal dispatch path.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private int knobX(int knob) {
		// Knob centres come from the effects panel's private arrays, which are filled when the
		// panel draws.
		return ((int[]) ReflectionHelpers.getField(ReflectionHelpers.getField(view, "effectsPanel"), "knobCenterX"))[knob];
	}

	private int knobY(int knob) {
		return ((int[]) ReflectionHelpers.getField(ReflectionHelpers.getField(view, "effectsPanel"), "knobCenterY"))[knob];
	}

	@Test
	public void touchesTurnKnobsSwitchSlotsAndChannelsAndBackClosesTheExpandedView() {
		// Dragging knob 0 straight up from its centre sets the middle of its range: input gain.
		touch(MotionEvent.ACTION_MOVE, knobX(0), knobY(0) - 20);
		touch(MotionEvent.ACTION_UP, knobX(0), knobY(0) - 20);
		// Up is 0 degrees, the middle of a 270-degree sweep from -135 to 135, so (0 + 135) / 270
		// gives 0.5. After the UP event the value is also found in prefs under KNOB_VALUE:0:.
		assertEquals(0.5f, knobs.getKnobValue(0), 0.001f);
		assertEquals(0.5f, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getFloat("KNOB_VALUE:0:", 0), 0.001f);

		int[] slotX = ReflectionHelpers.getField(view.controlPanel, "slotX");
		int[] slotY = ReflectionHelpers.getField(view.controlPanel, "slotY");
		// Slot height comes from the drive parameter's active rect. A tap in the lower part of a
		// slot toggles it, and a tap in the upper part opens the expanded view.
		int slotHeight = EffectType.GreenScream.getDriveParam().getActiveRect().height();
		EffectSlot slot = channels.getSlots()[0];
		touch(MotionEvent.ACTION_DOWN, slotX[0] + 10, slotY[0] + slotHeight * 3 / 4);
		assertFalse(slot.isEnabled());

		touch(MotionEvent.ACTION_DOWN, slotX[0] + 10, slotY[0] + slotHeight / 4);
		assertTrue(view.controlPanel.isActive());
		// Back closes the expanded view instead of leaving the screen.
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(view.controlPanel.isActive());

		// A tap at the right edge near the bottom steps to the next channel, from 0 to 1.
		touch(MotionEvent.ACTION_DOWN, view.viewWidth - 5, view.viewHeight * 9 / 10);
		assertEquals(1, channels.getSelectedChannel());
	}

	@Test
	public void theDriveToggleAndTheMenuKey() {
		// The drive toggle starts a fifth of the way across, at the panel's toggleY.
		int toggleX = view.viewWidth / 5;
		int toggleY = ReflectionHelpers.getField(ReflectionHelpers.getField(view, "effectsPanel"), "toggleY");
		// The toggle is drawn below the knob row.
		touch(MotionEvent.ACTION_DOWN, toggleX + 2, toggleY + 2);
		assertTrue(knobs.driveOn);
		// The menu key starts the main preferences.
		view.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(MainPrefActivity.class.getName(),
				shadowOf(app.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aKnobFollowsTheFingerAngleClampedAndStaysHeldDuringADrag() {
		// To the right of the centre is 90 degrees: (90 + 135) / 270 of the range.
		touch(MotionEvent.ACTION_MOVE, knobX(1) + 20, knobY(1));
		assertEquals(225f / 270f, knobs.getKnobValue(1), 0.001f);
		// Straight down is past the 135 degree stop.
		touch(MotionEvent.ACTION_MOVE, knobX(1), knobY(1) + 20);
		// Straight down is 180 degrees, past the 135-degree stop, so the value clamps to the top
		// of the range.
		assertEquals(1f, knobs.getKnobValue(1), 0.001f);
		float knob2 = knobs.getKnobValue(2);
		// Still knob 1 while the drag lasts, even over knob 2.
		touch(MotionEvent.ACTION_MOVE, knobX(2) - 20, knobY(2));
		assertEquals(knob2, knobs.getKnobValue(2), 0f);
		assertEquals(225f / 270f, knobs.getKnobValue(1), 0.001f);
	}

	@Test
	public void theExpandedSlotsKnobsSetItsParameters() {
		int[] slotX = ReflectionHelpers.getField(view.controlPanel, "slotX");
		int[] slotY = ReflectionHelpers.getField(view.controlPanel, "slotY");
		int slotHeight = EffectType.GreenScream.getDriveParam().getActiveRect().height();
		touch(MotionEvent.ACTION_DOWN, slotX[0] + 10, slotY[0] + slotHeight / 4);
		// The expanded view ignores input for 100 ms after opening, and lays its knobs out when drawn.
		HostRunner.runFor(300);
		int[] x = ReflectionHelpers.getField(view.controlPanel, "knobCenterX");
		int[] y = ReflectionHelpers.getField(view.controlPanel, "knobCenterY");
		// Up from the first knob sets the middle of drive's range 0.5 to 150: 0.5 × 149.5 + 0.5 =
		// 75.25.
		touch(MotionEvent.ACTION_MOVE, x[0], y[0] - 20);
		EffectParam drive = (EffectParam) channels.getSlots()[0].getEffectParams().get(ParamKey.DRIVE.ordinal());
		assertEquals(0.5f * (150 - 0.5f) + 0.5f, drive.getValue(), 0.01f);
		// The drag stays on the drive knob over the level knob.
		touch(MotionEvent.ACTION_MOVE, x[1], y[1] - 20);
		EffectParam level = (EffectParam) channels.getSlots()[0].getEffectParams().get(ParamKey.LEVEL.ordinal());
		// Level keeps its 0.2 because the drag stays on drive.
		assertEquals(0.2f, level.getValue(), 0.001f);
	}

	@Test
	public void aStoredSlotOfAnUnknownEffectStaysEmptyAndTheSlotsStillDraw() throws Exception {
		// Restarts with a stored layout that names an unknown effect in slot 1.
		AppHarness.stop(app);
		AppHarness.freshSingletons();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("Channel:0", "Green Scream|Unknown|None|None").commit();
		app = AppHarness.start();
		HostRunner.runFor(300);
		// The unknown name leaves slot 1 null, and drawing still reaches channel 0's number and
		// name line.
		assertNull(ChannelManager.getInstance(null, null, 0).getSlots()[1]);
		assertTrue(ScreenTextShadow.shown().contains("0  demo dist"));
	}

	@Test
	public void clippingInputRaisesTheWarningWhilePlaying() {
		// The state is set to PLAYING before the loud block is processed.
		view.setState(ConnectionState.PLAYING);
		AudioBlock loud = new AudioBlock();
		for (int i = 0; i < loud.samples.length; i++) {
			loud.samples[i] = (short) (i % 2 == 0 ? 20000 : -20000);
		}
		channels.processBlock(loud);
		// waitFor polls the drawn text for up to 3000 ms because drawing happens apart from
		// processBlock.
		assertTrue(AppHarness.waitFor(
				() -> ScreenTextShadow.shown().contains("Clipping: turn USB or Guitar down"), 3000));
	}

	@Test
	public void errorMessagesSplitInto30CharacterLinesAndErrorHoldsUntilSetState() {
		// 75 characters split into lines of 30, 30 and 15.
		String message = "0123456789012345678901234567890123456789012345678901234567890123456789ABCDE";
		view.setStateWithMessage(ConnectionState.ERROR, message);
		assertEquals(message.substring(0, 30), view.errorLine1);
		assertEquals(message.substring(30, 60), view.errorLine2);
		assertEquals(message.substring(60), view.errorLine3);
		// While in ERROR, setStateWithMessage with another state changes neither the state nor the
		// lines.
		view.setStateWithMessage(ConnectionState.PLAYING, "short");
		assertEquals(ConnectionState.ERROR, view.usbState);
		assertEquals(message.substring(0, 30), view.errorLine1);
		view.setState(ConnectionState.CONNECTED);
		view.setStateWithMessage(ConnectionState.ERROR, "0123456789012345678901234567890123");
		assertEquals("0123", view.errorLine2);
		assertNull(view.errorLine3);
	}
}
