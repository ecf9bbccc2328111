/*
 * Timer task that writes each queued slot's settings to preferences and empties the queue, holding
 * the manager's pendingSlots lock throughout.
 */
package com.zentatro.control;

import java.util.TimerTask;

final class ChannelTask extends TimerTask {
	final ChannelManager manager;

	ChannelTask(ChannelManager cm) {
		this.manager = cm;
	}

	@Override
	public final void run() {
		synchronized (this.manager.pendingSlots) {
			if (this.manager.pendingCount > 0) {
				for (int i = 0; i < this.manager.pendingCount; i++)
					this.manager.pendingSlots[i]
							.saveSettings(this.manager.context);
				this.manager.pendingCount = 0;
			}
		}
	}
}
