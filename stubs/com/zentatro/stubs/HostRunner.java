/*
 * Stand-in for the Android host around the app, run on demand under Robolectric (see README):
 * applies preferences given as -Dpref.KEY=VALUE, plugs a USB audio device into the USB manager with
 * permission granted, starts ZentaTro, plays the GL host's part (one onSurfaceCreated /
 * onSurfaceChanged), runs for -Dzentatro.seconds, unplugs the device and prints what the screen
 * showed, the debug screen's info and how many samples went in and out. Standard output is
 * captured into the output file through ShadowAudioTrack's data listener; wifi_output through
 * the UDP packets that arrive at port 17777 of "ipAddress".
 */
package com.zentatro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentatro.ZentaTro;
import com.zentatro.debug.DebugActivity;
import com.zentatro.render.SpriteRenderer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {

	/** The USB device as the USB manager lists it: one configuration with the three audio interfaces. */
	public static UsbDevice audioDevice(String name) {
		UsbConfiguration configuration = new UsbConfiguration(1, "audio", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {
				new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_AUDIO, 1, 0),
				new UsbInterface(1, 0, "capture", UsbConstants.USB_CLASS_AUDIO, 2, 0),
				new UsbInterface(2, 0, "playback", UsbConstants.USB_CLASS_AUDIO, 2, 0)});
		return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Stand-in Audio", "USB Audio", "1.0",
				new UsbConfiguration[] {configuration}, "1", true, true, false, false, false)
				.build(ReflectionHelpers.createNullProxy(android.hardware.usb.IUsbSerialReader.class));
	}

	/** Plugs the device in, with the user's permission already given, and announces it. */
	public static UsbDevice plugIn(Context context, String name) {
		UsbDevice device = audioDevice(name);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		return device;
	}

	public static void unplug(Context context, UsbDevice device) {
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	public static void setWifi(Context context, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** The GL thread's part: a surface the size of the display is created and sized once. */
	public static void showSurface(ZentaTro app) {
		Object view = ReflectionHelpers.getField(app, "surfaceView");
		SpriteRenderer renderer = ReflectionHelpers.getField(view, "renderer");
		android.util.DisplayMetrics display = app.getResources().getDisplayMetrics();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, display.widthPixels, display.heightPixels);
	}

	/** Lets the main looper and the audio threads run together for the given time. */
	public static void runFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// Wi-Fi output goes to this machine unless another address is given.
		editor.putString("ipAddress", "127.0.0.1");
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("pref.")) {
				editor.putString(key.substring(5), System.getProperty(key));
			}
		}
		editor.commit();
		setWifi(context, !"false".equals(System.getProperty("zentatro.wifi")));
		ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) ->
				OutputFile.append(bytes, 0, bytes.length);
		ShadowAudioTrack.addAudioDataListener(speaker);
		UsbDevice device = plugIn(context, System.getProperty("zentatro.device", "/dev/bus/usb/001/002"));

		ActivityController<ZentaTro> controller = Robolectric.buildActivity(ZentaTro.class).setup();
		showSurface(controller.get());
		long seconds = Long.getLong("zentatro.seconds", 3);
		runFor(1000);
		Thread wifi = receiveWifi(controller.get());
		runFor(seconds * 1000 - 1000);
		List<String> playing = ScreenTextShadow.shown();
		Object streamingState = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "surfaceView"), "usbState");
		unplug(context, device);
		runFor(1000);
		if (wifi != null) {
			wifi.interrupt();
		}
		ShadowAudioTrack.removeAudioDataListener(speaker);

		System.out.println("Screen while streaming: " + streamingState + " " + playing);
		System.out.println("Screen after unplugging: " + ScreenTextShadow.shown());
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) debug.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Debug info:\n" + ((TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0)).getText());
		android.app.AlertDialog notice = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Notice: " + (notice == null ? "none"
				: ((TextView) notice.findViewById(android.R.id.message)).getText()));
		for (String line : com.zentatro.debug.DebugLog.getLogText().split("\n")) {
			if (line.contains("Error") || line.contains("rror ")) {
				System.out.println("Log: " + line);
			}
		}
		System.out.println("Samples in: " + UsbAudioDeviceShadow.framesIn() + " frames; out: "
				+ OutputFile.bytesWritten() + " bytes");
		controller.pause().stop().destroy();
	}

	/** With wifi_output the packets to ipAddress:17777 arrive at the output's own bound socket. */
	public static Thread receiveWifi(ZentaTro app) {
		Object mover = ReflectionHelpers.getField(ReflectionHelpers.getField(app, "usbConnector"), "mover");
		Object sink = mover == null ? null : ReflectionHelpers.getField(mover, "sink");
		if (sink == null || !sink.getClass().getSimpleName().equals("WifiOutput")) {
			return null;
		}
		DatagramSocket socket = ReflectionHelpers.getField(sink, "socket");
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[2048];
			try {
				while (!Thread.currentThread().isInterrupted()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					OutputFile.append(packet.getData(), 0, packet.getLength());
				}
			} catch (java.io.IOException e) {
				// The socket closes when the output stops.
			}
		});
		reader.start();
		return reader;
	}
}
