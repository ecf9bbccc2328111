/*
 * Lists five connection states, from disconnected through playing, plus an error state.
 */
package com.zentatro;

public enum ConnectionState {
	DISCONNECTED, CONNECTED, READY, PLAYING, ERROR;
}
