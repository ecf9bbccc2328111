package com.zentatro.debug;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * Every call here ends up in the Android log.
 */
public final class DebugLog {
    /**
     * Appending stops once the length reaches 100000, but the check runs before each entry, so the
     * last entry can carry the buffer past that size.
     */
    private static final StringBuffer buffer = new StringBuffer(100000); 
    /**
     * Set when the class is initialized; each timestamp is milliseconds elapsed since then.
     */
    private static long startTime = System.currentTimeMillis();

    public static String getLogText() {
    	// Returns a snapshot copy; later logging does not change the returned string.
    	return new String(DebugLog.buffer);
    }

	
    /**
     * Each line is the elapsed time, a tab and space, the tag, two tabs and a space, the text, and
     * a newline. For example, tag A with text x at 1500 ms gives 1500, tab, space, A, tab, tab,
     * space, x.
     */
    public static void logWarning(String tag, String text) {
        Log.w(tag, text);
		if (DebugLog.buffer.length() < 100000) {
	        long now = System.currentTimeMillis();
	        DebugLog.buffer.append(now - startTime);
	        DebugLog.buffer.append("\t ");
	        DebugLog.buffer.append(tag);
	        DebugLog.buffer.append("\t\t ");
	        DebugLog.buffer.append(text);
	        DebugLog.buffer.append("\n");
		}
    }
	
	public static void logDebug(String tag, String text) {
        Log.d(tag, text);
		if (DebugLog.buffer.length() < 100000) {
	        long now = System.currentTimeMillis();
	        DebugLog.buffer.append(now - startTime);
	        DebugLog.buffer.append("\t ");
	        DebugLog.buffer.append(tag);
	        DebugLog.buffer.append("\t\t ");
	        DebugLog.buffer.append(text);
	        DebugLog.buffer.append("\n");
		}
    }
	
	public static void logErrorMessage(String tag, String text) {
        Log.e(tag, text);
		if (DebugLog.buffer.length() < 100000) {
	        long now = System.currentTimeMillis();
	        DebugLog.buffer.append(now - startTime);
	        DebugLog.buffer.append("\t ");
	        DebugLog.buffer.append(tag);
	        DebugLog.buffer.append("\t\t ");
	        DebugLog.buffer.append(text);
	        DebugLog.buffer.append("\n");
		}
    }

    public static void logError(String tag, String text, Throwable t) {
        Log.e(tag, text, t);
		if (DebugLog.buffer.length() < 100000) {
	        long now = System.currentTimeMillis();
	        DebugLog.buffer.append(now - startTime);
	        DebugLog.buffer.append("\t ");
	        DebugLog.buffer.append(tag);
	        DebugLog.buffer.append("\t\t ");
	        DebugLog.buffer.append(text);
	        // The stack trace follows the text directly with no separator; a null throwable simply
	        // adds nothing.
	        if (t != null) {
	    		ByteArrayOutputStream str = new ByteArrayOutputStream();
	    		PrintWriter pw = new PrintWriter(str);
	    		t.printStackTrace(pw);
	    		pw.flush();
    	        DebugLog.buffer.append(str.toString());	
	        }
	        DebugLog.buffer.append("\n");
		}
    }
}
