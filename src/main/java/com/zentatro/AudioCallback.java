/*
 * Receives audio lifecycle notifications: start, a format change carrying two integers, an error
 * message and stop.
 */
package com.zentatro;

public interface AudioCallback {

	void onStart();
	
	void onFormatChanged(int first, int second);
	
	void onError(String msg);
	
	void onStop();
}
