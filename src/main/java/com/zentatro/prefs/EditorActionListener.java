/*
 * Writes the channel-name field's text to the controller when the keyboard's done action fires,
 * then redraws the scroll view so the painted name matches the new text.
 */
package com.zentatro.prefs;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

final class EditorActionListener implements TextView.OnEditorActionListener {
	
	final EffectPrefs prefs;

	EditorActionListener(EffectPrefs prefs) {
		this.prefs = prefs;
	}

	@Override public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    	// 6: IME "done" action
    	if (actionId == 6) {
	    	EditText editText = (EditText) v;
	    	String effectName = editText.getText().toString();
	    	prefs.controller.setChannelName(effectName);
	    	prefs.scrollView.invalidate();
		}
        // Returning false leaves the event unconsumed, so the text view's default handling of the
        // action still runs.
        return false;
    }
}
