package com.zentatro.render;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zentatro.ActiveCheck;
import com.zentatro.ConnectionState;
import com.zentatro.effects.KnobSettings;
import com.zentatro.control.EffectController;
import com.zentatro.prefs.MainPrefActivity;

/**
 * GL view hosting the effect panels. Frames are drawn only when RenderHandler asks for them;
 * touches and keys are handled here on the UI thread.
 */
public final class EffectsView extends GLSurfaceView implements ActiveCheck {
   /**
    * Recomputed from the selected channel on attach and after each bottom-strip tap. Channel 0
    * means mono.
    */
   public static boolean monoMode = false;
   static boolean clipWarningActive = false;
   static int clipWarningFrames = 0;
   /**
    * Consumed once by RenderHandler, which makes the overlay visible and then clears this flag.
    */
   static boolean clipAlertPending = false;
   public static String statusMessage = null;
   private SharedPreferences prefs;
   /**
    * Interval between render messages. The back-key ignore windows in onKeyDown are derived from
    * it.
    */
   private long renderDelayMs = 100L;
   private long startMillis = 0L;
   private boolean renderScheduled = true;
   /**
    * Set by RenderHandler on every frame drawn while the control panel is open.
    */
   long lastTouchMillis;
   boolean interactive = true;
   ConnectionState usbState;
   String errorLine1;
   String errorLine2;
   String errorLine3;
   String playingMessage;
   String cachedStatus;
   int cachedChannel;
   private boolean ready;
   WidgetGroup overlay;
   private KnobPanel effectsPanel;
   SlotPanel controlPanel;
   EffectController controller;
   int textSize;
   int viewWidth;
   int viewHeight;
   private int baseSize;
   private int scaledSize;
   private long lastBackMillis;
   private long lastTapMillis;
   AudioManager audioManager;
   private RenderHandler renderHandler;
   final SpriteRenderer renderer;

   public EffectsView(Context context) {
      super(context);
      this.usbState = ConnectionState.DISCONNECTED;
      this.errorLine1 = null;
      this.errorLine2 = null;
      this.errorLine3 = null;
      this.playingMessage = null;
      this.cachedStatus = null;
      this.cachedChannel = -1;
      this.ready = false;
      this.overlay = new WidgetGroup(0, ButtonLayout.mainScreen);
      this.effectsPanel = null;
      this.controlPanel = null;
      this.controller = null;
      this.textSize = 45;
      this.viewWidth = 800;
      this.viewHeight = 1280;
      this.baseSize = 100;
      this.scaledSize = 100;
      this.lastBackMillis = 0L;
      this.lastTapMillis = 0L;
      this.audioManager = null;
      // A Handler made here binds to the constructing thread's Looper, so render messages run on
      // that thread.
      this.renderHandler = new RenderHandler(this);
      this.setFocusableInTouchMode(true);
      // Must come before setRenderer, because GLSurfaceView rejects this call once a renderer is
      // set.
      this.setEGLContextClientVersion(2);
      this.renderer = new SpriteRenderer(context, this.overlay);
      this.setRenderer(this.renderer);
      // Must follow setRenderer. In RENDERMODE_WHEN_DIRTY a frame is drawn only on
      // requestRender, which RenderHandler issues on every message.
      this.setRenderMode(RENDERMODE_WHEN_DIRTY);
      // Queues the first render message, which starts the self-rescheduling loop.
      this.scheduleFrame();
   }

   /**
    * Restarts the clipping warning from frame zero and forces the overlay visible on the next
    * render message. RenderHandler then shows the warning for five frames.
    */
   public static void showClipWarning() {
      clipWarningActive = true;
      clipWarningFrames = 0;
      clipAlertPending = true;
   }

   public final void setAudioManager(AudioManager manager) {
      this.audioManager = manager;
   }

   /**
    * Builds the panels for a device. The overlay is cleared first, so a second attach replaces the
    * panels instead of stacking them. ready is set last, so isReady() reports true only once both
    * panels exist.
    */
   public final void attachDevice(EffectController device) {
      this.overlay.clearChildren();
      this.controller = device;
      if (this.controller.getSelectedChannel() == 0) {
         monoMode = true;
      } else {
         monoMode = false;
      }

      this.prefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
      this.viewWidth = this.getContext().getResources().getDisplayMetrics().widthPixels;
      this.viewHeight = this.getContext().getResources().getDisplayMetrics().heightPixels;
      // Landscape screens use a portrait-shaped area
      if (this.viewWidth > this.viewHeight) {
         // A 1920x1080 display gives a width of 1080*3/4 = 810.
         this.viewWidth = this.viewHeight * 3 / 4;
      }

      // Scaled against a 720-pixel reference width, multiplying before dividing to keep integer
      // precision. A width of 1080 gives 100*1080/720 = 150.
      this.scaledSize = this.baseSize * this.viewWidth / 720;
      this.effectsPanel = new KnobPanel(this.controller, this.viewWidth, this.viewHeight, KnobSettings.getInstance(this.prefs));
      this.overlay.addChild(this.effectsPanel);
      // Sized from the view height: at 1280 the panel starts at y 608 and is 426 tall.
      int panelY = this.viewHeight * 19 / 40;
      int panelWidth = this.viewWidth;
      int panelSize = this.viewHeight * 1 / 3;
      this.controlPanel = new SlotPanel(panelY, panelSize, panelWidth, this.controller, this.viewWidth, this.viewHeight);
      this.overlay.addChild(this.controlPanel);
      // Gives 45 at the 1280 reference height; a height of 1920 gives 67 after truncation.
      this.textSize = this.viewHeight * 45 / 1280;
      this.ready = true;
   }

   /**
    * Leaves any state, including ERROR, and drops the stored error text.
    */
   public final void setState(ConnectionState state) {
      this.usbState = state;
      this.errorLine1 = null;
      this.errorLine2 = null;
      this.errorLine3 = null;
      this.overlay.setVisible(true);
   }

   public final void setStateWithMessage(ConnectionState state, String message) {
      // Once in ERROR, the state and message are frozen, and only setState leaves ERROR. The
      // overlay is made visible either way.
      if (this.usbState != ConnectionState.ERROR) {
         this.usbState = state;
         this.errorLine1 = message;
         // Split long messages into lines of 30 characters
         if (message != null && message.length() > 30) {
            // A 75-character message becomes characters 0-29, 30-59 and 60-74. The third line has
            // no cap, so anything past 90 characters stays on it.
            this.errorLine1 = message.substring(0, 30);
            if (message.length() > 60) {
               this.errorLine2 = message.substring(30, 60);
               this.errorLine3 = message.substring(60);
            } else {
               this.errorLine2 = message.substring(30);
               this.errorLine3 = null;
            }
         } else {
            this.errorLine2 = null;
            this.errorLine3 = null;
         }
      }

      this.overlay.setVisible(true);
   }

   @Override
   public final boolean isReady() {
      return this.ready;
   }

   /**
    * Stops the render loop. scheduleFrame no longer reschedules, so the chain ends after any
    * message already queued.
    */
   public final void shutdown() {
      this.renderScheduled = false;
      this.interactive = false;
      // String literals are interned, so this locks the same object as any other block
      // synchronized on "usbEffects" in the process.
      synchronized("usbEffects") {
         this.ready = false;
      }
   }

   /**
    * Queues the next render message after renderDelayMs while the loop is on. The handler's
    * scheduleFrame drops any pending message, so at most one is ever queued.
    */
   public final void scheduleFrame() {
      if (this.renderScheduled) {
         this.renderHandler.scheduleFrame(this.renderDelayMs);
      }

   }

   /**
    * True only after attachDevice has created both panels.
    */
   public final boolean isInitialized() {
      boolean initialized;
      if (this.overlay != null && this.effectsPanel != null && this.controlPanel != null) {
         initialized = true;
      } else {
         initialized = false;
      }

      return initialized;
   }

   public final void updateScale() {
      this.renderer.updateScale();
   }

   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled = true;
      // The menu key opens the preferences screen.
      if (keyCode == KeyEvent.KEYCODE_MENU) {
         Context context = this.getContext();
         context.startActivity(new Intent(context, MainPrefActivity.class));
      } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
         // The volume keys step STREAM_MUSIC by one with FLAG_SHOW_UI. setAudioManager
         // must be called first, or these throw NullPointerException.
         this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
               AudioManager.FLAG_SHOW_UI);
      } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
         this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
               AudioManager.FLAG_SHOW_UI);
      } else if (keyCode != KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && keyCode != KeyEvent.KEYCODE_MEDIA_NEXT
            && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS
            && keyCode != KeyEvent.KEYCODE_MEDIA_REWIND && keyCode != KeyEvent.KEYCODE_MEDIA_STOP
            && keyCode != KeyEvent.KEYCODE_HEADSETHOOK) {
         // With the control panel open, back only closes the panel and records the time.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.controlPanel != null && this.controlPanel.isActive()) {
               this.controlPanel.reset();
               this.lastBackMillis = System.currentTimeMillis();
               this.overlay.setVisible(true);
               return handled;
            }

            // Ignore back presses shortly after the panel was closed or last drawn
            if (System.currentTimeMillis() - this.lastBackMillis < this.renderDelayMs + 50L || System.currentTimeMillis() - this.lastTouchMillis < 3L * this.renderDelayMs + 50L) {
               // With renderDelayMs at 100, back is swallowed within 150 ms of closing the panel,
               // or within 350 ms of the last frame drawn with the panel open.
               return handled;
            }
         }

         // Unhandled keys, including back outside those windows, get the default handling and its
         // return value.
         handled = super.onKeyDown(keyCode, event);
      }

      return handled;
   }

   @Override
   public final void onPause() {
      super.onPause();
      SpriteRenderer.noOp();
   }

   @Override
   public final void onResume() {
      super.onResume();
      // Runs after super.onResume has restarted the GL thread.
      this.renderer.markFrameTime();
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      // Touches before attachDevice are ignored. The method always returns true, so every gesture
      // keeps reaching this view.
      if (this.controlPanel != null && this.effectsPanel != null) {
         // Masks off the pointer index so multi-touch actions compare as plain action codes.
         int action = event.getAction() & MotionEvent.ACTION_MASK;
         // Converts screen pixels to layout coordinates using the renderer's current scale.
         float touchX = event.getX() / this.renderer.scaleX;
         float touchY = event.getY() / this.renderer.scaleY;
         // An open control panel takes every touch; the effects panel gets the next chance.
         if (this.controlPanel.isActive()) {
            this.controlPanel.onTouchEvent(touchX, touchY, action);

            try {
               // Blocks the UI thread for 50 ms after each handled event, which throttles how fast
               // touches are processed.
               Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
         } else if (this.effectsPanel.handleTouch(touchX, touchY, action)) {
            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
         } else {
            // Only ACTION_DOWN acts on the bottom strips and on control panel presses.
            if (action == MotionEvent.ACTION_DOWN) {
               // Tap in the bottom center opens the preferences
               if (touchY > this.viewHeight * 15 / 16 && touchX > (float)(this.viewWidth / 4) && touchX < (float)(this.viewWidth * 3 / 4)) {
                  // At 720x1280 this area is y above 1200 with x between 180 and 540.
                  Context context = this.getContext();
                  this.overlay.setVisible(true);
                  context.startActivity(new Intent(context, MainPrefActivity.class));
                  return true;
               }

               // Bottom fifth, which is y above 1024 at a height of 1280. A right-quarter tap
               // selects the next channel, a left-quarter tap the previous one, and the middle only
               // refreshes monoMode. Taps within 250 ms of the last accepted one are dropped.
               if (touchY > this.viewHeight * 4 / 5) {
                  long now = System.currentTimeMillis();
                  if (now < this.lastTapMillis + 250L) {
                     return true;
                  }

                  this.lastTapMillis = now;
                  boolean forward;
                  boolean switchDevice;
                  if (touchX > (float)(this.viewWidth * 3 / 4)) {
                     this.overlay.setVisible(true);
                     forward = true;
                     switchDevice = true;
                  } else if (touchX <= (float)(this.viewWidth / 4)) {
                     this.overlay.setVisible(true);
                     forward = false;
                     switchDevice = true;
                  } else {
                     forward = false;
                     switchDevice = false;
                  }

                  if (switchDevice && forward) {
                     this.controller.nextChannel();
                  } else if (switchDevice) {
                     this.controller.previousChannel();
                  }

                  // Switching changes the selected channel, so mono mode is recomputed.
                  if (this.controller.getSelectedChannel() == 0) {
                     monoMode = true;
                  } else {
                     monoMode = false;
                  }
               }

               // Reached for every ACTION_DOWN not returned above, including bottom-strip taps.
               if (this.controlPanel.hitTest(touchX, touchY)) {
                  this.controlPanel.onPress(touchX, touchY);
               }
            }

            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
         }
      }

      return true;
   }
}
