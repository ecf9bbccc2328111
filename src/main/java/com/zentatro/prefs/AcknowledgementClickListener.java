/*
 * Opens the acknowledgement dialog when its preference row is tapped, and returns true so the
 * click counts as handled.
 */
package com.zentatro.prefs;

import android.preference.Preference;

final class AcknowledgementClickListener implements Preference.OnPreferenceClickListener {
	
	final MainPrefActivity activity;
	
	AcknowledgementClickListener(MainPrefActivity activity) {
		this.activity = activity;
	}

	@Override public final boolean onPreferenceClick(Preference preference) {
		MainPrefActivity.showAcknowledgement(activity);
		return true;
	}
}
