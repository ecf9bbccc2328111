/*
 * Saves the channel-name field's text to the controller once the field loses focus, then repaints
 * the scroll view; gaining focus does nothing.
 */
package com.zentatro.prefs;

import android.view.View;
import android.widget.EditText;

final class FocusChangeListener implements View.OnFocusChangeListener {

	final EffectPrefs prefs;
	
	FocusChangeListener(EffectPrefs prefs) {
		this.prefs = prefs;
	}

	@Override public final void onFocusChange(View v, boolean hasFocus) {
    	if (!hasFocus) {
	    	// The view must be an EditText, or this cast throws ClassCastException.
	    	EditText editText = (EditText) v;
	    	String effectName = editText.getText().toString();
	    	prefs.controller.setChannelName(effectName);
	    	prefs.scrollView.invalidate();
    	}
    }
}
