/*
 * Keeps the Android Context given at construction in a private field.
 */
package com.zentatro;

import android.content.Context;

public final class ContextHolder {
	private Context ctx = null;
	
	ContextHolder(Context ctx) {
		this.ctx = ctx;
	}
}
