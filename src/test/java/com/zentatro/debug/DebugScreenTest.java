/*
 * Robolectric test of DebugActivity. It fills the static sample rate, device descriptor and log,
 * builds the screen, and presses its send button. It then checks the body of the started mailto
 * intent, and checks that Back starts the main preferences.
 */
package com.zentatro.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.zentatro.prefs.MainPrefActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The debug screen mails its report and the log. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {
	@Test
	public void sendDebugMailsTheReportAndTheLogAndBackReturnsToThePreferences() {
		// Both statics are set before the activity is built, and the report's text reflects them.
		DebugActivity.sampleRate = 44100;
		DebugActivity.deviceDescriptor = new byte[] {18, 1};
		DebugLog.logDebug("test", "a line for the log");
		DebugActivity screen = Robolectric.buildActivity(DebugActivity.class).setup().get();
		// The path goes from the content frame to its root layout, then to that layout's first
		// child. The button at index 1 of that inner layout sends the mail.
		ViewGroup layout = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0);
		((Button) layout.getChildAt(1)).performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.contains("Last sample rate: 44100"));
		assertTrue(text.contains("a line for the log"));
		// The report prints the descriptor one byte per line in two-digit hex, so 18 appears as 12
		// and 1 as 01.
		assertTrue(text.contains("12 \n01 "));

		screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(MainPrefActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
