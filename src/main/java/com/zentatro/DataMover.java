/*
 * Moves audio between a USB audio device's isochronous transfers and two sample pools. Completed
 * input transfers are decoded packet by packet into 16-bit sample blocks, which are smoothed and
 * committed to playbackPool. Output transfers are filled by encoding blocks taken from recordPool
 * into the device's byte layout. The static methods take the mover explicitly and work on one
 * transfer index at a time: a transfer is allocated on its first queueing and then submitted, and
 * completing it awaits it, reads each packet's status and records the completion time and count.
 * The static currentBuffer and bufferPos carry a partly filled input block from one completion to
 * the next.
 */
package com.zentatro;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentatro.audio.AudioBlock;
import com.zentatro.audio.CpuLoadThread;
import com.zentatro.audio.OutputSink;
import com.zentatro.audio.SampleRing;
import com.zentatro.audio2.RingBuffer;
import com.zentatro.audio2.SampleSmoother;
import com.zentatro.audio2.TransferBuffer;
import com.zentatro.audio2.UsbAudioConfigurator;
import com.zentatro.control.EffectController;
import com.zentatro.debug.DebugLog;

import de.dalvarix.usbaudio.library.NativeInterface;

import java.util.Arrays;

public final class DataMover {

    static final String TAG = "DataMover";

    /**
     * Set by start from the latency preference; the field initializers below size the per-transfer
     * arrays from its default, and start reallocates them after changing it.
     */
    static int bufferCount = 8;

    /**
     * Input block being filled and the next write position in it (0 to 159); kept across
     * completions so a block can span packets and transfers, and cleared by start.
     */
    public static AudioBlock currentBuffer = null;
    public static int bufferPos = 0;

    /**
     * Time for one packet; a transfer of isoPacketCount packets is estimated to take
     * isoPacketCount times this.
     */
    static long cycleNanos = 1_000_000L;

    static final int[] scratchIntA = new int[1];
    static final int[] scratchIntB = new int[1];

    static final int[] bufferA = new int[2];
    static final int[] bufferB = new int[2];

    static int[] inputBuffers = bufferA;
    static int[] outputBuffers = bufferB;

    public static boolean initialized = false;

    /**
     * Byte stride between packets inside an input transfer's data array, used whether or not a
     * packet came back full.
     */
    int inPacketSize;
    int outPacketSize;
    CpuLoadThread cpuLoad;
    private int sampleRate;
    int bufferSizeFrames;
    /**
     * Indexed by transfer number; a flag is set only after allocateIsoTransfer returned 0, so each
     * transfer is allocated once per start.
     */
    boolean[] transferAllocated = new boolean[bufferCount * 2];
    long[] transferDeadlines = new long[bufferCount * 2];
    UsbAudioConfigurator usbDevice;
    SampleRing playbackPool;
    SampleRing recordPool;
    RingBuffer playbackQueue;
    RingBuffer recordQueue;
    OutputSink sink;
    Thread worker = null;
    /**
     * Cleared by stop; while false, both queue methods return without submitting.
     */
    boolean running = true;
    boolean started = false;
    /**
     * After each completion lastInCount equals inCompletions, so inTransferCount minus lastInCount
     * counts input transfers submitted but not yet completed; the output counters below work the
     * same way.
     */
    int inTransferCount = 0;
    int inCompletions = 0;
    long lastInNanos = 0;
    int lastInCount = 0;
    int outTransferCount = 0;
    int outCompletions = 0;
    long lastOutNanos = 0;
    int lastOutCount = 0;
    boolean usbOutput = false;
    /**
     * Input decoding handles 2, 3 and 4; output writes 16-bit samples when this is 2 and 3-byte
     * samples otherwise.
     */
    int bytesPerSample = 2;
    /**
     * Record block being encoded and the next sample in it; null when recordPool had nothing to
     * give.
     */
    AudioBlock pendingSource = null;
    int sourceIndex = 0;
    /**
     * On input, SM and SS read two channels per frame; on output, MS and SS write each sample to
     * two channels.
     */
    ChannelMode mode = ChannelMode.MM;
    /**
     * Swaps the bytes of decoded input samples and of 16-bit output samples; 3-byte output ignores
     * it.
     */
    boolean bigEndian = false;
    AudioCallback listener = null;
    long jitterNanos = 1_000_000L;
    int isoPacketCount = 2;
    long nanoBase = 0;
    long nanoOffset = 0;
    AudioBlock[] bufferRing = new AudioBlock[10];
    /**
     * Counts failed waits and missing output samples; debug logs stop once it reaches 1000, and
     * status warnings stop at 100 or after 30 warnings.
     */
    int errorCount = 0;
    int statusWarnings = 0;

    // Spins the CPU until the given number of nanoseconds has passed.
    static void busyWait(long nanos) {
        long now;
        long begin = now = System.nanoTime();
        int counter = 10;
        // The clock is read only once per 10000 inner steps and the arithmetic result is
        // discarded, so the wait can run somewhat past nanos.
        for (; now - begin < nanos; now = System.nanoTime()) {
            for (int step = 0; step < 10000; step++) {
                counter -= step;
                if (counter == 778) {
                    counter++;
                    double factor = 1.0;
                    double sum = 0.0;
                    int divisor = 1;
                    for (int round = 0; round < 10; round++) {
                        sum += factor * 7.42254038144E07 / 100.67656;
                        divisor++;
                        factor = (sum / divisor + 2.992192254E09) / 8.976576762E09;
                    }
                    Math.pow(factor, 3.46);
                }
            }
        }
    }

    /**
     * Any exception from Thread.sleep, interruption included, is swallowed, so the sleep may end
     * early and the interrupt status is not restored.
     */
    static void sleepQuietly(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (Exception err) {
        }
    }

    /**
     * Decodes one completed input transfer packet by packet into 160-sample usbOutput blocks. Each full
     * block is dispatched and published to playbackPool.
     */
    static void completeInTransfer(DataMover mover, int transfer, TransferBuffer buffer) throws Exception {
        // On a nonzero result nothing is decoded, but the completion time and count below are
        // still updated.
        int result = NativeInterface.awaitIsoTransferOrCancel(UsbAudioConfigurator.nativeInterface, transfer);
        if (result == 0) {
            if (transfer != buffer.index) {
                throw new Exception("xfr: " + transfer + " not equal to buf xfr: " + buffer.index);
            }
            // listener must have been set by start, or this dereference throws.
            mover.listener.onStart();
            UsbAudioConfigurator.nativeInterface.flushIsoTransfer(transfer);
            byte[] data = buffer.data;
            // A bufferPos of 0 means no block is partly filled, so a fresh one is peeked from the
            // pool.
            if (bufferPos == 0) {
                currentBuffer = mover.playbackPool.peek();
            }
            currentBuffer.ready = false;
            int pos = bufferPos;
            int offset = 0;
            for (int packet = 0; packet < mover.isoPacketCount; packet++) {
                int status = UsbAudioConfigurator.nativeInterface.getIsoBufferStatus(transfer, packet);
                // Statuses 0 and -71 are both decoded; a packet with any other status is skipped,
                // yet offset still advances past it.
                if (status == 0 || status == -71) {
                    int length = UsbAudioConfigurator.nativeInterface.getIsoBufferLength(transfer, packet);
                    // Frame size in bytes: 2-byte stereo gives 4, 3-byte stereo gives 6; 4-byte
                    // stereo gives 8 and matches neither mix-down branch, so only its first
                    // channel is kept.
                    int step = mover.bytesPerSample;
                    if (mover.mode == ChannelMode.SM || mover.mode == ChannelMode.SS) {
                        step = mover.bytesPerSample * 2;
                    }
                    for (int i = 0; i < length; i += step) {
                        // Little-endian 16-bit with the high byte sign-extended: bytes 0x34, 0x12
                        // give 0x1234.
                        int sample = data[offset + i] & 0xff | data[offset + i + 1] << 8;
                        // The 24-bit value is assembled sign-extended, then shifted right by 7.
                        if (mover.bytesPerSample == 3) {
                            sample = (data[offset + i + 0] & 0xff | (data[offset + i + 1] & 0xff) << 8
                                    | data[offset + i + 2] << 16) >> 7;
                        } else if (mover.bytesPerSample == 4) {
                            // Byte 0 is ignored; bytes 1 to 3 are read as the same 24-bit value as
                            // above.
                            sample = (data[offset + i + 1] & 0xff | (data[offset + i + 2] & 0xff) << 8
                                    | data[offset + i + 3] << 16) >> 7;
                        }
                        // Stereo input is mixed down to one channel.
                        if (step == 4 && mover.bytesPerSample == 2 && offset < data.length - 3) {
                            // Addition binds tighter than the shift, so this averages the two
                            // channels: left 1000 and right 2000 give 1500.
                            sample = sample + (data[offset + 2 + i] & 0xff | data[offset + i + 3] << 8) >> 1;
                        } else if (step == 6 && offset < data.length - 5) {
                            sample = sample + ((data[offset + i + 3] & 0xff | (data[offset + i + 4] & 0xff) << 8
                                    | data[offset + i + 5] << 16) >> 7) >> 1;
                        }
                        // The cast keeps only the low 16 bits of the decoded value.
                        short value = (short) sample;
                        if (mover.bigEndian) {
                            // Example: 0x1234 becomes 0x3412.
                            value = (short) ((value >> 8 & 0xff) << 0 | (value & 0xff) << 8);
                        }
                        currentBuffer.samples[pos] = value;
                        pos++;
                        // A full block gets its length, is smoothed, committed, and replaced by
                        // the next peeked block before writing continues at 0.
                        if (pos == 160) {
                            currentBuffer.length = pos;
                            SampleSmoother.smooth(currentBuffer);
                            mover.playbackPool.commit();
                            currentBuffer = mover.playbackPool.peek();
                            pos = 0;
                        }
                        // Written after every sample so the next completion resumes at the same
                        // position.
                        bufferPos = pos;
                    }
                } else if (mover.errorCount < 100 && mover.statusWarnings < 30) {
                    DebugLog.logWarning(TAG, "Non-zero status in getBufferStat (in): " + status);
                    mover.statusWarnings++;
                }
                // Each packet's data starts a fixed inPacketSize after the previous one, whatever
                // length the packet actually returned.
                offset += mover.inPacketSize;
            }
        } else {
            mover.errorCount++;
            if (mover.errorCount < 1000) {
                DebugLog.logDebug(TAG, "Non-zero return in ISO tryWait (in): " + result);
            }
        }
        // Recorded even after a failed wait, so the next deadline estimates always start from the
        // latest completion.
        mover.lastInNanos = System.nanoTime();
        mover.inCompletions++;
        mover.lastInCount = mover.inCompletions;
    }

    /**
     * Zeroes the buffer, points it at the input endpoint, submits it, and starts the sink on the
     * first submission of a run.
     */
    static void queueInTransfer(DataMover mover, int transfer, TransferBuffer buffer, int[] packetLengths)
            throws Exception {
        if (mover.running) {
            if (!mover.transferAllocated[transfer]) {
                checkReturnCode(UsbAudioConfigurator.nativeInterface.allocateIsoTransfer(transfer, mover.isoPacketCount));
                mover.transferAllocated[transfer] = true;
            }
            // Bytes of packets the device fills short stay zero instead of holding older data.
            Arrays.fill(buffer.data, 0, buffer.data.length, (byte) 0);
            UsbAudioConfigurator.nativeInterface.populateIsoTransfer(transfer, buffer.data, packetLengths,
                    mover.usbDevice.getInEndpoint(), 100);
            checkReturnCode(UsbAudioConfigurator.nativeInterface.submitIsoTransfer(transfer));
            mover.playbackQueue.commitWrite();
            // initPlayback clears started, so the next run starts the sink again.
            if (!mover.started) {
                mover.sink.start();
                mover.started = true;
            }
            // Counting first makes a transfer submitted right after a completion get a multiplier
            // of 0. Example: lastInCount 2, count now 5, two packets, 1 ms each: (5-2-1)*2 ms =
            // last completion plus 4 ms.
            mover.inTransferCount++;
            // Expected completion time, based on the last completed transfer.
            mover.transferDeadlines[transfer] = mover.lastInNanos
                    + (mover.inTransferCount - mover.lastInCount - 1) * (mover.isoPacketCount * cycleNanos);
            buffer.timestamp = mover.transferDeadlines[transfer];
        }
    }

    /**
     * Turns any nonzero native return into an Exception that propagates out of the queue methods.
     */
    static void checkReturnCode(int retval) throws Exception {
        if (retval != 0) {
            throw new Exception("Error return code from native interface: " + retval);
        }
    }

    /**
     * Nothing is read back from an output transfer; packet statuses are only checked for warnings.
     */
    static void completeOutTransfer(DataMover mover, int transfer, TransferBuffer buffer) throws Exception {
        int result = NativeInterface.awaitIsoTransferOrCancel(UsbAudioConfigurator.nativeInterface, transfer);
        if (result == 0) {
            if (transfer != buffer.index) {
                throw new Exception("xfr: " + transfer + " not equal to buf xfr: " + buffer.index);
            }
            UsbAudioConfigurator.nativeInterface.flushIsoTransfer(transfer);
            for (int packet = 0; packet < mover.isoPacketCount; packet++) {
                int status = UsbAudioConfigurator.nativeInterface.getIsoBufferStatus(transfer, packet);
                if (status != 0 && status != -71 && mover.errorCount < 100 && mover.statusWarnings < 30) {
                    DebugLog.logWarning(TAG, "Non-zero status in getBufferStat (Out): " + status);
                    mover.statusWarnings++;
                }
            }
        } else {
            mover.errorCount++;
            if (mover.errorCount < 1000) {
                DebugLog.logDebug(TAG, "Non-zero return in ISO tryWait (out): " + result);
            }
        }
        mover.lastOutNanos = System.nanoTime();
        mover.outCompletions++;
        mover.lastOutCount = mover.outCompletions;
    }

    /**
     * If recordPool yields no block, the transfer is neither filled nor submitted and its counters
     * stay unchanged. The buffer length must be a multiple of the frame size (6, 4, 2 or 3 bytes),
     * or the last frame writes past the end.
     */
    static void queueOutTransfer(DataMover mover, int transfer, TransferBuffer buffer, int[] packetLengths)
            throws Exception {
        int pos = 0;
        if (mover.running) {
            if (!mover.transferAllocated[transfer]) {
                checkReturnCode(UsbAudioConfigurator.nativeInterface.allocateIsoTransfer(transfer, mover.isoPacketCount));
                mover.transferAllocated[transfer] = true;
            }
            // A partly used block carries over from the previous transfer and continues at
            // sourceIndex.
            if (mover.pendingSource == null) {
                mover.pendingSource = mover.recordPool.take();
                mover.sourceIndex = 0;
            }
            if (mover.pendingSource != null) {
                if (mover.mode != ChannelMode.MM && mover.mode != ChannelMode.SM) {
                    if (mover.mode == ChannelMode.MS || mover.mode == ChannelMode.SS) {
                        // The sample is shifted into the upper two bytes of three, low byte zero,
                        // little-endian, once per channel: 0x1234 gives 00 34 12, and -1 gives 00
                        // FF FF.
                        if (mover.bytesPerSample != 2) {
                            for (; pos < buffer.data.length; pos += 6) {
                                if (mover.pendingSource != null) {
                                    int wide = mover.pendingSource.samples[mover.sourceIndex] << 8;
                                    buffer.data[pos] = (byte) (wide & 0xff);
                                    buffer.data[pos + 1] = (byte) (wide >>> 8 & 0xff);
                                    buffer.data[pos + 2] = (byte) (wide >>> 16 & 0xff);
                                    buffer.data[pos + 3] = (byte) (wide & 0xff);
                                    buffer.data[pos + 4] = (byte) (wide >>> 8 & 0xff);
                                    buffer.data[pos + 5] = (byte) (wide >>> 16 & 0xff);
                                    mover.advanceSource();
                                } else {
                                    // Once the pool runs dry mid-transfer, each remaining frame
                                    // keeps whatever bytes the buffer already held and counts as
                                    // an error.
                                    mover.errorCount++;
                                    if (mover.errorCount < 1000) {
                                        DebugLog.logDebug(TAG, "Null lastOutBuffer in queueOutTransfer. ");
                                    }
                                }
                            }
                        } else {
                            // Two channels carrying the same 16-bit sample, byte order chosen by
                            // bigEndian.
                            for (; pos < buffer.data.length; pos += 4) {
                                if (mover.pendingSource != null) {
                                    short value = mover.pendingSource.samples[mover.sourceIndex];
                                    if (mover.bigEndian) {
                                        buffer.data[pos + 1] = (byte) (value & 0xff);
                                        buffer.data[pos] = (byte) (value >>> 8 & 0xff);
                                        buffer.data[pos + 3] = (byte) (value & 0xff);
                                        buffer.data[pos + 2] = (byte) (value >>> 8 & 0xff);
                                    } else {
                                        buffer.data[pos] = (byte) (value & 0xff);
                                        buffer.data[pos + 1] = (byte) (value >>> 8 & 0xff);
                                        buffer.data[pos + 2] = (byte) (value & 0xff);
                                        buffer.data[pos + 3] = (byte) (value >>> 8 & 0xff);
                                    }
                                    mover.advanceSource();
                                } else {
                                    mover.errorCount++;
                                    if (mover.errorCount < 1000) {
                                        DebugLog.logDebug(TAG, "Null lastOutBuffer in queueOutTransfer. ");
                                    }
                                }
                            }
                        }
                    }
                } else if (mover.bytesPerSample == 2) {
                    // One 16-bit sample per frame.
                    for (; pos < buffer.data.length; pos += 2) {
                        if (mover.pendingSource != null) {
                            short value = mover.pendingSource.samples[mover.sourceIndex];
                            if (mover.bigEndian) {
                                buffer.data[pos + 1] = (byte) (value & 0xff);
                                buffer.data[pos] = (byte) (value >>> 8 & 0xff);
                            } else {
                                buffer.data[pos] = (byte) (value & 0xff);
                                buffer.data[pos + 1] = (byte) (value >>> 8 & 0xff);
                            }
                            mover.advanceSource();
                        } else {
                            mover.errorCount++;
                            if (mover.errorCount < 1000) {
                                DebugLog.logDebug(TAG, "Null lastOutBuffer in queueOutTransfer. ");
                            }
                        }
                    }
                } else {
                    // Reached for MM and SM whenever bytesPerSample is not 2, including 4: a zero
                    // low byte, then the sample little-endian.
                    for (int index = 0; index < buffer.data.length; index += 3) {
                        if (mover.pendingSource != null) {
                            short value = mover.pendingSource.samples[mover.sourceIndex];
                            buffer.data[index] = 0;
                            buffer.data[index + 1] = (byte) (value & 0xff);
                            buffer.data[index + 2] = (byte) (value >>> 8 & 0xff);
                            mover.advanceSource();
                        } else {
                            mover.errorCount++;
                            if (mover.errorCount < 1000) {
                                DebugLog.logDebug(TAG, "Null lastOutBuffer in queueOutTransfer. ");
                            }
                        }
                    }
                }
                // packetLengths decides how the filled bytes are split into packets on the output
                // endpoint.
                UsbAudioConfigurator.nativeInterface.populateIsoTransfer(transfer, buffer.data, packetLengths,
                        mover.usbDevice.getOutEndpoint(), 100);
                checkReturnCode(UsbAudioConfigurator.nativeInterface.submitIsoTransfer(transfer));
                mover.recordQueue.commitWrite();
                // Same deadline estimate as queueInTransfer, using the output counters.
                mover.outTransferCount++;
                // Expected completion time, based on the last completed transfer.
                mover.transferDeadlines[transfer] = mover.lastOutNanos
                        + (mover.outTransferCount - mover.lastOutCount - 1) * (mover.isoPacketCount * cycleNanos);
                buffer.timestamp = mover.transferDeadlines[transfer];
            }
        }
    }

    /**
     * Example: "/dev/bus/usb/001/002" gives parent segment "001", parsed as 1. A path without "/"
     * throws from the first substring, outside the try.
     */
    static int parseSecondLastIndex(String path) {
        String parentPath = path.substring(0, path.lastIndexOf("/"));
        String nameSegment = parentPath.substring(parentPath.lastIndexOf("/") + 1);
        int parsed = -1;
        try {
            parsed = Integer.parseInt(nameSegment);
        } catch (Throwable err) {
            // A non-numeric segment yields -1.
        }
        return parsed;
    }

    /**
     * Example: "/dev/bus/usb/001/002" gives 2; a path without "/" is parsed whole.
     */
    static int parseLastIndex(String path) {
        String nameSegment = path.substring(path.lastIndexOf("/") + 1);
        int parsed = -1;
        try {
            parsed = Integer.parseInt(nameSegment);
        } catch (Throwable err) {
            // A non-numeric segment yields -1.
        }
        return parsed;
    }

    /**
     * Callers invoke this only while pendingSource is non-null; take may return null, which the
     * encoding loops then count as errors.
     */
    final void advanceSource() {
        sourceIndex++;
        if (sourceIndex >= pendingSource.length) {
            pendingSource = recordPool.take();
            sourceIndex = 0;
        }
    }

    /**
     * The worker thread is dropped but not interrupted or joined, and transfers already submitted
     * are not cancelled here.
     */
    public final void stop() {
        DebugLog.logDebug(TAG, "Stopping DataMover ... ");
        running = false;
        worker = null;
        if (sink != null) {
            sink.pause();
        }
    }

    /**
     * Affects only the calling thread, so the thread to be boosted must call it.
     */
    static void raiseThreadPriority() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    // The output sink is started again by the first input submission of this run.
    final void initPlayback() {
        // An existing pool is kept with its contents; a new one is created only after
        // releasePlaybackPool.
        started = false;
        if (playbackPool == null) {
            playbackPool = new SampleRing(250);
        }
    }

    /**
     * Like initPlayback, this keeps an existing pool and creates one only after releaseRecordPool.
     */
    final void initRecord() {
        if (recordPool == null) {
            recordPool = new SampleRing(400);
        }
    }

    /**
     * lastInNanos is left as is, so the next deadline estimate still starts from the last input
     * completion.
     */
    final void resetInputStats() {
        inTransferCount = 0;
        inCompletions = 0;
        lastInCount = 0;
    }

    final void resetOutputStats() {
        outTransferCount = 0;
        outCompletions = 0;
        lastOutCount = 0;
    }

    final void resetInputClock() {
        nanoBase = lastInNanos;
    }

    final void resetOutputClock() {
        // Relative to nanoBase, so resetInputClock must run first: base 1000 and last output 1500
        // give an offset of 500.
        nanoOffset = lastOutNanos - nanoBase;
    }

    final void releasePlaybackPool() {
        playbackPool = null;
    }

    final void releaseRecordPool() {
        recordPool = null;
    }

    public final void start(
            EffectController controller,
            String devicePath,
            int deviceFd,
            SharedPreferences prefs,
            AudioCallback audioCallback,
            boolean wifiAvailable,
            Context context,
            int outputSampleRate,
            int outputBufferSizeFrames
    ) {
        listener = audioCallback;
        sampleRate = outputSampleRate;
        bufferSizeFrames = outputBufferSizeFrames;

        running = true;

        // very_low and low give 8, medium_low and medium 16, high 20, and any other value 30; a
        // missing key reads as medium, so 16.
        String latency = prefs.getString("latencyKey", "medium");
        bufferCount = "very_low".equals(latency) ? 8 : ("low".equals(latency) ? 8 : ("medium_low".equals(latency) ? 16 : ("medium".equals(latency) ? 16 : ("high".equals(latency) ? 20 : 30))));
        // Reallocated after bufferCount changes so each array has twice that many entries, e.g. 40
        // for high.
        transferAllocated = new boolean[bufferCount * 2];
        transferDeadlines = new long[bufferCount * 2];
        currentBuffer = null;
        bufferPos = 0;
        // Fresh pools replace any existing ones, which initPlayback and initRecord would otherwise
        // keep.
        playbackPool = new SampleRing(250);
        recordPool = new SampleRing(400);
        // playbackQueue and usbDevice must be set again before queueInTransfer runs, since it
        // dereferences both; recordQueue is not cleared here.
        playbackQueue = null;
        inTransferCount = 0;
        inCompletions = 0;
        outTransferCount = 0;
        outCompletions = 0;
        usbDevice = null;
        errorCount = 0;
        statusWarnings = 0;

        DebugLog.logDebug(TAG, "Begin startAudio.");
        cpuLoad = new CpuLoadThread();

        // start returns right after launching the worker with this mover.
        worker = new DataMoverThread(
                this, deviceFd, prefs, devicePath, controller, wifiAvailable, context, audioCallback);
        worker.start();
    }

    /**
     * True once the first input transfer of a run has been submitted and the sink started.
     */
    public final boolean isStarted() {
        return started;
    }
}
