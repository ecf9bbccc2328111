/*
 * Names the four pairings of one or two input channels with one or two output channels;
 * fromChannels picks one, with the first letter for input.
 */
package com.zentatro;

public enum ChannelMode {
	MM,
	SM,
	MS,
	SS;

	public static ChannelMode fromChannels(int inChannels, int outChannels) {
		ChannelMode mode = null;
		if (inChannels == 1 && outChannels == 1) {
			mode = ChannelMode.MM;
		} else if (inChannels == 1 && outChannels == 2) {
			mode = ChannelMode.MS;
		} else if (inChannels == 2 && outChannels == 1) {
			mode = ChannelMode.SM;
		} else if (inChannels == 2 && outChannels == 2) {
			mode = ChannelMode.SS;
		}
		// Any count other than 1 or 2 leaves mode null; for example, (2, 6) returns null.
		return mode;
	}
}
