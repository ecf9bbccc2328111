/*
 * Streams USB audio on its own thread. run reads preferences, builds a UsbAudioConfigurator from
 * the descriptor and the bus and address parsed from the description, claims interfaces, and
 * applies rate, selector, volumes and alternate settings, then calls configureBuffers to size
 * packets and ring buffers. Its loop calls processPending to complete due transfers, queues new
 * input and output transfers up to half the buffer count ahead, then busy-waits. Nearly all state
 * lives in the shared DataMover and its static arrays, and the loop runs only while its running
 * flag holds. Failures go to the callback, and shutdownTransfers runs last to drain and release
 * everything.
 */
package com.zentatro;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentatro.audio.AudioBlock;
import com.zentatro.audio.OutputFactory;
import com.zentatro.audio2.DescriptorState;
import com.zentatro.audio2.RingBuffer;
import com.zentatro.audio2.TransferBuffer;
import com.zentatro.audio2.UsbAudioConfigurator;
import com.zentatro.audio2.UsbAudioControl;
import com.zentatro.control.EffectController;
import com.zentatro.debug.DebugActivity;
import com.zentatro.debug.DebugLog;

/**
 * Holds only the configuration captured at construction; every streaming value it computes is
 * written into streamer, not kept here.
 */
final class DataMoverThread extends Thread {
	/**
	 * Shared DataMover whose flags, queues, pools, counters and device this thread reads and
	 * writes; the main loop continues only while its running flag is set.
	 */
	final DataMover streamer;
	/**
	 * USB device descriptor handed to the UsbAudioConfigurator in run and closed through
	 * closeExisting during shutdown.
	 */
	private final int fileDescriptor;
	private final SharedPreferences prefs;
	/**
	 * Device description string; run parses its last index as the device address and its
	 * second-to-last as the bus number.
	 */
	private final String description;
	private final EffectController controller;
	private final boolean wifiAvailable;
	private final Context context;
	/**
	 * Receives onError with the throwable's message whenever setup, the loop or processPending
	 * fails.
	 */
	private final AudioCallback errorCallback;

	public DataMoverThread(DataMover mover, int fd, SharedPreferences prefs, 
			String deviceDescription, EffectController controller,
			boolean wifiAvailable, Context appContext, AudioCallback callback) {
		super("DoItThread");
		this.streamer = mover;
		this.fileDescriptor = fd;
		this.prefs = prefs;
		this.description = deviceDescription;
		this.controller = controller;
		this.wifiAvailable = wifiAvailable;
		this.context = appContext;
		this.errorCallback = callback;
	}

	/**
	 * Sizes the transfers once the interfaces are set up. It chooses bytes per sample, input
	 * packet size, iso packets per transfer and the jitter interval, creates the playback and
	 * record rings, and allocates native iso transfers for slots 0 to bufferCount-1. It then
	 * publishes the results to DebugActivity. When running is false, all sizing is skipped and
	 * only the current values are published.
	 */
	private void configureBuffers() throws Exception {
		// Stays 0 only if running is false; otherwise every branch below assigns 2, 3 or 4.
		int inputBytes = 0;
		if (this.streamer.running) {
			this.streamer.inPacketSize = this.streamer.usbDevice.getInMaxPacketSize();
			DebugLog.logDebug("DataMover", "Input channels: " + this.streamer.usbDevice.getInChannels());
			
			// bytes per sample for the input stream
			if (this.streamer.usbDevice.getInFormat().bits == 24) {
				// 24-bit input uses 4 bytes per sample only when bufferSizeFrames is exactly 3168
				// and 3 bytes otherwise; for example, 1024 frames gives 3.
				inputBytes = this.streamer.bufferSizeFrames == 3168 ? 4 : 3;
			} else {
				inputBytes = 2;
			}
			
			// Mono 16-bit input caps the input packet at 100 bytes, so a max packet of 192 becomes
			// 100 while 96 stays 96; every other format uses the full max packet size.
			if (this.streamer.usbDevice.getInChannels() == 1 && this.streamer.usbDevice.getInFormat() != null
					&& this.streamer.usbDevice.getInFormat().bits == 16) {
				this.streamer.inPacketSize = Math.min(100, this.streamer.inPacketSize);
			} else {
				this.streamer.inPacketSize = this.streamer.usbDevice.getInMaxPacketSize();
			}
			// Starts from the input sample width, but 24-bit output forces 3 bytes, so 4-byte
			// input with 24-bit output ends at 3.
			this.streamer.bytesPerSample = inputBytes;
			if (this.streamer.usbDevice.getOutFormat() != null) {
				if (this.streamer.usbDevice.getOutFormat().bits == 24) {
					this.streamer.bytesPerSample = 3;
				}
			}
			// 3- and 4-byte samples use a jitterNanos of 100000, one iso packet per transfer and
			// the scratchInt array pair. 2-byte samples use ten times that jitter, two packets and
			// bufferA/bufferB. The chosen static arrays receive the per-packet byte counts set
			// further down.
			if (this.streamer.bytesPerSample == 3) {
				this.streamer.jitterNanos = 100000;
				this.streamer.isoPacketCount = 1;
				DataMover.inputBuffers = DataMover.scratchIntA;
				DataMover.outputBuffers = DataMover.scratchIntB;
			} else if (this.streamer.bytesPerSample == 4) {
				this.streamer.jitterNanos = 100000;
				this.streamer.isoPacketCount = 1;
				DataMover.inputBuffers = DataMover.scratchIntA;
				DataMover.outputBuffers = DataMover.scratchIntB;
			} else {
				this.streamer.jitterNanos = 1000000;
				this.streamer.isoPacketCount = 2;
				DataMover.inputBuffers = DataMover.bufferA;
				DataMover.outputBuffers = DataMover.bufferB;
			}
			
			String latencyPref = this.prefs.getString("latencyKey", "medium");
			boolean lowLatency = "low".equals(latencyPref) || "very_low".equals(latencyPref);
			// The low and very_low latency settings override the jitter to 950000 whatever the
			// sample width; medium_low and medium keep the value chosen above.
			if (lowLatency) {
				this.streamer.jitterNanos = 950000;
			}
			
			// For example, two packets of 100 bytes give 200 bytes per transfer, and the playback
			// ring gets bufferCount slots of that size.
			int bytesPerTransfer = this.streamer.isoPacketCount * this.streamer.inPacketSize;
			DebugLog.logDebug("DataMover", "MaxPacketSize: " + this.streamer.inPacketSize 
					+ " bytesPerTransfer " + bytesPerTransfer + " numIsoPack: " + this.streamer.isoPacketCount);
			this.streamer.playbackQueue = new RingBuffer(DataMover.bufferCount, bytesPerTransfer);
			
			// Initialize buffer sizes BEFORE allocating pool transfers
			for (int i = 0; i < this.streamer.isoPacketCount; i++) {
				DataMover.inputBuffers[i] = this.streamer.inPacketSize;
			}
			
			// Each input slot is allocated at most once, because transferAllocated skips slots
			// already held. checkReturnCode runs before the flag is set, so if it throws, the slot
			// stays unmarked.
			for (int j = 0; j < DataMover.bufferCount; j++) {
				if (!this.streamer.transferAllocated[j]) {
					int allocRet = UsbAudioConfigurator.nativeInterface.allocateIsoTransfer(j, this.streamer.isoPacketCount);
					DataMover.checkReturnCode(allocRet);
					this.streamer.transferAllocated[j] = true;
				}
			}
			
			// Output sizing runs only when USB output is still enabled after run's interface
			// checks.
			if (this.streamer.usbOutput) {
				int wantOutputBytes;
				int outChannels = this.streamer.usbDevice.getOutChannels();
				int sampleRate = this.streamer.usbDevice.getSampleRate();
				int outMaxPacket = this.streamer.usbDevice.getOutMaxPacketSize();
				// Output bytes per packet are whole frames per millisecond times channels times
				// sample width: 48 kHz stereo at 3 bytes gives 96 * 3 = 288. Other rates or
				// channel counts use the endpoint's max packet.
				if (sampleRate == 44100) {
					if (outChannels == 1) {
						wantOutputBytes = 44 * this.streamer.bytesPerSample;
					} else if (outChannels == 2) {
						wantOutputBytes = 88 * this.streamer.bytesPerSample;
					} else {
						wantOutputBytes = outMaxPacket;
					}
				} else if (sampleRate == 48000) {
					if (outChannels == 1) {
						wantOutputBytes = 48 * this.streamer.bytesPerSample;
					} else if (outChannels == 2) {
						wantOutputBytes = 96 * this.streamer.bytesPerSample;
					} else {
						wantOutputBytes = outMaxPacket;
					}
				} else {
					wantOutputBytes = outMaxPacket;
				}
				// Clamps to the endpoint limit; for example, 288 with a 192-byte max packet
				// becomes 192.
				wantOutputBytes = Math.min(wantOutputBytes, outMaxPacket);
				// outPacketSize receives output bytes per packet; run() derives its
				// record start threshold from it.
				this.streamer.outPacketSize = wantOutputBytes;
				// The record ring mirrors the playback ring: bufferCount slots of isoPacketCount
				// times the output packet size.
				bytesPerTransfer = this.streamer.isoPacketCount * wantOutputBytes;
				DebugLog.logDebug("DataMover", "MaxOutPacketSize: " + wantOutputBytes + " bytesPerTransfer " + bytesPerTransfer + " numIsoPack: " + this.streamer.isoPacketCount);
				this.streamer.recordQueue = new RingBuffer(DataMover.bufferCount, bytesPerTransfer);
				for (int j = 0; j < this.streamer.isoPacketCount; j++) {
					DataMover.outputBuffers[j] = wantOutputBytes;
				}
			}
		}
		// Runs whether or not running was set, so DebugActivity shows the values actually in
		// effect; usbDevice must already exist, because it is read unconditionally.
		DebugActivity.lastBytesPerSample = this.streamer.bytesPerSample;
		DebugActivity.lastInPacketSize = this.streamer.inPacketSize;
		DebugActivity.lastOutPacketSize = this.streamer.outPacketSize;
		DebugActivity.sampleRate = this.streamer.usbDevice.getSampleRate();
		DebugActivity.lastInChannels = this.streamer.usbDevice.getInChannels();
		DebugActivity.lastOutChannels = this.streamer.usbDevice.getOutChannels();
	}
	
	/**
	 * Tears down a session in order: stop CPU load tracking, drain outstanding transfers, free
	 * every transfer slot, reset alternates and release interfaces, then close the handle. The
	 * finally block stops the sink, exits the native interface and releases the pools, even if an
	 * earlier step throws.
	 */
	private void shutdownTransfers(int fd) {
		// we are now in final free mode, free all our transfers;
		try {
			this.streamer.cpuLoad.deactivate();
			
			// Draining is skipped when no playback queue was ever created.
			if (this.streamer.playbackQueue != null) {
				// Polls completions until the playback and record queues are empty, so transfers
				// are not freed while still queued.
				while ((this.streamer.playbackQueue != null && this.streamer.playbackQueue.count > 0)
						|| (this.streamer.recordQueue != null && this.streamer.recordQueue.count > 0)) {
					if ((this.streamer.playbackQueue != null && this.streamer.playbackQueue.count > 0)
							|| (this.streamer.recordQueue != null && this.streamer.recordQueue.count > 0)) {
						DebugLog.logDebug("DataMover", "waiting for transfers: " + this.streamer.playbackQueue.count);
						// Each processPending call completes at most one input and one output
						// transfer, and only once its timestamp has passed, so this loop repeats
						// until every queued entry is due and consumed.
						this.processPending(this.errorCallback);
					} else {
						DataMover.sleepQuietly(1L, 100);
					}
				}
			}
	
			DebugLog.logDebug("DataMover", "freeing transfers: ");
			// Covers 2 * bufferCount slots, input 0 to bufferCount-1 and output bufferCount to
			// 2*bufferCount-1, matching the counters in run; every flag is cleared so a later
			// session allocates afresh.
			for (int i = 0; i < DataMover.bufferCount * 2; i++) {
				if (this.streamer.transferAllocated[i]) {
					UsbAudioConfigurator.nativeInterface.freeIsoTransfer(i);
				}
				this.streamer.transferAllocated[i] = false;
			}
	
			DebugLog.logDebug("DataMover", "Releasing interfaces");
			// Needs the device's interface numbers, so this whole block is skipped when no
			// configurator was built; short pauses separate the native requests.
			if (this.streamer.usbDevice != null) {
				// reset to null play interface.
				UsbAudioConfigurator.nativeInterface.setAlternateInterface(this.streamer.usbDevice.getInInterface(), 0);
				DataMover.sleepQuietly(10L, 50);
				if (this.streamer.usbOutput) {
					UsbAudioConfigurator.nativeInterface.setAlternateInterface(this.streamer.usbDevice.getOutInterface(), 0);
				}
				UsbAudioConfigurator.nativeInterface.releaseInterface(this.streamer.usbDevice.getControlInterface());
				DataMover.sleepQuietly(10L, 50);
				UsbAudioConfigurator.nativeInterface.releaseInterface(this.streamer.usbDevice.getInInterface());
				if (this.streamer.usbOutput) {
					UsbAudioConfigurator.nativeInterface.releaseInterface(this.streamer.usbDevice.getOutInterface());
				}
				DataMover.sleepQuietly(10L, 50);
			}
		
			DebugLog.logDebug("DataMover", "Closing handle");
			// Closes the same descriptor that run handed to the configurator.
			UsbAudioConfigurator.nativeInterface.closeExisting(fd);
		} finally {
			DebugLog.logDebug("DataMover", "Done");
			// The sink is stopped only if run got far enough to create it.
			if (this.streamer.sink != null) {
				this.streamer.sink.stop();
			}
			DataMover.sleepQuietly(10L, 50);
			UsbAudioConfigurator.nativeInterface.exit();
			DebugLog.logDebug("DataMover", "Really Done");
			
			// clean up after we're done
			this.streamer.releasePlaybackPool();
			this.streamer.stop();
			this.streamer.releaseRecordPool();
			this.streamer.playbackQueue = null;
		}
	}

	/**
	 * Completes at most one input and one output transfer. For each queue, if the queue and pool
	 * exist, the queue holds entries and more transfers were queued than completed, it reads the
	 * head only once System.nanoTime has passed the head's timestamp, then hands it to
	 * completeInTransfer or completeOutTransfer. Returns true if either completion ran. Any
	 * throwable reports onError, calls streamer.stop and returns at once, so an input failure
	 * skips the output half.
	 */
	private boolean processPending(AudioCallback callback) {
		boolean processedAny = false;
		
		// handle input queue processing
		TransferBuffer inBuff = null;
		try {
			if (this.streamer.playbackQueue != null && this.streamer.playbackPool != null && this.streamer.playbackQueue.count > 0) {
				if (this.streamer.inTransferCount > this.streamer.inCompletions) { // if we have pending in receives
					TransferBuffer head = this.streamer.playbackQueue.peekNext();
					long completionNanos = System.nanoTime();
					// A head whose timestamp is still in the future stays queued; a timestamp of
					// 5,000,000 with now at 4,900,000 leaves it for a later call.
					if (completionNanos > head.timestamp) {
						inBuff = this.streamer.playbackQueue.read();
					}
				}
			}
		} catch (Throwable err) {
			callback.onError(err.getMessage());
			this.streamer.stop();
			DebugLog.logError("DataMover", "Problem in process Thread.", err);
			return processedAny;
		}
		// inBuff.index carries the native slot number assigned when run queued this transfer.
		if (inBuff != null) {
			try {
				DataMover.completeInTransfer(this.streamer, inBuff.index, inBuff);
				processedAny = true;
			} catch (Throwable err) {
				callback.onError(err.getMessage());
				this.streamer.stop();
				DebugLog.logError("DataMover", "Problem in process Thread.", err);
				return true;
			}
		}
		
		// handle record queue processing
		TransferBuffer outBuff = null;
		try {
			if (this.streamer.recordQueue != null && this.streamer.recordPool != null && this.streamer.recordQueue.count > 0) {
				// Mirrors the input check using the output counters and the record queue.
				if (this.streamer.outTransferCount > this.streamer.outCompletions) {
					TransferBuffer head = this.streamer.recordQueue.peekNext();
					long completionNanos = System.nanoTime();
					if (completionNanos > head.timestamp) {
						outBuff = this.streamer.recordQueue.read();
					}
				}
			}
		} catch (Throwable err) {
			callback.onError(err.getMessage());
			this.streamer.stop();
			DebugLog.logError("DataMover", "Problem in process Thread.", err);
			return processedAny;
		}
		if (outBuff != null) {
			try {
				DataMover.completeOutTransfer(this.streamer, outBuff.index, outBuff);
				processedAny = true;
			} catch (Throwable err) {
				callback.onError(err.getMessage());
				this.streamer.stop();
				DebugLog.logError("DataMover", "Problem in process Thread.", err);
				// Unlike an input failure before completion, a failed output completion still
				// reports true.
				processedAny = true;
			}
		}
		return processedAny;
	}

	@Override
	public final void run() {
		// Iteration counter published to DebugActivity.lastLoops on exit.
		int loops = 0;
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		try {
			String latencyPref = this.prefs.getString("latencyKey", "medium");
			boolean lowLatency = "low".equals(latencyPref) || "very_low".equals(latencyPref);
			boolean mediumLowLatency = "medium_low".equals(latencyPref);
			// low and very_low only raise priority, and medium_low raises priority and also starts
			// CPU load tracking. Any other value, including the default medium, just starts and
			// activates tracking.
			if (lowLatency) {
				DataMover.raiseThreadPriority();
			} else {
				if (mediumLowLatency) {
					DataMover.raiseThreadPriority();
				}
				this.streamer.cpuLoad.start();
				this.streamer.cpuLoad.activate();
			}
			
			DebugLog.logDebug("DataMover", "Begin main loop with desc: " + this.description);
			// inCounter cycles through 0 to bufferCount-1 and outCounter through bufferCount to
			// 2*bufferCount-1, so input and output never share a native transfer slot.
			int inCounter = 0;
			int outCounter = DataMover.bufferCount;
			boolean recordStarted = false;
			// lastStatePos advances in steps through setup and the loop, so its last value in
			// DebugActivity shows how far the thread got.
			DebugActivity.lastStatePos = 10;
			// Both directions are initialised and their stats and clocks reset before the device
			// is opened.
			this.streamer.initPlayback();
			this.streamer.initRecord();
			this.streamer.resetInputStats();
			this.streamer.resetOutputStats();
			this.streamer.lastInNanos = System.nanoTime();
			this.streamer.resetInputClock();
			this.streamer.lastOutNanos = System.nanoTime();
			this.streamer.resetOutputClock();
			// deviceAddress comes from the last index of the description and busNumber from the
			// second-to-last; they are logged as addr and bus.
			int deviceAddress = DataMover.parseLastIndex(this.description);
			int busNumber = DataMover.parseSecondLastIndex(this.description);
			DebugActivity.lastStatePos = 20;

			DebugLog.logDebug("DataMover", "Begin main loop with bus: " + busNumber + " addr: " + deviceAddress);
			this.streamer.usbOutput = "usb_output".equals(this.prefs.getString("output_type", "standard_output"));
			// 48000_rate maps to 48000 and 44100_rate to 44100; anything else, including
			// default_rate, becomes 0, which is passed to the configurator as is.
			String sampleRateKey = this.prefs.getString("sampleRatePrefKey", "default_rate");
			int sampleRate = "48000_rate".equals(sampleRateKey) ? 48000 
					: "44100_rate".equals(sampleRateKey) ? 44100 : 0;
			// Every later step reads channels, formats, endpoints, interfaces and alternates from
			// this configurator.
			this.streamer.usbDevice = new UsbAudioConfigurator(this.fileDescriptor, busNumber, deviceAddress, this.streamer.usbOutput, sampleRate);
			DebugActivity.lastStatePos = 30;
			DebugLog.logDebug("DataMover", "Claiming interface: " + this.streamer.usbDevice.getControlInterface());
			// The control interface is claimed before the input interface, each followed by a
			// pause, and checkReturnCode inspects each native return value.
			int claimRet = UsbAudioConfigurator.nativeInterface.claimInterface(this.streamer.usbDevice.getControlInterface());
			DataMover.checkReturnCode(claimRet);
			DataMover.sleepQuietly(50L, 0);
			DebugActivity.lastStatePos = 40;

			DebugLog.logDebug("DataMover", "Claiming interface: " + this.streamer.usbDevice.getInInterface());
			claimRet = UsbAudioConfigurator.nativeInterface.claimInterface(this.streamer.usbDevice.getInInterface());
			DataMover.checkReturnCode(claimRet);
			DataMover.sleepQuietly(50L, 0);
			
			DebugActivity.lastStatePos = 50;
			// usbOutput is true only for the usb_output output type. Without a valid output interface
			// and endpoint it falls back to false, so later steps skip every output setup.
			if (this.streamer.usbOutput && this.streamer.running) {
				int outInterface = this.streamer.usbDevice.getOutInterface();
				if (outInterface >= 0 && this.streamer.usbDevice.getOutEndpoint() > 0) {
					DebugLog.logDebug("DataMover", "Claiming interface out: " + outInterface);
					claimRet = UsbAudioConfigurator.nativeInterface.claimInterface(outInterface);
					DataMover.checkReturnCode(claimRet);
					// For example, 2 input and 2 output channels gives SS; unsupported counts
					// leave mode null.
					this.streamer.mode = ChannelMode.fromChannels(this.streamer.usbDevice.getInChannels(), this.streamer.usbDevice.getOutChannels());
					DebugLog.logDebug("DataMover", "Got transcoding state: " + this.streamer.mode);
					DataMover.sleepQuietly(50L, 0);
				} else {
					this.streamer.usbOutput = false;
				}
			}
			
			DebugActivity.lastStatePos = 60;
			if (!this.streamer.usbOutput && this.streamer.running) {
				// Without USB output, the mode is computed as if the output had one channel, so
				// stereo input gives SM.
				this.streamer.mode = ChannelMode.fromChannels(this.streamer.usbDevice.getInChannels(), 1);
				DebugLog.logDebug("DataMover", "Got transcoding state: " + this.streamer.mode);
			}
			
			DebugActivity.lastStatePos = 70;

			int sampleRateHz = this.streamer.usbDevice.getSampleRate();
			// Created even when running is false; it receives both pools and the final usbOutput
			// value, so it must follow the output fallback above.
			this.streamer.sink = OutputFactory.create(this.controller, this.prefs, this.wifiAvailable, 
					this.context, this.streamer.playbackPool, this.streamer.recordPool, 
					this.streamer.usbOutput, sampleRateHz);
			
			if (this.streamer.running) {
				// Every ring slot gets a fresh AudioBlock on each run.
				for (int j = 0; j < this.streamer.bufferRing.length; j++) {
					this.streamer.bufferRing[j] = new AudioBlock();
				}
				this.controller.setSampleRate(sampleRateHz);
				// Clears any halt on the input endpoint, then pauses before the sample rate
				// requests.
				UsbAudioConfigurator.nativeInterface.clearHalt((short) this.streamer.usbDevice.getInEndpoint());
				DataMover.sleepQuietly(250L, 0);
				try {
					// The rate is written only when the format lists more than one rate; a failure
					// is logged and setup continues.
					if (this.streamer.usbDevice.getInFormat().sampleRates.size() > 1) {
						UsbAudioControl.applySampleRate(this.streamer.usbDevice, false);
					}
				} catch (Exception err) {
					DebugLog.logErrorMessage("DataMover", "error setting a sampling rate");
				}
				try {
					// Output follows the same rule, and a failure here does not stop streaming
					// either.
					if (this.streamer.usbOutput) {
						DebugLog.logErrorMessage("DataMover", "Freqs for out = " + this.streamer.usbDevice.getOutFormat().sampleRates.size());
						if (this.streamer.usbDevice.getOutFormat().sampleRates.size() > 1) {
							UsbAudioControl.applySampleRate(this.streamer.usbDevice, true);
						}
					}
				} catch (Exception err) {
					DebugLog.logErrorMessage("DataMover", "error setting a sampling rate");
				}
			}
			DebugActivity.lastStatePos = 80;
			float inputGain = 0.0f;
			float outputGain = 0.0f;
			// Gains are preferences divided by 100, so the default 50 gives 0.5; if running is
			// false, both stay 0.
			if (this.streamer.running) {
				UsbAudioControl.readVolumeLimits(this.streamer.usbDevice, this.streamer.usbOutput);
				inputGain = this.prefs.getInt("usbInVolume", 50) / 100.0f;
				outputGain = this.prefs.getInt("usbOutVolume", 50) / 100.0f;
			}
			
			DebugActivity.lastStatePos = 90;
			// A selector unit with more than one source is set to the device's selectorValue when
			// positive, otherwise to source 1.
			if (this.streamer.running && DescriptorState.selectorUnit != null 
					&& DescriptorState.selectorUnit.sourceIds != null && DescriptorState.selectorUnit.sourceIds.size() > 1) {
				if (this.streamer.usbDevice.selectorValue > 0) {
					UsbAudioControl.setSelector(this.streamer.usbDevice, this.streamer.usbDevice.selectorValue);
				} else {
					UsbAudioControl.setSelector(this.streamer.usbDevice, 1);
				}
			}

			if (this.streamer.running) {
				UsbAudioControl.applyDefaults(this.streamer.usbDevice);
				UsbAudioControl.setVolumes(this.streamer.usbDevice, inputGain, outputGain, this.streamer.usbOutput);
				System.gc();
				System.gc();
			}

			DebugActivity.lastStatePos = 91;
			// Alternate settings are selected only after all control requests, input before
			// output; shutdownTransfers later resets both to 0.
			if (this.streamer.running) {
				DebugLog.logDebug("DataMover", "Setting alternate preferred: " + this.streamer.usbDevice.getInAlternateSetting() + 
						" On interface " + this.streamer.usbDevice.getInInterface() + " for sample rate: " + sampleRateHz);
				claimRet = UsbAudioConfigurator.nativeInterface.setAlternateInterface(this.streamer.usbDevice.getInInterface(), this.streamer.usbDevice.getInAlternateSetting());
				DataMover.checkReturnCode(claimRet);
			}
			
			if (this.streamer.usbOutput && this.streamer.running) {
				DebugLog.logDebug("DataMover", "Setting alternate preferred out: " + this.streamer.usbDevice.getOutAlternateSetting() + 
						" On interface " + this.streamer.usbDevice.getOutInterface() + " for sample rate: " + sampleRateHz);
				claimRet = UsbAudioConfigurator.nativeInterface.setAlternateInterface(this.streamer.usbDevice.getOutInterface(), this.streamer.usbDevice.getOutAlternateSetting());
				DataMover.checkReturnCode(claimRet);
			}

			DebugLog.logDebug("DataMover", "Using " + this.streamer.usbDevice.getInEndpoint() + " as endpoint for input streaming");
			// Must follow the output fallback, since configureBuffers sizes output only while
			// usbOutput is still true.
			this.configureBuffers();
			
			// Record start threshold: outPacketSize 192 with two packets gives 192*2*2/160 + 1 =
			// 5, so output transfers start once recordPool holds more than 5 entries.
			int waitSamples = this.streamer.outPacketSize * this.streamer.isoPacketCount * 2 / 160 + 1;
			outCounter = DataMover.bufferCount;
			recordStarted = false;
			DebugActivity.lastStatePos = 100;
			
			while (this.streamer.running) {
				loops++;
				// Wraps the counter back to 100000 after a million iterations so it cannot
				// overflow.
				if (loops > 1000000) {
					loops = 100000;
				}
				this.processPending(this.errorCallback);

				DebugActivity.lastStatePos = 110;
				// Loops while inTransferCount is at most inCompletions plus bufferCount/2; with
				// bufferCount 8 and 10 completions, queueing continues while the count is 14 or
				// less.
				while (this.streamer.running && this.streamer.inTransferCount <= (this.streamer.inCompletions + DataMover.bufferCount / 2)) {
					// The ring's next write slot is tagged with the native slot number so
					// processPending completes the matching transfer.
					TransferBuffer inBuff = this.streamer.playbackQueue.peekWrite();
					inBuff.index = inCounter;
					DataMover.queueInTransfer(this.streamer, inCounter, inBuff, DataMover.inputBuffers);
					inCounter++;
					if (inCounter > DataMover.bufferCount - 1) {
						inCounter = 0;
					}
				}
				
				DebugActivity.lastStatePos = 120;
				if (this.streamer.recordPool.count > waitSamples) {
					// recordStarted latches: once set, it stays true for the rest of the run.
					recordStarted = true;
				}
				
				DebugActivity.lastStatePos = 130;
				// Output transfers need USB output, the latched start, more than one record pool
				// entry and the same half-buffer lead over output completions.
				while (this.streamer.running && this.streamer.usbOutput && recordStarted && this.streamer.recordPool.count > 1 
						&& this.streamer.outTransferCount <= (this.streamer.outCompletions + DataMover.bufferCount / 2)) {
					TransferBuffer outBuff = this.streamer.recordQueue.peekWrite();
					outBuff.index = outCounter;
					DataMover.queueOutTransfer(this.streamer, outCounter, outBuff, DataMover.outputBuffers);
					outCounter++;
					// Wraps to bufferCount, not 0, keeping output in the upper slot range that
					// shutdown frees.
					if (outCounter > DataMover.bufferCount * 2 - 1) {
						outCounter = DataMover.bufferCount;
					}
				}
				
				DebugActivity.lastStatePos = 140;
				// Spins for jitterNanos between passes, so the value chosen in configureBuffers
				// sets how often transfers are polled.
				DataMover.busyWait(this.streamer.jitterNanos);
				DebugActivity.lastStatePos = 150;
			}
		} catch (Throwable err) {
			DebugActivity.lastError = err;
			this.errorCallback.onError(err.getMessage());
			DebugLog.logError("DataMover", "Problem in the audio thread.", err);
		} finally {
			// Runs on every exit, normal or failed, so the loop count is recorded and teardown
			// always starts.
			DebugActivity.lastLoops = loops;
			this.shutdownTransfers(this.fileDescriptor);
		}
	}
}
