/*
 * Each message queues the next frame, then rebuilds the sprite batch between resetBatch and
 * uploadBatch, but only when the overlay is visible and the renderer's layout is ready. The batch
 * holds either the control panel alone, or the overlay plus connection status text, one transient
 * message and the channel line. Every tick ends with a render request.
 */
package com.zentatro.render;

import android.os.Handler;
import android.os.Message;

import com.zentatro.ConnectionState;

// Drives the render loop: each message reschedules the next frame and redraws when needed
final class RenderHandler extends Handler {
   final EffectsView owner;

   RenderHandler(EffectsView view) {
      this.owner = view;
   }

   /**
    * Message code 0 is the only one used. Removing pending messages first keeps repeated calls
    * from piling up extra ticks.
    */
   public final void scheduleFrame(long delayMs) {
      this.removeMessages(0);
      this.sendMessageDelayed(this.obtainMessage(0), delayMs);
   }

   @Override
   public final void handleMessage(Message message) {
      // Rescheduling comes first, so the loop keeps ticking even when drawing is skipped. It stops
      // only once EffectsView.shutdown clears its flag.
      this.owner.scheduleFrame();
      // One-shot request set by EffectsView.showClipWarning().
      if (EffectsView.clipAlertPending) {
         this.owner.overlay.setVisible(true);
         EffectsView.clipAlertPending = false;
      }

      if (this.owner.overlay != null && this.owner.overlay.isVisible() && this.owner.renderer.layoutReady) {
         if (this.owner.controlPanel.isActive()) {
            // Refreshing lastTouchMillis on every tick while the panel is open makes the back-key
            // guard in EffectsView ignore back presses for 3 × renderDelayMs + 50 ms after the
            // panel closes.
            this.owner.lastTouchMillis = System.currentTimeMillis();
         }

         this.owner.renderer.resetBatch();
         SpriteRenderer renderer = this.owner.renderer;
         EffectsView view = this.owner;
         if (view.controlPanel != null && view.controlPanel.isActive()) {
            view.controlPanel.draw(renderer);
         } else {
            view.overlay.draw(renderer);
            if (view.usbState != ConnectionState.PLAYING) {
               // At a height of 1280, lineHeight is 50 and textY is 426 + 50 = 476, so the error
               // lines land at 526, 576 and 626.
               int lineHeight = view.viewHeight * 50 / 1280;
               int textY = view.viewHeight / 3 + lineHeight;
               switch (view.usbState) {
               case DISCONNECTED:
                  renderer.drawText("No USB Detected", 20.0F, (float)textY, view.textSize);
                  break;
               case CONNECTED:
                  renderer.drawText("USB Connected", 20.0F, (float)textY, view.textSize);
                  break;
               case READY:
                  renderer.drawText("USB Ready", 20.0F, (float)textY, view.textSize);
                  break;
               case ERROR:
                  renderer.drawText("USB ERROR:", 20.0F, (float)textY, view.textSize);
                  if (view.errorLine1 != null) {
                     renderer.drawText(view.errorLine1, 20.0F, (float)(textY + lineHeight), view.textSize);
                     if (view.errorLine2 != null) {
                        renderer.drawText(view.errorLine2, 20.0F, (float)(lineHeight * 2 + textY), view.textSize);
                        if (view.errorLine3 != null) {
                           renderer.drawText(view.errorLine3, 20.0F, (float)(lineHeight * 3 + textY), view.textSize);
                        }
                     }
                  }
                  break;
               default:
                  break;
               }
            } else if (view.playingMessage != null) {
               renderer.drawText(view.playingMessage, 20.0F, (float)(view.viewHeight / 3), view.textSize);
            } else if (EffectsView.clipWarningActive) {
               // The clipping warning stays for a few frames
               if (EffectsView.clipWarningFrames < 5) {
                  renderer.drawText("Clipping: turn USB or Guitar down", 20.0F, (float)(view.viewHeight / 3), view.textSize);
                  ++EffectsView.clipWarningFrames;
               } else {
                  EffectsView.clipWarningActive = false;
               }
            } else if (EffectsView.statusMessage != null) {
               renderer.drawText(EffectsView.statusMessage, 20.0F, (float)(view.viewHeight / 3), view.textSize);
            }

            // The selected channel, shown ahead of the channel name.
            int channel = view.controller.getSelectedChannel();
            if (view.cachedStatus == null || view.cachedChannel != channel || !view.cachedStatus.equals(view.controller.getChannelName())) {
               // A single-digit channel such as 5 gives "5 " and gets a second space, so names
               // line up after two-digit channels such as "12 ".
               view.cachedStatus = channel + " ";
               if (view.cachedStatus.length() == 2) {
                  view.cachedStatus = view.cachedStatus + " ";
               }

               view.cachedStatus = view.cachedStatus + view.controller.getChannelName();
               view.cachedChannel = channel;
            }

            renderer.drawText(view.cachedStatus, (float)(view.viewWidth * 5 / 16), (float)(view.viewHeight * 14 / 16), view.textSize);
         }

         this.owner.renderer.uploadBatch();
      }

      // Called on every tick, even when no new batch was built this time.
      this.owner.requestRender();
   }
}
