/*
 * Shows a scrolling page of diagnostic values held in public static fields, plus the device's
 * build details, with a button that passes the same text on to a mail app. buildDebugInfo formats
 * the fields into the shared debugInfo string. onCreate and onResume display that string, and
 * SendDebugClickListener reads it after rebuilding it. Releasing Back opens the main preferences
 * screen and closes this one.
 */
package com.zentatro.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zentatro.prefs.MainPrefActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class DebugActivity extends Activity {
	
	
	
	// Debug information
	public static int sampleRate = 0;
	public static String lastDevice = "";
	public static String lastDevice2 = "";
	public static int lastStatePos = 0;
	public static int lastInPacketSize = 0;
	public static int lastOutPacketSize = 0;
	public static int lastBytesPerSample = 2;
	public static int lastInChannels = 0;
	public static int lastOutChannels = 0;
	public static int lastPower = 0;
	public static int highestPower = 0;
	public static int lastLoops = 0;
	/**
	 * Raw descriptor bytes; null means none were recorded, and the sender then prints an empty
	 * section.
	 */
	public static byte[] deviceDescriptor = null;
	/**
	 * Ten slots, all null until filled; the sender prints only the non-null entries, each under
	 * its slot index.
	 */
	public static byte[][] configDescriptors = new byte[10][];
	/**
	 * When non-null, its full stack trace is added to the report text.
	 */
	public static Throwable lastError = null;
	
	// Activity
	private int screenWidth;
	private int screenHeight;
	private ScrollView scrollView = null;
	private LinearLayout layout = null;
	private TextView infoView = null;
	
	/**
	 * Holds the text from the last buildDebugInfo run and goes stale after that, so readers
	 * rebuild it before reading it.
	 */
	static String debugInfo = "";
	/**
	 * Reads every static field at call time, so the text reflects values as of this call, not as
	 * of when the activity was created.
	 */
	static void buildDebugInfo() {
		StringBuilder bld = new StringBuilder();
		bld.append("Last sample rate: ");
		bld.append(sampleRate);
		bld.append("\nLast device: ");
		bld.append(lastDevice);
		bld.append("\nLast device2: ");
		bld.append(lastDevice2);
		bld.append("\nLast State Pos: ");
		bld.append(lastStatePos);
		bld.append("\nLast InPacketSz: ");
		bld.append(lastInPacketSize);
		bld.append("\nLast OutPacketSz: ");
		bld.append(lastOutPacketSize);
		bld.append("\nLast bytesPerSample: ");
		bld.append(lastBytesPerSample);
		bld.append("\nLast inChannels: ");
		bld.append(lastInChannels);
		bld.append("\nLast outChannels: ");
		bld.append(lastOutChannels);
		bld.append("\nLast power: ");
		bld.append(lastPower);
		bld.append("\nHighest power: ");
		bld.append(highestPower);
		bld.append("\nLast loops: ");
		bld.append(lastLoops);
		bld.append("\n");
		if (lastError != null) {
			ByteArrayOutputStream str = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(str);
			lastError.printStackTrace(pw);
			// printStackTrace writes through the PrintWriter's buffer; without this flush the byte
			// stream could still be empty when it is read.
			pw.flush();
			bld.append(str.toString());
		}
		bld.append("\nAndroid Manu: " + Build.MANUFACTURER);
		bld.append("\nAndroid brand = " + Build.BRAND);
		bld.append("\nAndroid product = " + Build.PRODUCT);
		bld.append("\nAndroid model = " + Build.MODEL);
		bld.append("\nAndroid sdk_int " + Build.VERSION.SDK_INT);
		debugInfo = bld.toString();
	}
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		// Must precede setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		
		
		this.scrollView = new DebugScrollView(this, this);
		this.layout = new DebugLinearLayout(this, this);
		this.layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.layout.setOrientation(LinearLayout.VERTICAL);
		
		this.infoView = new TextView(this);
		this.infoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Built here and again in onResume, which always follows onCreate, so infoView already
		// exists when onResume uses it.
		buildDebugInfo();
		this.infoView.setText(debugInfo);
		this.layout.addView(this.infoView);
		
		Button sendButt = new Button(this);
		sendButt.setText("Send Debug");
		sendButt.setOnClickListener(new SendDebugClickListener(this));
		this.layout.addView(sendButt);
		
		this.scrollView.addView(this.layout);
		setContentView(this.scrollView);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed on key-down so that only the release in onKeyUp handles navigation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
        } else {
			return super.onKeyDown(keyCode, event);
        }
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns to the main preferences activity
			Intent intent = new Intent(this, MainPrefActivity.class);
			startActivity(intent);
			// Finishing keeps this screen from staying on the back stack under the preferences
			// activity.
			this.finish();
			return true;
        } else {
			return super.onKeyUp(keyCode, event);
        }
		
	}

    
	@Override
	public void onResume() {
		// Rebuilds the text so values that changed while the screen was hidden show on return.
		buildDebugInfo();
		this.infoView.setText(debugInfo);
		super.onResume();
	}

}
