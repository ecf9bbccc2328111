package com.zentatro.filter;

/**
 * IirBankA — fourth-order band-pass IIR filters (bank A).
 *
 * Each method computes y[n] = g*x[n] - 2*g*x[n-2] + g*x[n-4] plus feedback from
 * the last four outputs, with its own gain and feedback coefficients.
 * Each method keeps its own static input/output delay line.
 *
 * All methods are static; works in-place on short[] buffers.
 */
public final class IirBankA {

    // --- Static delay-line buffers ---
    private static double[] spareIn = new double[5];   // stage 2 input history
    private static double[] spareOut = new double[5];  // stage 2 output history
    private static double[] in  = new double[5]; // stage 1 input history
    private static double[] out = new double[5]; // stage 1 output history
    private static double[] spareIn2 = new double[5];  // stage 3 input history
    private static double[] spareOut2 = new double[5]; // stage 3 output history
    private static double[] spareIn3 = new double[5];  // stage 4 input history
    private static double[] spareOut3 = new double[5]; // stage 4 output history

    /**
     * Stage 1: band-pass filter on short[] buffer.
     */
    public static void applyStage1(short[] buf) {
        double[] spareX = spareIn;
        double[] spareY = spareOut;
        // Each stage reads and writes its own two history arrays, so filter state carries over
        // between calls of the same stage only.
        double[] x = in;
        double[] y = out;
        // An empty buffer leaves the history untouched. Callers must not run a stage on two
        // threads at the same time, since both would write the same arrays.
        for (int i = 0; i < buf.length; ++i) {
            // Shift input history
            x[0] = x[1];
            x[1] = x[2];
            x[2] = x[3];
            x[3] = x[4];
            // The gain is applied before storing, so the history holds scaled input and the
            // numerator below needs no further factor. For example, a sample of 1000 is stored as
            // about 1.94.
            x[4] = (double) buf[i] * 0.0019384013974289237;

            // Shift output history
            y[0] = y[1];
            y[1] = y[2];
            y[2] = y[3];
            y[3] = y[4];
            // After the shift, y[3] is the previous output and y[0] is four samples back, so each
            // feedback coefficient pairs with that delay.
            y[4] = x[0] + x[4]
                    - 2.0 * x[2]
                    + -0.8807888065 * y[0]
                    + 3.6343152586 * y[1]
                    + -5.6262326854 * y[2]
                    + 3.8727061679 * y[3];

            // The double-to-int cast truncates toward zero, and the result is clamped to 16 bits,
            // so 40000 becomes 32767.
            buf[i] = (short) Math.max(-32768, Math.min(32767, (int) y[4]));
        }
    }

    /**
     * Stage 2: identical structure, different coefficient set on short[] buffer.
     */
    public static void applyStage2(short[] buf) {
        double[] spareX = spareIn;
        double[] spareY = spareOut;
        double[] x = spareIn;
        // Same structure as stage 1 with its own history. Only the gain and the feedback
        // coefficients differ.
        double[] y = spareOut;
        for (int i = 0; i < buf.length; ++i) {
            x[0] = x[1];
            x[1] = x[2];
            x[2] = x[3];
            x[3] = x[4];
            x[4] = (double) buf[i] * 0.007000709776061569;

            y[0] = y[1];
            y[1] = y[2];
            y[2] = y[3];
            y[3] = y[4];
            y[4] = x[0] + x[4]
                    - 2.0 * x[2]
                    + -0.7804984168 * y[0]
                    + 3.3133830262 * y[1]
                    + -5.285159362 * y[2]
                    + 3.752274524 * y[3];

            buf[i] = (short) Math.max(-32768, Math.min(32767, (int) y[4]));
        }
    }

    /**
     * Stage 3: identical structure, different coefficient set on short[] buffer.
     */
    public static void applyStage3(short[] buf) {
        double[] spareX = spareIn;
        double[] spareY = spareOut;
        double[] x = spareIn2;
        double[] y = spareOut2;
        for (int i = 0; i < buf.length; ++i) {
            x[0] = x[1];
            x[1] = x[2];
            x[2] = x[3];
            x[3] = x[4];
            x[4] = (double) buf[i] * 0.012572514390670959;

            y[0] = y[1];
            y[1] = y[2];
            y[2] = y[3];
            y[3] = y[4];
            y[4] = x[0] + x[4]
                    - 2.0 * x[2]
                    + -0.711422605 * y[0]
                    + 3.0786687695 * y[1]
                    + -5.0219183774 * y[2]
                    + 3.6546584657 * y[3];

            buf[i] = (short) Math.max(-32768, Math.min(32767, (int) y[4]));
        }
    }

    /**
     * Stage 4: identical structure, different coefficient set on short[] buffer.
     */
    public static void applyStage4(short[] buf) {
        double[] spareX = spareIn;
        double[] spareY = spareOut;
        double[] x = spareIn3;
        double[] y = spareOut3;
        for (int i = 0; i < buf.length; ++i) {
            x[0] = x[1];
            x[1] = x[2];
            x[2] = x[3];
            x[3] = x[4];
            x[4] = (double) buf[i] * 0.008738469450836419;

            y[0] = y[1];
            y[1] = y[2];
            y[2] = y[3];
            y[3] = y[4];
            y[4] = x[0] + x[4]
                    - 2.0 * x[2]
                    + -0.7542175103 * y[0]
                    + 3.2042334626 * y[1]
                    + -5.1424009291 * y[2]
                    + 3.6921986958 * y[3];

            buf[i] = (short) Math.max(-32768, Math.min(32767, (int) y[4]));
        }
    }
}
