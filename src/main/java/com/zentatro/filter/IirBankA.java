package com.zentatro.filter;

/**
 * IirBankA — fourth-order band-pass IIR filters (bank A).
 *
 * Each method computes y[n] = g*x[n] - 2*g*x[n-2] + g*x[n-4] plus feedback from
 * the last four outputs, with its own gain and feedback coefficients.
 * All methods share one static input/output delay line.
 *
 * All methods are static; works in-place on short[] buffers.
 */
public final class IirBankA {

    // --- Static delay-line buffers ---
    private static double[] spareIn = new double[5];   // not read by the filters
    private static double[] spareOut = new double[5];  // not read by the filters
    private static double[] in  = new double[5]; // input history
    private static double[] out = new double[5]; // output history
    private static double[] spareIn2 = new double[5];  // not read by the filters
    private static double[] spareOut2 = new double[5]; // not read by the filters
    private static double[] spareIn3 = new double[5];  // not read by the filters
    private static double[] spareOut3 = new double[5]; // not read by the filters

    /**
     * Stage 1: band-pass filter on short[] buffer.
     */
    public static void applyStage1(short[] buf) {
        double[] spareX = spareIn;
        double[] spareY = spareOut;
        // Every stage in this class reads and writes these same two history arrays. Filter state
        // therefore carries over between calls and between stages. Changing the call order or
        // interleaving stages changes the output.
        double[] x = in;
        double[] y = out;
        // An empty buffer leaves the history untouched. Callers must not run stages at the same
        // time, since they all write the same arrays.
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

            // The double-to-int cast truncates toward zero. The int-to-short cast wraps instead of
            // clamping, so 40000 becomes -25536.
            buf[i] = (short) (int) y[4];
        }
    }

    /**
     * Stage 2: identical structure, different coefficient set on short[] buffer.
     */
    public static void applyStage2(short[] buf) {
        double[] spareX = spareIn;
        double[] spareY = spareOut;
        double[] x = in;
        // Same shared history as stage 1. Only the gain and the feedback coefficients differ.
        double[] y = out;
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

            buf[i] = (short) (int) y[4];
        }
    }

    /**
     * Stage 3: identical structure, different coefficient set on short[] buffer.
     */
    public static void applyStage3(short[] buf) {
        double[] spareX = spareIn;
        double[] spareY = spareOut;
        double[] x = in;
        double[] y = out;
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

            buf[i] = (short) (int) y[4];
        }
    }

    /**
     * Stage 4: identical structure, different coefficient set on short[] buffer.
     */
    public static void applyStage4(short[] buf) {
        double[] spareX = spareIn;
        double[] spareY = spareOut;
        double[] x = in;
        double[] y = out;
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

            buf[i] = (short) (int) y[4];
        }
    }
}
