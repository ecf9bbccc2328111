/*
 * Keeps the latency list's title showing the chosen level. Each change maps the new entry value to
 * a short label, following the same mapping MainPrefActivity.onCreate uses for the saved value.
 */
package com.zentatro.prefs;

import android.preference.Preference;

final class LatencyChangeListener implements Preference.OnPreferenceChangeListener {
    
	final MainPrefActivity activity;
	
	LatencyChangeListener(MainPrefActivity activity) {
		this.activity = activity;
	}

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
    	//Set the title as well.
        if (newValue instanceof String) {
	        // Non-string values skip the retitle but are still accepted.
	        String tPref = (String) newValue;
	        if ("very_low".equals(tPref)) {
	        	activity.latencyPref.setTitle("Latency (V. Low)");
	        } else if ("low".equals(tPref)) {
	        	activity.latencyPref.setTitle("Latency (Low)");
	        } else if ("medium_low".equals(tPref)) {
	        	activity.latencyPref.setTitle("Latency (Med Low)");
	        } else if ("medium".equals(tPref)) {
	        	activity.latencyPref.setTitle("Latency (Medium)");
	        } else if ("high".equals(tPref)) {
	        	activity.latencyPref.setTitle("Latency (High)");
	        } else {
	        	// Any value not matched above, including "very_high", gets the very-high label.
	        	activity.latencyPref.setTitle("Latency (V. High)");
	        }
        }
        // Returning true lets the new value be stored in shared preferences.
        return true;
    }
}
