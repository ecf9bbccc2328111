package com.zentatro;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;

import com.zentatro.control.ChannelManager;
import com.zentatro.render.EffectsView;

/**
 * Launcher activity: shows the GL effects screen for the channel manager and, once the screen is
 * ready, hands it to the USB connector.
 */
public class ZentaTro extends Activity {

	EffectsView surfaceView;
	UsbAudioConnector usbConnector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ChannelManager channels = ChannelManager.getInstance(getApplicationContext(), audioManager, 48000);
		surfaceView = new EffectsView(this);
		surfaceView.setAudioManager(audioManager);
		surfaceView.attachDevice(channels);
		setContentView(surfaceView);
		// Keys reach the view only while it has focus.
		surfaceView.requestFocus();
		usbConnector = new UsbAudioConnector(this, channels);
		new BootWaiter(this).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		surfaceView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		surfaceView.onResume();
	}

	@Override
	protected void onDestroy() {
		surfaceView.shutdown();
		usbConnector.release();
		super.onDestroy();
	}
}
