/*
 * Starts the EffectPrefs screen when the header icon is tapped, using the owning activity as the
 * context and as the starter.
 */
package com.zentatro.prefs;

import android.content.Intent;
import android.view.View;

final class ConfigIconClickListener implements View.OnClickListener {

	final MainPrefActivity activity;

	ConfigIconClickListener(MainPrefActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View view) {
		activity.startActivity(new Intent(activity, EffectPrefs.class));
	}
}
