/*
 * Custom Android view that draws an effect control screen (background, a rotating gain knob, a
 * channel toggle and USB or feedback status text) and turns touches and keys into gain changes,
 * channel switches, volume changes or opening MainPrefActivity. The first size change starts
 * BitmapLoadThread. onDraw draws nothing until bg and toggle are set, and it holds the lock on the
 * "usbEffects" string literal that release also takes before recycling the bitmaps. Gain is stored
 * in default shared preferences under "gainKey" and reloaded on each size change. init starts a
 * DrawThread, and updateTick keeps rescheduling the FrameTimer until release clears running.
 */
package com.zentatro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zentatro.audio.EffectSettings;
import com.zentatro.audio.FeedbackDetector;
import com.zentatro.prefs.MainPrefActivity;

public class TopView extends View implements GainControl, StateListener {

    /**
     * Period in milliseconds both for the lastUpdateTime check and for rescheduling the timer in
     * updateTick.
     */
    private long updateIntervalMs = 200;
    private long lastUpdateTime = 0;

    int w = 400;
    int h = 800;

    /**
     * Starts true so that only the first onSizeChanged loads bitmaps and scales the knob; it is
     * cleared there.
     */
    private boolean initted = true;

    private Bundle savedInstanceState = null;

    Bitmap bg = null; // background
    Bitmap knob = null; // knob
    Bitmap knobBg = null; // knob background
    /**
     * Knob size in pixels for a 720-pixel-wide view, scaled to the real width in onSizeChanged.
     */
    private int knobSize0 = 100;
    int knobSize = knobSize0;
    Bitmap toggle = null; // channel selector

    private float gain = 0.8f;
    private float minGain = 0.01f;
    private float maxGain = 4.0f;
    /**
     * Set by the first setGain call; after that setGain no longer copies its argument into gain.
     */
    boolean gainSet = false;
    float initialGain = gain;

    /**
     * True means the right channel is selected; onDraw then draws the toggle on the left side.
     */
    private boolean channelRight = true;

    EffectSettings settings = null;

    private long lastTouchTime = 0;

    private boolean running = true;

    /**
     * Set at the end of each full onDraw and cleared by release; isDrawn reports it.
     */
    private boolean drawn = false;

    private UsbState usbState = UsbState.DISCONNECTED;
    private String errorLine1 = null;
    private String errorLine2 = null;
    private String errorLine3 = null;

    boolean active = true;

    private Paint paint = new Paint();

    AudioManager audioManager = null;

    private FrameTimer timer = new FrameTimer(this);

    public TopView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();

    }

    public TopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {

        Log.d("usbEffects", "@@@ creating view");

        bg = null;

        setFocusableInTouchMode(true);

        DrawThread t = new DrawThread(this);
        t.start();
        Log.d("usbEffects", "@@@ done creating view!");
    }

    @Override
    public final void setGain(float g) {
        if (!gainSet) {
            gain = g;
            gainSet = true;
            initialGain = gain;

        }
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putFloat("gainKey", gain).apply();
    }

    public final void setAudioManager(AudioManager am) {
        this.audioManager = am;
    }

    /**
     * Must be called before a channel tap, because onTouchEvent writes the new channel back
     * through settings.
     */
    public final void setSettings(EffectSettings settings) {
        this.settings = settings;
        this.channelRight = settings.isChannelRight();
    }

    public final void setUsbState(UsbState state) {
        this.usbState = state;
        this.errorLine1 = null;
        this.errorLine2 = null;
        this.errorLine3 = null;
    }

    /**
     * A message over 30 characters is cut into 30-character lines, the third holding the rest: 75
     * characters give lines of 30, 30 and 15, and 45 give 30 and 15. Once in ERROR, only
     * setUsbState can change the state.
     */
    public final void setStatus(UsbState usbState, String errorMsg) {

        // Don't stomp over an error!
        if (this.usbState == UsbState.ERROR) {
            return;
        }

        this.usbState = usbState;
        this.errorLine1 = errorMsg;

        // split long messages into lines of at most 30 characters
        if (errorMsg != null && errorMsg.length() > 30) {
            errorLine1 = errorMsg.substring(0, 30);
            if (errorMsg.length() > 60) {
                errorLine2 = errorMsg.substring(30, 60);
                errorLine3 = errorMsg.substring(60);
            } else {
                errorLine2 = errorMsg.substring(30);
                errorLine3 = null;
            }
        } else {
            errorLine2 = null;
            errorLine3 = null;
        }
    }

    @Override
    public final boolean isDrawn() {
        return drawn;
    }

    /**
     * lastUpdateTime advances only when more than updateIntervalMs has passed, and the timer is
     * rescheduled every call while running is true.
     */
    public final void updateTick() {

        long now = System.currentTimeMillis();
        long updateDelta = now - lastUpdateTime;
        if (updateDelta > updateIntervalMs) {
            lastUpdateTime = now;
        }

        if (running) {
            timer.schedule(updateIntervalMs);
        }

    }

    public final void release() {
        // Clearing running stops updateTick from scheduling the timer again.
        running = false;
        active = false;

        // The same interned string lock as onDraw, so a bitmap is not recycled while it is being
        // drawn.
        synchronized ("usbEffects") {
            if (bg != null) {
                bg.recycle();
                bg = null;
            }

            if (knob != null) {
                knob.recycle();
                knob = null;
            }

            if (knobBg != null) {
                knobBg.recycle();
                knobBg = null;
            }

            if (toggle != null) {
                toggle.recycle();
                toggle = null;
            }
            drawn = false;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Until the loader thread has supplied these bitmaps, the frame is left blank and drawn
        // stays false.
        if (bg == null || toggle == null) {
            return;
        }

        synchronized ("usbEffects") {
            if (bg != null) {
                canvas.drawBitmap(bg, 0, 0, null);
            }

            // map gain onto a knob angle between -135 and 135 degrees
            float rotation = ((gain - minGain) * 270f / (maxGain - minGain)) - 135f;

            if (knob != null && knobBg != null) {
                int kx = w * 1 / 8;
                int ky = h * 1 / 20;
                canvas.drawBitmap(knobBg, kx, ky, null);

                // Rotates around the knob centre so only the knob bitmap turns; the rotation is
                // undone afterwards so the label and later bitmaps are drawn upright.
                canvas.rotate(rotation, kx + knobSize / 2, ky + knobSize / 2);

                canvas.drawBitmap(knob, kx, ky, null);

                canvas.rotate(-rotation, kx + knobSize / 2, ky + knobSize / 2);

                paint.setColor(Color.WHITE);
                paint.setTextSize(knobSize / 4);
                canvas.drawText("pre", kx - knobSize / 3, ky + knobSize / 5, paint);

            }

            // The toggle is hidden while feedback is reported, leaving room for the feedback
            // message.
            if (toggle != null && !FeedbackDetector.isFeedbackDetected()) {

                if (channelRight) {
                    int ky = h * 21 / 32;
                    int kx = w * 1 / 16;
                    canvas.drawBitmap(toggle, kx, ky, null);

                } else {
                    int ky = h * 21 / 32;
                    int kx = w * 9 / 16;
                    canvas.drawBitmap(toggle, kx, ky, null);
                }
            }

            // The feedback message takes precedence over any USB status, including an error.
            if (FeedbackDetector.isFeedbackDetected()) {
                paint.setColor(Color.WHITE);
                paint.setTextSize(45);
                canvas.drawText("Feedback detected", 20, h / 3, paint);
                canvas.drawText("Select Channel", 20, h / 3 + 50, paint);
                canvas.drawText("to resume.", 20, h / 3 + 100, paint);
            } else {
                if (usbState != UsbState.PLAYING) {

                    paint.setColor(Color.WHITE);
                    paint.setTextSize(45);
                    switch (usbState) {
                        case DISCONNECTED:
                            canvas.drawText("No USB Detected", 20, h / 3, paint);
                            break;
                        case CONNECTED:
                            canvas.drawText("USB Connected", 20, h / 3, paint);
                            break;
                        case READY:
                            canvas.drawText("USB Ready", 20, h / 3, paint);
                            break;
                        case ERROR:
                            canvas.drawText("USB ERROR:", 20, h / 3, paint);
                            if (errorLine1 != null) {
                                canvas.drawText(errorLine1, 20, h / 3 + 50, paint);
                                if (errorLine2 != null) {
                                    canvas.drawText(errorLine2, 20, h / 3 + 100, paint);
                                    if (errorLine3 != null) {
                                        canvas.drawText(errorLine3, 20, h / 3 + 150, paint);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            drawn = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d("usbEffects", "Got keycode: " + keyCode);

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Context c = getContext();

            Intent i = new Intent(c, MainPrefActivity.class);
            c.startActivity(i);

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                                            AudioManager.FLAG_SHOW_UI);

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                                            AudioManager.FLAG_SHOW_UI);

        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                        || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND
                        || keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                        || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            // media keys are consumed without action
        } else {
            // Unhandled keys go to the default handling; every branch above returns true to mark
            // the key consumed.
            return super.onKeyDown(keyCode, event);
        }

        return true;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        this.w = w;
        this.h = h;

        Log.e("usbEffects", "OnSizeChanged size  w: " + w + " h: " + h);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The gain is reloaded from preferences on every size change, where setGain and drags
        // store it, defaulting to 0.5 when none is stored.
        gain = prefs.getFloat("gainKey", 0.5f);

        if (initted) {

            BitmapLoadThread blt = new BitmapLoadThread(this, TopView.this.getResources());
            blt.start();

            Log.e("usbEffects", "Initial size  w: " + w + " h: " + h);

            // The multiplication runs first to keep integer precision: a 1080-pixel width gives
            // 100 * 1080 / 720 = 150.
            knobSize = knobSize0 * w / 720;

            this.setFocusable(true);

            initted = false;

            if (savedInstanceState != null) {
                Bundle state = this.savedInstanceState;
                savedInstanceState = null;
            }

        }

        Log.e("usbEffects", "@@@ Done OnSizeChanged.");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            float x = event.getX();
            float y = event.getY();

            // The bottom sixteenth of the right half opens the preferences screen.
            if (y > h * 15 / 16 && x > w / 2) {

                Context c = getContext();

                Intent i = new Intent(c, MainPrefActivity.class);
                c.startActivity(i);

                return true;

            } else if (y > h * 3 / 5) {

                long t = System.currentTimeMillis();
                // ignore taps that follow too closely
                if (t < lastTouchTime + 330) {
                    return true;
                }
                lastTouchTime = t;

                boolean ch = true;
                channelRight = this.channelRight;
                boolean chanChange = false;
                // Tapping the right half selects the left channel and tapping the left half
                // selects the right. When feedback is detected, a tap on the side already selected
                // also counts as a change, so the detector is reset and playback can resume.
                if (x > w / 2 && (channelRight || FeedbackDetector.isFeedbackDetected())) {
                    chanChange = true;
                    ch = false;
                } else if (x <= w / 2 && (!channelRight || FeedbackDetector.isFeedbackDetected())) {
                    ch = true;
                    chanChange = true;
                }
                if (chanChange) {
                    channelRight = ch;
                    settings.setChannelRight(channelRight);
                    FeedbackDetector.reset();
                }
            }

        }

        // Drags are only handled inside a square of three knob sizes at the top-left corner.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {

            float x = event.getX();
            float y = event.getY();
            if (y < knobSize * 3 && x < knobSize * 3) {

                int kx = w * 1 / 8;
                int ky = h * 1 / 20;

                // using y axis flip action/control
                float rotation =
                                (float) Math.toDegrees(Math.atan2(x - kx - knobSize / 2, -(y - ky - knobSize / 2)));
                if (rotation < -135f) {
                    rotation = -135f;
                } else if (rotation > 135f) {
                    rotation = 135f;
                }

                // Maps the clamped -135 to 135 range onto 0 to 1; the 90-degree example becomes
                // 225 / 270 = 0.833, so gain is 0.833 * 3.99 + 0.01, about 3.335.
                rotation += 135f;
                rotation /= 270.0f;

                gain = rotation * (maxGain - minGain) + minGain;

                setGain(gain);
            }

        }

        try{
            // The thread handling the event pauses 50 ms on every event, including drags.
            Thread.sleep(50);
        }catch(InterruptedException e){}

        return true;
    }
}
