/*
 * Streams audio from the first USB device that exposes an audio-class interface through a
 * DataMover and mirrors the connection state on an EffectsView. attach must run first: it stores
 * the view, registers this receiver once, then scans the devices already plugged in. open runs
 * from that scan or from attach and permission broadcasts; without permission it only sends a
 * request, and the granted-permission broadcast calls open again. The device field marks the
 * single open device, and detach clears it so a later device can be opened.
 */
package com.zentatro;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zentatro.audio.NativeFramesSource;
import com.zentatro.control.EffectController;
import com.zentatro.debug.DebugLog;
import com.zentatro.render.EffectsView;

/**
 * Finds the USB audio device, asks for permission, opens it and runs the DataMover on it. It is
 * the DataMover's AudioCallback and shows the connection state on the effects view.
 */
final class UsbAudioConnector extends BroadcastReceiver implements AudioCallback {

	/**
	 * The permission request's intent is bound to this package and carries this action, so the
	 * system's answer comes back to onReceive.
	 */
	static final String ACTION_USB_PERMISSION = "com.zentatro.USB_PERMISSION";

	private final Context context;
	private final EffectController controller;
	private final UsbManager usbManager;
	private EffectsView view;
	/**
	 * Keeps repeated attach calls from registering twice and lets release unregister only once.
	 */
	private boolean registered = false;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private DataMover mover;
	private boolean playing;

	UsbAudioConnector(Context context, EffectController controller) {
		this.context = context;
		this.controller = controller;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	final void attach(EffectsView view) {
		this.view = view;
		if (!registered) {
			IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			filter.addAction(ACTION_USB_PERMISSION);
			// From API 33 the flag keeps other apps from delivering broadcasts to this receiver.
			if (Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(this, filter);
			}
			registered = true;
		}
		// Only the first audio-class device in the list is opened.
		for (UsbDevice candidate : usbManager.getDeviceList().values()) {
			if (isAudioDevice(candidate)) {
				open(candidate);
				return;
			}
		}
		view.setState(ConnectionState.DISCONNECTED);
	}

	private static boolean isAudioDevice(UsbDevice candidate) {
		// A null candidate, such as an intent without a device extra, gives false.
		for (int i = 0; candidate != null && i < candidate.getInterfaceCount(); i++) {
			if (candidate.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO) {
				return true;
			}
		}
		return false;
	}

	private void open(UsbDevice candidate) {
		// Only one device at a time; an audio device attached while another is open is ignored.
		if (device != null) {
			return;
		}
		// A denied answer is dropped, so the device stays closed until it is attached again.
		if (!usbManager.hasPermission(candidate)) {
			Intent answer = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
			usbManager.requestPermission(candidate,
					PendingIntent.getBroadcast(context, 0, answer, PendingIntent.FLAG_IMMUTABLE));
			return;
		}
		connection = usbManager.openDevice(candidate);
		// device stays null on failure, so a later broadcast can still retry.
		if (connection == null) {
			view.setStateWithMessage(ConnectionState.ERROR, "Cannot open " + candidate.getDeviceName());
			return;
		}
		device = candidate;
		// Reset so that onStart switches the view to PLAYING once per connection.
		playing = false;
		view.setState(ConnectionState.CONNECTED);
		NativeFramesSource output = new NativeFramesSource(context);
		mover = new DataMover();
		// The mover reads the connection's file descriptor, so the connection must stay open until
		// the mover stops.
		mover.start(controller, candidate.getDeviceName(), connection.getFileDescriptor(),
				PreferenceManager.getDefaultSharedPreferences(context), this, isWifiConnected(), context,
				output.getSampleRate(), output.getFramesPerBuffer());
	}

	private boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null result, when no Wi-Fi network info exists, counts as not connected.
		return wifi != null && wifi.isConnected();
	}

	/**
	 * Stops the audio and closes the device; the view shows DISCONNECTED again.
	 */
	private void detach() {
		// The mover stops before the connection closes, since it reads that connection's
		// descriptor.
		if (mover != null) {
			mover.stop();
			mover = null;
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
		device = null;
		view.setState(ConnectionState.DISCONNECTED);
	}

	final void release() {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
		if (device != null) {
			detach();
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		UsbDevice changed = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
		String action = intent.getAction();
		DebugLog.logDebug("usbEffects", "USB event: " + action);
		if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			// Matched by device name because each broadcast carries its own UsbDevice object;
			// other devices' detaches do nothing.
			if (device != null && changed != null && device.getDeviceName().equals(changed.getDeviceName())) {
				detach();
			}
		} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			if (isAudioDevice(changed)) {
				open(changed);
			}
		} else if (ACTION_USB_PERMISSION.equals(action)) {
			if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && isAudioDevice(changed)) {
				open(changed);
			}
		}
	}

	/**
	 * Called for every completed input transfer; only the first one changes the screen.
	 */
	@Override
	public void onStart() {
		if (!playing) {
			playing = true;
			view.setState(ConnectionState.PLAYING);
		}
	}

	@Override
	public void onFormatChanged(int first, int second) {
	}

	@Override
	public void onError(String msg) {
		view.setStateWithMessage(ConnectionState.ERROR, msg);
	}

	@Override
	public void onStop() {
	}
}
