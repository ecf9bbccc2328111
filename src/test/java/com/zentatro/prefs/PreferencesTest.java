/*
 * Robolectric tests of MainPrefActivity and EffectPrefs. They build the screens, find preferences
 * and views, fire change and click listeners directly, and check titles, enabled state, started
 * intents and what lands in SharedPreferences. find walks a view tree depth-first and collects the
 * views of one class. slider renders one preference row and takes the VolumeSeekBar out of it.
 * setUp resets the singletons so the channel screen reads a fresh ChannelManager.
 */
package com.zentatro.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.zentatro.AppHarness;
import com.zentatro.control.ChannelManager;
import com.zentatro.debug.DebugActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preferences and the channel screen. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		AppHarness.freshSingletons();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Checks the view itself before its children, so results come in tree order and index 0 is the
	 * first match. The list passed in is filled and returned, so callers can chain get(0).
	 */
	static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static VolumeSeekBar slider(MainPrefActivity screen, String key) {
		// getView builds the row for this preference, with the screen's ListView as parent, so the
		// seek bar inside it can be searched.
		View row = ((Preference) screen.findPreference(key)).getView(null, (ListView) screen.findViewById(android.R.id.list));
		return find(row, VolumeSeekBar.class, new ArrayList<>()).get(0);
	}

	private static void choose(ListPreference preference, String value) {
		// Calls the change listener directly in place of a dialog choice, so the title and
		// enabled-state logic runs.
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void outputTypeEchoesInItsTitleAndOnlyUsbEnablesTheOutVolume() {
		MainPrefActivity screen = Robolectric.buildActivity(MainPrefActivity.class).setup().get();
		ListPreference type = (ListPreference) screen.findPreference("output_type");
		Preference outVolume = screen.findPreference("usbOutVolume");
		assertEquals("Output Type (Std.)", type.getTitle());
		// The first launch stores the default, which is one of the list's values.
		assertEquals(0, type.findIndexOfValue(prefs.getString("output_type", null)));
		// With the stored default output type, the out-volume row is disabled and its slider's
		// progress drawable is hidden.
		assertFalse(outVolume.isEnabled());
		assertFalse(slider(screen, "usbOutVolume").getProgressDrawable().isVisible());

		// Choosing USB enables the row and shows the slider; choosing Native turns it back off.
		choose(type, "usb_output");
		assertEquals("Output Type (USB)", type.getTitle());
		assertTrue(outVolume.isEnabled());
		assertTrue(slider(screen, "usbOutVolume").getProgressDrawable().isVisible());

		choose(type, "native_output");
		assertEquals("Output Type (Native)", type.getTitle());
		assertFalse(outVolume.isEnabled());
	}

	@Test
	public void theVolumeSliderKeepsItsValueUnderItsKey() {
		MainPrefActivity screen = Robolectric.buildActivity(MainPrefActivity.class).setup().get();
		VolumeSeekBar in = slider(screen, "usbInVolume");
		// 60 is the slider's starting progress when nothing is stored under its key.
		assertEquals(60, in.getProgress());
		// setProgress writes to prefs under the row's key at once, and a newly built screen reads
		// it back.
		in.setProgress(70);
		assertEquals(70, prefs.getInt("usbInVolume", 0));
		assertEquals(70, slider(Robolectric.buildActivity(MainPrefActivity.class).setup().get(), "usbInVolume")
				.getProgress());
	}

	@Test
	public void storedChoicesAndNewOnesShowInTheListTitles() {
		// The values are stored before the screen is built, so the titles at creation come from
		// storage.
		prefs.edit().putString("latencyKey", "very_low").putString("sampleRatePrefKey", "44100_rate").commit();
		MainPrefActivity screen = Robolectric.buildActivity(MainPrefActivity.class).setup().get();
		ListPreference latency = (ListPreference) screen.findPreference("latencyKey");
		ListPreference rate = (ListPreference) screen.findPreference("sampleRatePrefKey");
		assertEquals("Latency (V. Low)", latency.getTitle());
		assertEquals("Sample Rate (44100)", rate.getTitle());
		// List values map to short labels, so medium_low shows as "Med Low" and 48000_rate as
		// "48000".
		choose(latency, "medium_low");
		assertEquals("Latency (Med Low)", latency.getTitle());
		choose(rate, "48000_rate");
		assertEquals("Sample Rate (48000)", rate.getTitle());
	}

	@Test
	public void theHeaderIconOpensTheChannelScreenAndDebugInfoTheDebugScreen() {
		MainPrefActivity screen = Robolectric.buildActivity(MainPrefActivity.class).setup().get();
		// The first ImageView under content is the header icon. A positive intrinsic width shows
		// that its drawable loaded.
		ImageView icon = find(screen.findViewById(android.R.id.content), ImageView.class, new ArrayList<>()).get(0);
		assertTrue(icon.getDrawable().getIntrinsicWidth() > 0);
		icon.performClick();
		assertEquals(EffectPrefs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		ListView list = screen.findViewById(android.R.id.list);
		Preference debugInfo = null;
		// Debug Info is found by its title among the list adapter's items.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && "Debug Info".equals(((Preference) item).getTitle())) {
				debugInfo = (Preference) item;
			}
		}
		// Its click listener is called directly and must start DebugActivity.
		debugInfo.getOnPreferenceClickListener().onPreferenceClick(debugInfo);
		assertEquals(DebugActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theChannelScreenRenamesTheChannelAndSavesTheChosenEffect() {
		EffectPrefs screen = Robolectric.buildActivity(EffectPrefs.class).setup().get();
		assertNotNull(screen.scrollView.getBackground());
		// The first EditText is the channel name. IME_ACTION_DONE commits it to the selected
		// channel 1 and stores it under ChannelName:1.
		EditText name = find(screen.scrollView, EditText.class, new ArrayList<>()).get(0);
		name.setText("Crunch");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Crunch", ChannelManager.getInstance(screen, null, 48000).getChannelName());
		assertEquals("Crunch", prefs.getString("ChannelName:1", null));

		// Spinners come in slot order, and slot 1's choices start with Green Scream.
		List<Spinner> slots = find(screen.scrollView, Spinner.class, new ArrayList<>());
		assertEquals("Green Scream", slots.get(1).getAdapter().getItem(0));
		slots.get(1).setSelection(0);
		// The spinner's selection callback runs from the main looper, so the looper is idled
		// before prefs are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("None|Green Scream|None|None", prefs.getString("Channel:1", null));
		// Green Scream is in slot 1 now, so the other slots offer only None.
		assertEquals(1, slots.get(0).getAdapter().getCount());
		assertEquals("None", slots.get(0).getAdapter().getItem(0));

		// Back on the channel screen starts the main preferences.
		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(MainPrefActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
