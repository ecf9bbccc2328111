/*
 * Handles a new output-type choice. It retitles the output-type list and enables and draws the USB
 * out volume slider only for USB output, reaching both preferences through the activity's fields.
 */
package com.zentatro.prefs;

import android.preference.Preference;

final class OutputTypeChangeListener implements Preference.OnPreferenceChangeListener {
	
	final MainPrefActivity activity;

	OutputTypeChangeListener(MainPrefActivity activity) {
		this.activity = activity;
	}
    
    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
    	// Set the title and enable the USB out volume only for USB output
        if (newValue instanceof String) {
	        String outputType = (String) newValue;
	        if ("usb_output".equals(outputType)) {
	        	activity.outputTypePref.setTitle("Output Type (USB)");
	        	activity.usbOutVolumePref.setEnabled(true);
	        	activity.usbOutVolumePref.setDrawEnabled(true);
	        } else if ("standard_output".equals(outputType)) {
	        	activity.outputTypePref.setTitle("Output Type (Std.)");
	        	activity.usbOutVolumePref.setEnabled(false);
	        	activity.usbOutVolumePref.setDrawEnabled(false);
	        } else {
	        	// Any value not matched above, such as "native_output", gets the native label and
	        	// a disabled slider.
	        	activity.outputTypePref.setTitle("Output Type (Native)");
	        	activity.usbOutVolumePref.setEnabled(false);
	        	activity.usbOutVolumePref.setDrawEnabled(false);
	        }
        }
        // Always true, so every choice is stored, including non-string values that change nothing
        // here.
        return true;
    }
}
