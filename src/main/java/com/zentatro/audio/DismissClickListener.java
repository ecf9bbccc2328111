/*
 * Dialog button handler that closes the dialog it belongs to when clicked.
 */
package com.zentatro.audio;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
