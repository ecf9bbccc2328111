/*
 * Seek bar whose painting can be turned off. When drawing is disabled, onDraw paints nothing and
 * the progress drawable is hidden; otherwise it behaves as a normal SeekBar.
 */
package com.zentatro.prefs;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.SeekBar;

public final class VolumeSeekBar extends SeekBar {
	
	private boolean drawEnabled = true;

	public VolumeSeekBar(Context context) {
		super(context);
	}
	
	public final void setDrawEnabled(boolean enable) {
		this.drawEnabled = enable;
		super.getProgressDrawable().setVisible(drawEnabled, true);
		// Requests a redraw so the change shows at once.
		invalidate();
	}

	
	@Override synchronized protected final void onDraw(Canvas canvas) {
		if (drawEnabled) {
			super.onDraw(canvas);
		}
	}

}
