/*
 * Declares a single readiness query, isReady, for objects that callers can poll.
 */
package com.zentatro;

public interface ActiveCheck {
	boolean isReady();
}
