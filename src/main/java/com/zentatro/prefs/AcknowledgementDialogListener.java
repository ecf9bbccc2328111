/*
 * Handles the dialog's Ok button. It keeps a reference to the activity but does nothing on click.
 */
package com.zentatro.prefs;

import android.content.DialogInterface;

final class AcknowledgementDialogListener implements DialogInterface.OnClickListener {

	final MainPrefActivity activity;
	
	AcknowledgementDialogListener(MainPrefActivity activity) {
		this.activity = activity;
	}

	@Override public final void onClick(DialogInterface dialog, int which) {
		// Nothing to do; the dialog closes itself.
	}

}
