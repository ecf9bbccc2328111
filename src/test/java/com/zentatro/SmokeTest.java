package com.zentatro;

import static org.junit.Assert.assertNotNull;

import com.zentatro.debug.DebugActivity;
import com.zentatro.prefs.EffectPrefs;
import com.zentatro.prefs.MainPrefActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void opens() {
		assertNotNull(Robolectric.buildActivity(MainPrefActivity.class).setup().get());
		assertNotNull(Robolectric.buildActivity(EffectPrefs.class).setup().get());
		assertNotNull(Robolectric.buildActivity(DebugActivity.class).setup().get());
		assertNotNull(Robolectric.buildActivity(ZentaTro.class).setup().get());
	}
}
