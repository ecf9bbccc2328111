/*
 * Starts DebugActivity when the debug-info preference is tapped, using the owning preferences
 * activity as the context.
 */
package com.zentatro.prefs;

import android.content.Intent;
import android.preference.Preference;

import com.zentatro.debug.DebugActivity;

final class DebugInfoClickListener implements Preference.OnPreferenceClickListener {

	final MainPrefActivity activity;
	
	DebugInfoClickListener(MainPrefActivity activity) {
		this.activity = activity;
	}

	@Override public final boolean onPreferenceClick(Preference preference) {
		activity.startActivity(new Intent(activity, DebugActivity.class));
		// True marks the click as consumed, so no default preference handling follows.
		return true;
	}

}
