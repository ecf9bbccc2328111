/*
 * Sets the sample-rate list's title to the label of the newly chosen rate and accepts every
 * change. It uses the same titles MainPrefActivity.onCreate sets from the saved value.
 */
package com.zentatro.prefs;

import android.preference.Preference;

final class SampleRateChangeListener implements Preference.OnPreferenceChangeListener {
	
	final MainPrefActivity activity;
	
	SampleRateChangeListener(MainPrefActivity activity) {
		this.activity = activity;
	}

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
    	//Set the title as well.
        if (newValue instanceof String) {
	        String tPref = (String) newValue;
	        if ("default_rate".equals(tPref)) {
	        	activity.sampleRatePref.setTitle("Sample Rate (Default)");
	        } else if ("44100_rate".equals(tPref)) {
	        	activity.sampleRatePref.setTitle("Sample Rate (44100)");
	        }  else { // "48000"
	        	// Any value other than the two above, such as "48000_rate", gets the 48000 label.
	        	activity.sampleRatePref.setTitle("Sample Rate (48000)");
	        }
        }
        return true;
    }

}
