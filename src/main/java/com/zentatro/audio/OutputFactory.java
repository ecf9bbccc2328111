package com.zentatro.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zentatro.debug.DebugLog;
import com.zentatro.control.EffectController;

/**
 * Chooses which output to write to, from the "output_type" preference.
 */
public final class OutputFactory {
    /*
     * There can be 3 special outputs and 1 "default".
     */
    public static OutputSink create(
            final EffectController controller, SharedPreferences prefs,
            boolean wifiAvailable, Context context,
            SampleRing buffer, SampleRing usbInput,
            boolean usbOutput, int sampleRate) {
        // Every branch assigns an output, with StandardOutput as the fallback, so the result is
        // never null.
        OutputSink out;
        String outputType = prefs.getString("output_type","standard");
        // Wi-Fi without a connection shows a notice and falls back to standard output. If showing
        // the notice fails, the failure is logged and the fallback still happens.
        if ("wifi_output".equals(outputType) ) {
            if (wifiAvailable) {
                // WIFI
                DebugLog.logDebug("usbEffects"," Getting wifiReader");
                out = new WifiOutput(controller, prefs, buffer, sampleRate);
            } else {
                // We can popup a small dialog if we can, if not we can write a log.
                try {
                    String notConnectedMessage = "Wifi not present - reverting to standard output.";
                    new AlertDialog.Builder(context).setMessage(notConnectedMessage)
                            .setNeutralButton("OK", new DismissClickListener()).show();
                }catch(Throwable t) {
                    DebugLog.logError("usbEffects", "Error poping up wifi dialog", t);
                }

                out = new StandardOutput(controller, buffer, sampleRate);
            }
        } else if ("usb_output".equals(outputType)) {
            // buffer is the ring read and processed; usbInput receives the processed blocks.
            // Without a USB output interface it silently falls back to standard output.
            if (usbOutput) {
                // USB
                out = new UsbOutput(controller, prefs, buffer, usbInput, sampleRate);
            } else {
                out = new StandardOutput(controller, buffer, sampleRate);
            }
        } else if ("native_output".equals(outputType) ) {

            // get the buffer length for the native engine
            FramesSource framesSource;
            // The native frames-per-buffer query needs API 17.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                framesSource = new NativeFramesSource(context);
            } else {
                framesSource = new DefaultFramesSource();
            }
            int bufferLength = framesSource.getFramesPerBuffer();

            out = new NativeOutput(controller, prefs, buffer, sampleRate, bufferLength);
        } else {
            //default to standard
            out = new StandardOutput(controller, buffer, sampleRate);
        }

        return out;
    }
}
