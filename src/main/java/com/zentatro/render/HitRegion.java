/*
 * Holds one layout rectangle in three forms: normRect as fractions of the atlas, rect in whole
 * atlas units, and bounds as a zero-origin size that scaleBounds replaces. getActiveRect returns
 * an override rectangle when one is set, and bounds otherwise.
 */
package com.zentatro.render;

import android.graphics.Rect;
import android.graphics.RectF;

public final class HitRegion {
   public final int id;
   public RectF normRect;
   public Rect rect;
   private Rect bounds;
   public boolean repeatable = false;
   private Rect overrideRect = null;
   public Rect expandedRect = null;

   public HitRegion(int id, float left, float top, float right, float bottom) {
      this.id = id;
      // Coordinates are relative to a 1800x1280 atlas
      this.normRect = new RectF(left / 1800.0F, top / 1280.0F, right / 1800.0F, bottom / 1280.0F);
      this.rect = new Rect((int)left, (int)top, (int)right, (int)bottom);
      // Bounds start unscaled. The region (800, 0, 995, 348) gives 195 by 348 until scaleBounds
      // runs.
      this.bounds = new Rect(0, 0, (int)(right - left), (int)(bottom - top));
   }

   public final Rect getActiveRect() {
      Rect active = this.overrideRect;
      if (active == null) {
         active = this.bounds;
      }

      return active;
   }

   public final void scaleBounds(float scaleX, float scaleY) {
      this.bounds = new Rect(0, 0, (int)((float)this.rect.width() * scaleX), (int)((float)this.rect.height() * scaleY));
   }

   public final void setOverrideRect(Rect override) {
      this.overrideRect = override;
   }

   public final Rect getBounds() {
      return this.bounds;
   }
}
