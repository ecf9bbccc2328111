/*
 * Scroll container for the debug screen. On a Back key-down it opens the main preferences activity
 * from its own context and reports the key as handled. All other keys go to ScrollView's default
 * handling.
 */
package com.zentatro.debug;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ScrollView;

import com.zentatro.prefs.MainPrefActivity;

final class DebugScrollView extends ScrollView {
	final DebugActivity activity;
	
	DebugScrollView(DebugActivity activity, Context c) {
		super(c);
		this.activity = activity;
	}
    
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this.getContext(), MainPrefActivity.class);
			this.getContext().startActivity(intent);
			handled = true;
        } else {
			handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
