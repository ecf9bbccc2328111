/*
 * Scroll view for the effect screen that hands all of its drawing to EffectPrefs.drawChannelName.
 * Like EffectLinearLayout, it turns the back key into a fresh start of MainPrefActivity.
 */
package com.zentatro.prefs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.widget.ScrollView;

/**
 * Scroll view whose drawing is done entirely by EffectPrefs.drawChannelName.
 */
final class EffectScrollView extends ScrollView {
	
	final EffectPrefs prefs;

	EffectScrollView(EffectPrefs prefs, Context context) {
		super(context);
		this.prefs = prefs;
	}

    @Override public final void onDraw(Canvas c) {
    	// The ScrollView's own onDraw is never called, so the canvas shows only what
    	// drawChannelName paints.
    	EffectPrefs.drawChannelName(prefs, c);
    }
    
    // Back returns to the main preferences screen
    @Override public final boolean onKeyDown(int keyCode, KeyEvent event) {
    	// True by default, so a back press is reported as consumed and never reaches the default
    	// key handling.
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
