/*
 * Linear layout tied to an EffectPrefs screen that takes over the back key: it starts
 * MainPrefActivity again instead of finishing, and every other key gets the normal LinearLayout
 * handling.
 */
package com.zentatro.prefs;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;

final class EffectLinearLayout extends LinearLayout {
	
	final EffectPrefs prefs;
	
	EffectLinearLayout(EffectPrefs prefs, Context context) {
		super(context);
		this.prefs = prefs;
	}

    // Back returns to the main preferences screen
    @Override public final boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Starts as true so a back press is reported as consumed; only other keys use the
    	// superclass result.
    	boolean handled = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Context context = getContext();
        	Intent intent = new Intent(context, MainPrefActivity.class);
        	context.startActivity(intent);
    	} else {
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
