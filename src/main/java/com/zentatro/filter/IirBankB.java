package com.zentatro.filter;

/**
 * IirBankB — fourth-order band-pass IIR filters (bank B).
 *
 * Each method computes y[n] = g*x[n] - 2*g*x[n-2] + g*x[n-4] plus feedback from
 * the last four outputs, with its own gain and feedback coefficients.
 * Each method keeps its own static input/output delay line.
 *
 * All methods are static; works in-place on short[] buffers.
 */
public final class IirBankB {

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
        double[] x = in;
        // This history belongs to this stage only and is separate from IirBankA's and from the
        // other stages here.
        double[] y = out;
        // An empty buffer leaves the history unchanged. A stage must not run on two threads
        // concurrently, because both would write the same arrays.
        for (int i = 0; i < buf.length; ++i) {
            x[0] = x[1];
            x[1] = x[2];
            x[2] = x[3];
            x[3] = x[4];
            // The input is scaled by the stage gain before it enters the history. For example, a
            // sample of 1000 is stored as about 1.64.
            x[4] = (double) buf[i] * 0.0016442243141294285;

            y[0] = y[1];
            y[1] = y[2];
            y[2] = y[3];
            y[3] = y[4];
            // The feedback terms run from y[0], four samples back, to y[3], the previous output.
            y[4] = x[0] + x[4]
                    - 2.0 * x[2]
                    + -0.8899235868 * y[0]
                    + 3.66294037 * y[1]
                    + -5.6560854949 * y[2]
                    + 3.8830686649 * y[3];

            // Truncates toward zero, then saturates to 16 bits. For example, 40000 becomes
            // 32767.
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
        // Same structure as stage 1, with its own history, gain and coefficients.
        double[] y = spareOut;
        for (int i = 0; i < buf.length; ++i) {
            x[0] = x[1];
            x[1] = x[2];
            x[2] = x[3];
            x[3] = x[4];
            x[4] = (double) buf[i] * 0.005964550488648841;

            y[0] = y[1];
            y[1] = y[2];
            y[2] = y[3];
            y[3] = y[4];
            y[4] = x[0] + x[4]
                    - 2.0 * x[2]
                    + -0.7963726595 * y[0]
                    + 3.3651632001 * y[1]
                    + -5.3411211765 * y[2]
                    + 3.7723304715 * y[3];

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
            x[4] = (double) buf[i] * 0.010745053915220638;

            y[0] = y[1];
            y[1] = y[2];
            y[2] = y[3];
            y[3] = y[4];
            y[4] = x[0] + x[4]
                    - 2.0 * x[2]
                    + -0.7313712255 * y[0]
                    + 3.1465536952 * y[1]
                    + -5.0980887877 * y[2]
                    + 3.6828964001 * y[3];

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
            x[4] = (double) buf[i] * 0.007453957976810679;

            y[0] = y[1];
            y[1] = y[2];
            y[2] = y[3];
            y[3] = y[4];
            y[4] = x[0] + x[4]
                    - 2.0 * x[2]
                    + -0.7716966346 * y[0]
                    + 3.2651206664 * y[1]
                    + -5.2124641203 * y[2]
                    + 3.7189059249 * y[3];

            buf[i] = (short) Math.max(-32768, Math.min(32767, (int) y[4]));
        }
    }
}
