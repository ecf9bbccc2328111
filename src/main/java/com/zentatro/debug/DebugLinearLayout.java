/*
 * Vertical layout for the debug screen. When it receives a Back key-down, it opens the main
 * preferences activity from its own context and reports the key as handled. Other keys get the
 * default handling.
 */
package com.zentatro.debug;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.zentatro.prefs.MainPrefActivity;

final class DebugLinearLayout extends LinearLayout {
	final DebugActivity activity;
	
	DebugLinearLayout(DebugActivity activity, Context c) {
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
