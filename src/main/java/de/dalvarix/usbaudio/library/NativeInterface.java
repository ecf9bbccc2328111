/*
 * Declares the JNI entry points of the native "usbaudio" library: device list and device
 * selection, interface claiming, descriptor reads, and control and isochronous transfers, with
 * isochronous transfers addressed by integer ids. The constructor loads the library. If loading
 * fails, it logs the error instead of throwing, so the object is still built. Two static helpers
 * drive a submitted transfer to an end. Each one polls the native wait call while holding the
 * instance's monitor, asks for cancellation once when a poll reports trouble, and then polls the
 * transfer status for a bounded number of rounds.
 */
package de.dalvarix.usbaudio.library;

import android.util.Log;

public class NativeInterface {


    public native int init(int p0, boolean p1);
    public native int createDeviceList();
    public native void closeExisting(int fileDescriptor);
    public native int openExisting(int fileDescriptor);
    public native int detachKernelDriver(int ifaceId);
    public native void exit();
    public native void destroyDeviceList();
    public native int claimInterface(int ifaceId);
    public native int releaseInterface(int iface);
    public native int setAlternateInterface(int ifaceId, int ifaceAltId);
    public native int clearHalt(short epid);

    public native int setDeviceByPosition(int position);
    public native byte[] getDescriptor(int type, int len);
    public native int getDeviceBusNumber();
    public native int getDeviceAddress();
    public native byte[] getStringDescriptor(int index, int length);

    public native int allocateIsoTransfer(int id, int numIsoPacked);
    public native void freeIsoTransfer(int id);
    public native void flushIsoTransfer(int id);
    public native int submitIsoTransfer(int id);
    public native int cancelIsoTransfer(int id);
    public native int getIsoTransferStatus(int id);
    public native int getIsoBufferStatus(int id, int num);

    public native int syncControlTransfer(short bmRequestType, short bRequest, int wValue, int wIndex, byte[] buffer, int wLength, int timeout_msec);
    public native int scheduleControlTransfer(short bmRequestType, short bRequest, int wValue, int wIndex, byte[] buffer, int wLength, int timeout_msec);
    public native int cancelControlTransfer();
    public native int getControlTransferStatus();
    public native int getLastScheduledControlTransferResult(byte[] buffer, int timeout_msec);

    public native void populateIsoTransfer(int transferid, byte[] data, int[] lengths, int endpoint, int timeout);

    public native int getIsoBufferLength(int transferid, int packetid);

    public native int waitControlTransferComplete(int timeout_msec);
    public native int waitIsoTransferComplete(int id, int timeout_msec);

    public NativeInterface() {
        Log.d("NativeInterface", "Begin main loop.");
        // Catching Throwable keeps construction from failing when the library is missing. Calling
        // loadLibrary again for each new instance is harmless because the JVM ignores repeated
        // loads of an already loaded library.
        try {
            System.loadLibrary("usbaudio");
        } catch (Throwable e) {
            Log.e("NativeInterface", "Failed loading library", e);
        }
    }

    // Waits for the control transfer, cancelling it if it does not complete.
    // Returns -1 on failure, 1 if a cancellation was requested, otherwise 0.
    public static int awaitControlTransferOrCancel(NativeInterface nativeInterface) {
        boolean completedSomehow = false;
        boolean success = true;
        boolean cancellationRequest = false;
        // This counts status checks after cancellation is requested. Checks that run with values
        // 10 down to 1 keep waiting, and the eleventh check, which sees 0, gives up.
        int cancelTimeout = 10;
        while (!completedSomehow) {
            int complete;
            // Only the wait runs under the instance monitor, so other threads locking this
            // instance are held off for up to 800 ms per poll. The cancel and status calls below
            // run outside the lock.
            synchronized (nativeInterface) {
                complete = nativeInterface.waitControlTransferComplete(800);
            }
            // A result of 7 restarts the loop without touching the cancellation flag or the
            // counter.
            if (complete == 7) continue;
            if (complete == 0) {
                completedSomehow = true;
            } else if (!cancellationRequest) {
                // A -1 result leaves success true, so a confirmed cancellation later returns 1.
                // Any other non-zero result marks failure, and the method returns -1 whatever the
                // cancellation does.
                if (complete == -1) {
                    System.out.println("Control transfer did not complete (status=" + complete + ") --> try to cancel.");
                } else {
                    System.out.println("Transfer did not complete (status=" + complete + ") --> try to cancel and giving up.");
                    success = false;
                }
                int cancelRes = nativeInterface.cancelControlTransfer();
                // When the cancel call returns -5, the loop ends without setting the cancellation
                // flag. So a -1 wait result followed by -5 returns 0.
                if (cancelRes == -5) {
                    System.out.println("Control transfer not active anymore --> completed somehow?");
                    completedSomehow = true;
                } else {
                    cancellationRequest = true;
                }
            } else {
                // Once cancellation is requested, a later wait result of 0 still ends the loop
                // through the first branch, returning 1 if success held. Only other non-zero
                // results reach this status check.
                if (nativeInterface.getControlTransferStatus() == 3) {
                    System.out.println("Control transfer cancellation confirmed.");
                    completedSomehow = true;
                } else if (cancelTimeout <= 0) {
                    System.out.println("Control transfer cancellation timed out after some tries, giving up.");
                    success = false;
                    completedSomehow = true;
                }
                --cancelTimeout;
            }
        }
        // For example, a wait result of -1, then a cancel result other than -5, then status 3
        // returns 1. The same sequence starting from a wait result of -2 returns -1.
        return success ? cancellationRequest ? 1 : 0 : -1;
    }

    // Waits for the given iso transfer, cancelling it if it does not complete.
    // Returns -1 on failure, 1 if a cancellation was requested, otherwise 0.
    public static int awaitIsoTransferOrCancel(NativeInterface nativeInterface, int transferId) {
        boolean completedSomehow = false;
        boolean success = true;
        boolean cancellationRequest = false;
        int cancelTimeout = 10;
        while (!completedSomehow) {
            int complete;
            synchronized (nativeInterface) {
                complete = nativeInterface.waitIsoTransferComplete(transferId, 100);
            }
            if (complete == 7) continue;
            if (complete == 0) {
                completedSomehow = true;
            } else if (!cancellationRequest) {
                if (complete == -1) {
                    System.out.println("Transfer " + transferId + " did not complete (status=" + complete + ") --> try to cancel.");
                } else {
                    System.out.println("Transfer " + transferId + " did not complete (status=" + complete + ") --> try to cancel and giving up.");
                    success = false;
                }
                int cancelRes = nativeInterface.cancelIsoTransfer(transferId);
                if (cancelRes == -5) {
                    System.out.println("Transfer " + transferId + " not active anymore --> completed somehow?");
                    completedSomehow = true;
                } else {
                    cancellationRequest = true;
                }
            } else {
                // The status is read for this transfer id only, so other transfers in flight do
                // not affect when this loop ends.
                if (nativeInterface.getIsoTransferStatus(transferId) == 3) {
                    System.out.println("Transfer " + transferId + " cancellation confirmed.");
                    completedSomehow = true;
                } else if (cancelTimeout <= 0) {
                    System.out.println("Transfer " + transferId + " cancellation timed out after some tries, giving up.");
                    success = false;
                    completedSomehow = true;
                }
                --cancelTimeout;
            }
        }
        return success ? cancellationRequest ? 1 : 0 : -1;
    }
}
