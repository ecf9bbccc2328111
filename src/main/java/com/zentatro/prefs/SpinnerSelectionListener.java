/*
 * Applies an effect chosen in a channel's spinner. The selected label becomes an EffectType, its
 * display name is recorded in a one-element array, the effect is assigned to the channel's slot
 * through ChannelManager, and the spinners are refreshed.
 */
package com.zentatro.prefs;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.zentatro.control.ChannelManager;
import com.zentatro.control.EffectType;

import java.util.ArrayList;

final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    
	final EffectPrefs prefs;
	
    private final ArrayList items;
    
    /**
     * Slot 0 holds the display name of the last applied effect; a selection equal to it is
     * ignored.
     */
    private final String[] values;
    
    private final int channel;
    
    SpinnerSelectionListener(EffectPrefs prefs, ArrayList items, String[] values, int channel) {
    	this.prefs = prefs;
        this.items = items;
    	this.values = values;
    	this.channel = channel;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    	String selected = (String) items.get(position);
    	// Ignores events until prefs.initialized is set, and ignores any selection equal to
    	// values[0], so picking the current effect again does not reassign the slot.
    	if (prefs.initialized && !selected.equals(values[0])) {
    		Log.e("usbEffects", "Selected: " + selected);
    		EffectType effect = EffectType.fromName(selected);
    		values[0] = effect.getDisplayName();
    		// The slot is chosen by the channel index given at construction.
    		ChannelManager.getInstance(prefs, null, 48000).setSlotEffect(effect, channel);
    		prefs.refreshSpinners();
    	}
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
      // Do nothing
    }
}
