/*
 * Forwards every touch on its view to EffectPrefs.dispatchTouch and returns that result as whether
 * the event was consumed.
 */
package com.zentatro.prefs;

import android.view.MotionEvent;
import android.view.View;

final class TouchListener implements View.OnTouchListener {

	final EffectPrefs prefs;
	
	TouchListener(EffectPrefs prefs) {
		this.prefs = prefs;
	}

	@Override public final boolean onTouch(View v, MotionEvent event) {
		return EffectPrefs.dispatchTouch(prefs, event);
	}
}
