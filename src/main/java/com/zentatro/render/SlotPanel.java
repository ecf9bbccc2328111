/*
 * Lays out and draws up to four effect slots and a one-slot expanded editor, and turns taps and
 * drags into slot toggles and parameter changes on an EffectController. The constructor sizes the
 * sprite regions of every EffectType twice, as a compact override rect and as an expandedRect, and
 * works out per-slot positions from the panel width and the image size. draw either paints every
 * slot in compact form or, while expanded, paints the selected slot large. Both paths call
 * drawValues, which draws each parameter as a rotated knob and records the knob centres in
 * knobCenterX/Y. onPress handles compact-view taps, toggling a slot or opening the editor, and
 * onTouchEvent then reads the recorded centres to turn drags into values, so a draw of the
 * expanded view must come before knob drags; lastTouchTime drives a 5.5 s auto-close shared by
 * draw and isActive.
 */
package com.zentatro.render;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import com.zentatro.control.EffectController;
import com.zentatro.control.EffectParam;
import com.zentatro.control.EffectType;
import com.zentatro.control.ParamKey;
import com.zentatro.effects.EffectSlot;

public final class SlotPanel
        extends WidgetGroup {
    /**
     * The image width and height passed to the constructor; later layout code divides these.
     */
    private final int imageWidth;
    private final int imageHeight;
    /**
     * Top-left corner of each compact slot, one entry per slot index; the gap between slotX
     * entries also sets knob spacing in drawValues and the column test in onPress.
     */
    private final int[] slotX = new int[4];
    private final int[] slotY = new int[4];
    /**
     * Where the compact view draws an enabled slot's mix sprite; sliderX steps by a quarter of the
     * panel width, while sliderY is the same for all slots.
     */
    private final int[] sliderX = new int[4];
    private final int[] sliderY = new int[4];
    /**
     * Per-slot points just left of and below the slider position, filled in the constructor.
     */
    private final int[] markerX = new int[4];
    private final int[] markerY = new int[4];
    /**
     * Expanded-view spot for the mix sprite, also handed to ButtonLayout.miniA as its
     * expandedRect.
     */
    private final Rect recordButtonBounds;
    private final Rect panelBounds;
    /**
     * volumeBounds and gainBounds become the expandedRect of ButtonLayout.arrowLeft and
     * arrowRight, stacked in one column at 11/16 of the image width.
     */
    private final Rect volumeBounds;
    private final Rect gainBounds;
    /**
     * Full-image rectangle; the expanded view draws the drive sprite at its corner as the
     * backdrop.
     */
    private final Rect frameRect;
    /**
     * Offsets from a pad's corner to its knob centre, keyed by the tone region's id and scaled
     * from the type's width and height for the compact knob size.
     */
    private final SparseIntArray smallKnobOffsetX = new SparseIntArray();
    private final SparseIntArray smallKnobOffsetY = new SparseIntArray();
    /**
     * The same offsets scaled for the expanded knob size.
     */
    private final SparseIntArray largeKnobOffsetX = new SparseIntArray();
    private final SparseIntArray largeKnobOffsetY = new SparseIntArray();
    /**
     * Holds a boxed Double per tone id, the length of the large offset vector; draw unboxes it as
     * the knobMargin that places the end-of-sweep icons.
     */
    private final SparseArray knobRadii = new SparseArray();
    /**
     * First bypass region met in the constructor loop; its aspect ratio sets every compact bypass
     * height, so at least one EffectType must have a bypass region.
     */
    private HitRegion headerImage;
    /**
     * Set once from ButtonLayout.indicatorDotAlt; its null check limits the indicator sizing to
     * the first type that has a mix region.
     */
    private HitRegion selectorImage = null;
    /**
     * Per-slot rect for the bypass sprite in the compact view, reapplied as that sprite's override
     * rect before each draw.
     */
    private final Rect[] slotBounds = new Rect[4];
    /**
     * Override rect of the first extra region found; every extra sprite is drawn at this size in
     * the compact view.
     */
    private Rect iconBounds = null;
    private Rect spareBounds = null;
    /**
     * Expanded-view rects for extra sprites, keyed by region id and built on first draw.
     */
    private final SparseArray rectCache = new SparseArray();
    /**
     * Time of the latest touch; draw and isActive both collapse the expanded view 5.5 s after it
     * unless keepOpen is set.
     */
    private long lastTouchTime = 0L;
    /**
     * Time the expanded view was opened from onPress; onTouchEvent ignores events within 100 ms of
     * it.
     */
    private long lastDownTime = 0L;
    private boolean expanded = false;
    /**
     * Copied from controller.isStayZoomed when the editor opens; while true, the timeout never
     * collapses the view.
     */
    private boolean keepOpen = false;
    /**
     * Slot shown in the expanded view and edited by onTouchEvent.
     */
    private int selectedIndex = 0;
    /**
     * Index, in drawValues' drawing order, of the knob being dragged, or -1 for none; while set,
     * moves keep turning that knob even when the finger nears another.
     */
    private int pressedKnob = -1;
    private final EffectController controller;
    /**
     * Expanded-view position for the bypass sprite.
     */
    private final Rect footerBounds;
    /**
     * Knob centres written by drawValues at its index j and read by onTouchEvent, with room for
     * ten knobs. Each drawValues call starts again at index 0, so the arrays hold the knobs of
     * whichever slot was drawn last.
     */
    private int[] knobCenterX = new int[10];
    private int[] knobCenterY = new int[10];
    private Paint strokePaint = new Paint();
    /**
     * Its text size is set per label in drawValues.
     */
    private Paint textPaint = new Paint();
    private long spareTime = 0L;
    private float spareX = 0.0F;
    private float spareY = 0.0F;
    Handler handler = null;
    Runnable hideRunnable = null;
    Runnable updateRunnable = null;

    /**
     * Sets a compact override rect, and for most regions an expandedRect, on the regions each
     * EffectType and ButtonLayout return. top becomes every slot's y and, plus width/80, the
     * slider y; width drives the compact sizes and imgWidth/imgHeight the expanded ones.
     */
    public SlotPanel(int top, int height, int width, EffectController ctrl, int imgWidth, int imgHeight) {
        super(top, ButtonLayout.touchDot);
        this.height = height;
        this.width = width;
        imageWidth = imgWidth;
        imageHeight = imgHeight;
        controller = ctrl;
        this.frameRect = new Rect(0, 0, 0 + imgWidth, 0 + imgHeight);
        // Ends up as the scaled drive height of the last type that has a drive region; slotBounds
        // uses it as the vertical offset of the bypass strips.
        int diff = 0;
        EffectType[] effectTypes = EffectType.values();
        int typeCount = effectTypes.length;
        int fontSize;
        int margin;
        for (int i = 0; i < typeCount; i++) {
            EffectType type = effectTypes[i];
            // Stays 0 for a type with no drive region, which also makes that type's small knob
            // size 0 below.
            int param0Width = 0;
            HitRegion driveParam = type.getDriveParam();
            HitRegion subDrive;
            if (driveParam != null) {
                // Drive sprite width is 19/80 of the panel width with its aspect kept: width 800
                // gives 190, and a 100x150 source gives a scale near 1.898 and a height of 284.
                // The 1.001 factor nudges the scale down slightly before truncation.
                param0Width = width * 19 / 80;
                float scale = param0Width / (1.001F * driveParam.rect.width());
                int paramHeight = (int) (scale * driveParam.rect.height());
                diff = paramHeight;
                Rect originRect = new Rect(0, 0, param0Width, paramHeight);
                driveParam.setOverrideRect(originRect);
                // Expanded, the drive sprite covers the whole image.
                driveParam.expandedRect = new Rect(0, 0, imgWidth, imgHeight);
            }
            HitRegion subBypass = type.getBypassParam();
            if (subBypass != null) {
                // Bypass strip spans the full image width with the source aspect kept: a 200x40
                // source on a 1080-wide image gives a height of 216.
                int paramHeight = (int) (1.0 * imgWidth / subBypass.getBounds().width() * subBypass.getBounds().height());
                if (headerImage == null) {
                    headerImage = subBypass;
                }
                Rect offsetRect = new Rect(0, 0, imgWidth, paramHeight);
                subBypass.setOverrideRect(offsetRect);
            }
            HitRegion subMix = type.getMixParam();
            if (subMix != null) {
                // Mix sprite is a square 2% of the panel width, 16 at width 800, and expands to
                // its own bounds size.
                fontSize = width * 2 / 100;
                Rect originalRect = new Rect(0, 0, fontSize, fontSize);
                subMix.setOverrideRect(originalRect);
                subMix.expandedRect = new Rect(0, 0, subMix.getBounds().width(), subMix.getBounds().height());
                // ButtonLayout.indicatorDot and indicatorDotAlt get the same square sizing, once
                // across the whole loop.
                subDrive = ButtonLayout.indicatorDot;
                if ((subDrive != null) &&
                        (this.selectorImage == null)) {
                    Rect originRect = new Rect(0, 0, fontSize, fontSize);
                    subDrive.setOverrideRect(originRect);
                    subDrive.expandedRect = new Rect(0, 0, subDrive.getBounds().width(), subDrive.getBounds().height());
                    selectorImage = ButtonLayout.indicatorDotAlt;
                    selectorImage.setOverrideRect(new Rect(0, 0, fontSize, fontSize));
                    selectorImage.expandedRect = new Rect(0, 0, selectorImage.getBounds().width(), selectorImage.getBounds().height());
                }
            }
            // Level pads are width*4/72 square when compact (44 at width 800) and width*16/68 when
            // expanded (188); fontSize is reused here as a plain size.
            margin = width * 4 / 72;
            fontSize = width * 16 / 68;
            // Compact knobs are 7/72 of the drive width, expanded knobs 7/68 of the image width.
            int smallKnobSize = param0Width * 7 / 72;
            int largeKnobSize = imgWidth * 7 / 68;
            driveParam = type.getLevelParam();
            if (driveParam != null) {
                driveParam.setOverrideRect(new Rect(0, 0, margin, margin));
                driveParam.expandedRect = new Rect(0, 0, fontSize, fontSize);
            }
            subDrive = type.getToneParam();
            if (subDrive != null) {
                Rect originRect = new Rect(0, 0, smallKnobSize, smallKnobSize);
                subDrive.setOverrideRect(originRect);
                // The knob offset uses the knob sprite's own scale, so it stays in proportion at
                // each size.
                float scale = smallKnobSize / (1.001F * subDrive.rect.width());
                int offX = (int) (scale * type.getWidth());
                int offY = (int) (scale * type.getHeight());
                smallKnobOffsetX.put(subDrive.id, offX);
                smallKnobOffsetY.put(subDrive.id, offY);
                subDrive.expandedRect = new Rect(0, 0, largeKnobSize, largeKnobSize);

                scale = largeKnobSize / (1.001F * subDrive.rect.width());
                offX = (int) (scale * type.getWidth());
                offY = (int) (scale * type.getHeight());
                largeKnobOffsetX.put(subDrive.id, offX);
                largeKnobOffsetY.put(subDrive.id, offY);
                // Length of the expanded offset vector, autoboxed into knobRadii.
                double distance = Math.sqrt(offX * offX + offY * offY);
                knobRadii.put(subDrive.id, distance);
            }
            driveParam = type.getExtraParam();
            if (driveParam != null) {
                // Extra icon width is 80% of the drive width with its aspect kept: drive width 190
                // gives 152, and a 50x20 source then gives a height of 60.
                int newWidth = param0Width * 8 / 10;
                int newHeight = driveParam.rect.height() * newWidth / driveParam.rect.width();
                Rect newRect = new Rect(0, 0, newWidth, newHeight);
                driveParam.setOverrideRect(newRect);
                if (iconBounds == null) {
                    iconBounds = newRect;
                }
            }
        }
        // offX and offY are running x positions for the slot and slider columns, each advanced by
        // a quarter of the panel width per slot; offY is not a y value.
        int offX = 0 + width / 100;
        int offY = width * 2 / 17;

        // fixedX is a y value: every slider sits at top plus width/80.
        int fixedX = top + width / 80;
        int dSlot = width / 4;
        int leftOffset = dSlot / 8;
        int rightOffset = dSlot / 7;

        // Compact bypass height is 70% of a slot's width times headerImage's height/width ratio;
        // verticalAdjust lifts each strip 3.5 of those heights above the offset diff.
        fontSize = (int) (headerImage.rect.height() * (0.7F * dSlot / headerImage.rect.width()));
        int verticalAdjust = fontSize * 7 / 2;
        // With width 800, dSlot is 200, so slots start at x 8, 208, 408, 608 and sliders at 94,
        // 294, 494, 694; each bypass strip is inset dSlot/8 on the left and dSlot/7 on the right.
        for (int i = 0; i < slotX.length; i++) {
            slotX[i] = offX;
            slotY[i] = top;
            sliderX[i] = offY;
            sliderY[i] = fixedX;
            markerX[i] = (offY - width / 60);
            markerY[i] = (height / 20 + fixedX);

            offX += dSlot;
            offY += dSlot;
            slotBounds[i] = new Rect(slotX[i] + leftOffset, slotY[i] + diff - verticalAdjust, slotX[i] + dSlot - rightOffset, slotY[i] + diff - verticalAdjust + fontSize);
        }

        // Expanded-view rects are fractions of the image size, with heights taken from imgWidth.
        // With imgWidth 1000, the record rect spans x 460 to 540 and is 83 high.
        this.recordButtonBounds = new Rect(imgWidth / 2 - imgWidth / 25, imgHeight / 50, imgWidth / 2 + imgWidth / 25, imgHeight / 50 + imgWidth / 12);
        ButtonLayout.miniA.expandedRect = this.recordButtonBounds;
        this.panelBounds = new Rect(imgWidth / 2 - imgWidth / 16, imgHeight / 12, imgWidth / 2 + imgWidth / 16, imgHeight / 12 + imgWidth / 6);
        this.volumeBounds = new Rect(imgWidth * 11 / 16 - imgWidth / 20, imgHeight / 12, imgWidth * 11 / 16 + imgWidth / 20, imgHeight / 12 + imgWidth / 14);
        ButtonLayout.arrowLeft.expandedRect = this.volumeBounds;
        this.gainBounds = new Rect(imgWidth * 11 / 16 - imgWidth / 20, imgHeight / 7, imgWidth * 11 / 16 + imgWidth / 20, imgHeight / 7 + imgWidth / 14);
        ButtonLayout.arrowRight.expandedRect = this.gainBounds;
        // -1 as an ARGB int is opaque white; the dash has equal on and off lengths of imgWidth/20,
        // integer-divided before becoming floats.
        this.strokePaint.setColor(-1);
        this.strokePaint.setStrokeWidth(imgWidth / 100);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setPathEffect(new DashPathEffect(new float[]{imgWidth / 20, imgWidth / 20}, 0.0F));
        this.textPaint.setColor(-1);

        // Footer strip is inset an eighth of the width on each side, starts at three quarters of
        // the height and is 9% of the height tall.
        int footerMarginX = imgWidth / 8;
        int footerMarginY = imgHeight / 4;

        this.footerBounds = new Rect(footerMarginX, imgHeight - footerMarginY, imgWidth - footerMarginX, imgHeight - footerMarginY + imgHeight * 9 / 100);

        // iconA and iconB become squares the width of iconA's current active rect; drawValues
        // draws both in the expanded view.
        HitRegion iconA = ButtonLayout.iconA;
        Rect r = iconA.getActiveRect();
        iconA.setOverrideRect(new Rect(0, 0, r.width(), r.width()));
        ButtonLayout.iconB.setOverrideRect(new Rect(0, 0, r.width(), r.width()));
    }

    /**
     * Draws one slot's parameters as a row of pads (param1), each with a knob (param0) rotated to
     * its value, and records each knob centre for onTouchEvent. shrink selects the expanded sizes,
     * spreads the row over the whole image and adds the end icons, default marker, label and, for
     * the pressed knob, the slider track. xOffset/yOffset lead from a pad's corner to its knob
     * centre; knobMargin is read only when shrink is set.
     */
    private void drawValues(HitRegion param0, HitRegion param1, int left, int top, EffectSlot slot, SpriteRenderer renderer, int xOffset, int yOffset, boolean shrink, double knobMargin) {
        SparseArray params = slot.getEffectParams();
        int paramCount = params.size();

        int width = param0.getActiveRect().width();
        int height = param0.getActiveRect().height();
        int padWidth = param1.getActiveRect().width();
        if (shrink) {
            width = param0.expandedRect.width();
            height = param0.expandedRect.height();
            padWidth = param1.expandedRect.width();
        }
        // With no parameters nothing is drawn and the knob centres keep their old values.
        if (paramCount > 0) {
            int startX = left + padWidth / 8;
            // Spacing fits the knobs into one slot width minus 11/8 of a pad, and max(1, n-1)
            // avoids dividing by zero for a single knob. With slot width 200 and pad 44, 140 is
            // left: 3 knobs sit 59 apart from left+14, and 2 knobs sit 96 apart from left+22.
            int numerator = slotX[1] - slotX[0] - padWidth * 11 / 8;
            int denominator = Math.max(1, paramCount - 1);
            int horizontalGap = numerator / denominator;
            if (paramCount == 2) {
                startX = padWidth / 2 + left;
                horizontalGap -= padWidth;
            } else if (paramCount == 3) {
                startX = padWidth / 3 + left;
                horizontalGap -= padWidth / 4;
            }
            int startY = top + padWidth * 2 / 3;
            // Top-left of the knob sprite, chosen so its centre lands on startX + xOffset, startY
            // + yOffset.
            int knobX = startX + xOffset - width / 2;
            int knobY = startY + yOffset - height / 2;
            if (shrink) {
                // Expanded spacing spreads the row across the full image width; startX keeps its
                // compact indent.
                horizontalGap = (imageWidth - padWidth * 10 / 8) / Math.max(1, paramCount - 1);
                if (paramCount == 2) {
                    horizontalGap = (imageWidth - padWidth * 15 / 8) / Math.max(1, paramCount - 1);
                }
                else if (paramCount == 3) {
                    horizontalGap = (imageWidth - padWidth * 13 / 8) / Math.max(1, paramCount - 1);
                }
                startY = top + padWidth * 2 / 3;
                knobX = startX + xOffset - width / 2;
                // Uses width for both axes; the expanded knob rect set in the constructor is
                // square.
                knobY = startY + yOffset - width / 2;
            }
            if (paramCount == 1) {
                // A lone knob is moved up 35% of a pad width and right a third of one; knobX
                // subtracts height/2, equal to width/2 for the square knob rects.
                startY -= padWidth * 35 / 100;
                knobY = startY + yOffset - height / 2;
                startX += padWidth / 3;
                knobX = startX + xOffset - height / 2;
            }
            // i walks SparseArray positions in ascending key order and j, the knob index, advances
            // with it; onTouchEvent rebuilds the same numbering by walking ParamKey ordinals,
            // which lines up while params are keyed by ordinal.
            int i = 0; for (int j = 0; i < params.size(); j++) {
                EffectParam param = (EffectParam)params.get(params.keyAt(i));
                float minVal = param.getMinValue();
                float maxVal = param.getMaxValue();
                float currentVal = param.getValue();
                float defaultVal = param.getDefaultValue();
                // Knob sweep runs from -135 to +135 degrees over the parameter range.
                float degrees = (currentVal - minVal) * 270.0F / (maxVal - minVal) - 135.0F;
                // Knob centre, stored below as the touch target.
                float centerX = startX + xOffset;
                float centerY = startY + yOffset;
                if (shrink) {
                    // 0.7071 is cos 45 degrees, so the two iconB sprites sit 1.17 times knobMargin
                    // from a centre moved down 30% of the knob height, on the lower-left and
                    // lower-right diagonals, each shifted by a third of the icon width.
                    float cornerOffset = 0.7071F * (float)(1.17D * knobMargin);
                    float adjY = 0.3F * height + centerY;
                    textPaint.setColor(-1);
                    HitRegion iconB = ButtonLayout.iconB;
                    int iconWidth = iconB.getActiveRect().width();
                    int iconOffset = iconWidth / 3;
                    renderer.drawSprite(iconB, centerX - cornerOffset - iconOffset, adjY + cornerOffset - iconOffset, 0.0F, false, false);
                    renderer.drawSprite(iconB, centerX + cornerOffset - iconOffset, adjY + cornerOffset - iconOffset, 0.0F, false, false);

                    adjY = 0.3F * height + centerY;
                    float angle = (defaultVal - minVal) * 270.0F / (maxVal - minVal) - 135.0F;

                    // Marker for the default value, placed on the knob's arc.
                    float radius = startY - 0.25F * param0.rect.height() - adjY;
                    // With a non-negative yOffset the radius comes out negative, since startY
                    // cancels, so at angle 0 the marker sits above the centre and positive angles
                    // move it right, as the knob sweep does.
                    float dx = (float)(radius * Math.sin(Math.PI * angle / -180.0)) + centerX - iconOffset;
                    float dy = adjY + (float)(radius * Math.cos(Math.PI * angle / -180.0)) - iconOffset;
                    renderer.drawSprite(ButtonLayout.iconA, dx, dy, 0.0F, false, false);

                    // Label size is a twentieth of the image width, drawn below the pad.
                    int textSize = imageWidth / 20;
                    textPaint.setTextSize(textSize);
                    renderer.drawText(param.getLabel(), centerX - textSize, param1.expandedRect.height() + startY + textSize, textSize);
                }
                // Pad first, then track and knob on top; the last flag passes shrink through.
                renderer.drawSprite(param1, startX, startY, 0.0F, false, shrink);
                // pressedKnob uses the same j numbering as the touch code.
                if ((pressedKnob == j) && (shrink)) {
                    HitRegion sliderTrack = ButtonLayout.sliderTrack;
                    renderer.drawSprite(sliderTrack, centerX, centerY - sliderTrack.getActiveRect().height() / 2, degrees, true, false);
                }
                renderer.drawSprite(param0, knobX, knobY, degrees, true, shrink);
                knobCenterX[j] = (int)centerX;
                knobCenterY[j] = (int)centerY;
                // Pad and knob positions advance together so each knob stays on its pad.
                startX += horizontalGap;
                knobX += horizontalGap;
                i++;
            }
        }
    }

    /**
     * Handles touches on the selected slot in the expanded view. Above the knob band limit,
     * ACTION_MOVE turns the nearest or latched knob and ACTION_DOWN/UP release it; lower down,
     * ACTION_DOWN in the bottom half of the image flips the slot on or off.
     */
    public final void onTouchEvent(float x, float y, int event) {
        // Every event refreshes the auto-close timer, even one dropped by the 100 ms guard, so
        // events in the first 100 ms after onPress opens the editor move no knob.
        lastTouchTime = System.currentTimeMillis();
        if (lastTouchTime - lastDownTime < 100L) {
            return;
        }
        EffectSlot[] slots = controller.getSlots();
        EffectSlot slot = slots[selectedIndex];
        int slotParams = slot.getEffectParams().size();
        // The knob band is everything above twice a knob centre's y, so a centre at y 300 gives y
        // below 600; with two or more knobs, the second knob's centre also counts.
        if (((slotParams > 1) && (y < 2 * knobCenterY[1])) || (y < 2 * knobCenterY[0])) {
            if (event == MotionEvent.ACTION_MOVE) {
                    EffectParam target = null;
                    // Any real distance beats this starting value.
                    float minDistance = 500000000.0F;
                    int targetIndex = -1;

                    float dx = 0.0F;
                    float dy = 0.0F;
                    int activeParams = 0;

                    ParamKey[] keys = ParamKey.values();
                    SparseArray params = slot.getEffectParams();
                    // Walks params in ParamKey ordinal order, so activeParams equals the j
                    // drawValues gave each knob. With no knob latched, the smallest squared
                    // distance wins; with one latched, only that knob is measured.
                    for (int i = 0; i < keys.length; i++) {
                        int ordinal = keys[i].ordinal();
                        EffectParam currentParam = (EffectParam)params.get(ordinal);
                        if (currentParam != null) {
                            if (pressedKnob < 0) {
                                float knobDx = x - knobCenterX[activeParams];
                                float knobDy = y - knobCenterY[activeParams];
                                float dist = knobDx * knobDx + knobDy * knobDy;
                                if (dist < minDistance) {
                                    minDistance = dist;
                                    dx = knobDx;
                                    dy = knobDy;
                                    target = (EffectParam)params.get(ordinal);
                                    targetIndex = activeParams;
                                }
                            }
                            else if (pressedKnob == activeParams) {
                                dx = x - knobCenterX[activeParams];
                                dy = y - knobCenterY[activeParams];
                                if (dx * dx + dy * dy < minDistance) {
                                    minDistance = dx * dx + dy * dy;
                                    target = (EffectParam)params.get(ordinal);
                                    targetIndex = activeParams;
                                }
                            }
                            activeParams++;
                        }
                    }
                    if ((target != null) && (targetIndex >= 0)) {
                        // Map the finger's angle around the knob onto the parameter range.
                        float degrees = (float)Math.toDegrees(Math.atan2(dx, -dy));
                        if (degrees < -135.0F) {
                            degrees = -135.0F;
                        } else if (degrees > 135.0F) {
                            degrees = 135.0F;
                        }
                        // Inverts the drawing formula: 90 degrees maps to 225/270, about 0.833, so
                        // a range of 0 to 10 gets 8.33; the value is set on the param and sent to
                        // the controller for the slot's effect type.
                        float angle = (degrees + 135.0F) / 270.0F;
                        float minValue = target.getMinValue();
                        float newValue = angle * (target.getMaxValue() - target.getMinValue()) + minValue;
                        target.setValue(newValue);
                        controller.setParameter(slot.getEffectType(), target.getKind(), newValue);
                        setVisible(true);
                    }
                    // Latches the knob for later moves; stays -1 if no param was found.
                    pressedKnob = targetIndex;
                }
            else if ((event == MotionEvent.ACTION_DOWN) || (event == MotionEvent.ACTION_UP)) {
                // A new press or a release in the band drops the latched knob.
                pressedKnob = -1;
            }
        } else {
            // Below the band, only the lower half of the image reacts: ACTION_DOWN flips the
            // slot's enabled state and hands it to controller.queueSlotSave.
            if (y > this.imageHeight / 2) {
                if (event == MotionEvent.ACTION_DOWN) {
                    slot.setEnabled(!slot.isEnabled());
                    controller.queueSlotSave(slot);
                    setVisible(true);
                }
            }
        }
    }

    /**
     * Paints either the selected slot at full-image sizes or every slot in compact form, after
     * applying the timeout.
     */
    @Override
    public final void draw(SpriteRenderer renderer) {
        EffectSlot[] slots = controller.getSlots();
        // The expanded view closes 5.5 s after the last touch unless it is pinned open.
        if (System.currentTimeMillis() > lastTouchTime + 5500L && !keepOpen) {
            expanded = false;
        }
        if (expanded) {
            EffectSlot slot = slots[selectedIndex];
            slot.getEffectParams();
            boolean enabled = slot.isEnabled();
            EffectType effect = slot.getEffectType();
            HitRegion param0 = effect.getDriveParam();
            // The drive sprite is drawn at the frame corner at its expanded, full-image size.
            renderer.drawSprite(param0, frameRect.left, frameRect.top, 0.0F, false, true);
            HitRegion extra = effect.getExtraParam();
            if (extra != null) {
                // Built once per extra region: with imageWidth 1000 it spans x 125 to 875 from a
                // third of the image height, and a 50x20 source gives a height of 300.
                Rect extraRect = (Rect)rectCache.get(extra.id);
                if (extraRect == null) {
                    int left = imageWidth / 8;
                    int right = imageWidth - left;
                    int extraHeight = (right - left) * extra.rect.height() / extra.rect.width();
                    extraRect = new Rect(left, imageHeight / 3, right, extraHeight + imageHeight / 3);
                    rectCache.put(extra.id, extraRect);
                }
                // Set on every draw so the region uses this rect in the expanded view.
                extra.expandedRect = extraRect;
                renderer.drawSprite(extra, extraRect.left, extraRect.top, 0.0F, false, true);
            }
            HitRegion param2 = effect.getBypassParam();
            if (param2 != null) {
                param2.expandedRect = footerBounds;
                renderer.drawSprite(param2, footerBounds.left, footerBounds.top, 0.0F, false, true);
            }
            // The mix sprite appears only while the slot is enabled.
            if (enabled) {
                HitRegion param3 = effect.getMixParam();
                if (param3 != null) {
                    renderer.drawSprite(param3, recordButtonBounds.left, recordButtonBounds.top, 0.0F, false, true);
                }
            }
            HitRegion tone = effect.getToneParam();
            HitRegion level = effect.getLevelParam();
            // Knobs start at the image origin with the large offsets; the entry from knobRadii
            // exists for every type with a tone region.
            if ((tone != null) && (level != null)) {
                int offX = largeKnobOffsetX.get(tone.id);
                int offY = largeKnobOffsetY.get(tone.id);
                double knobMargin = ((Double)knobRadii.get(tone.id)).doubleValue();
                drawValues(tone, level, 0, 0, slot, renderer, offX, offY, true, knobMargin);
            }
        } else {
            // Assumes no more slots than the four position entries; null slots and EffectType.None
            // slots are skipped.
            for (int i = 0; i < slots.length; i++) {
                EffectSlot slot = slots[i];
                if ((slot == null) || (slot.getEffectType() == EffectType.None)) {
                    continue;
                }
                EffectType effect = slot.getEffectType();
                HitRegion param1 = effect.getDriveParam();
                // midSwitchB's size sets the extra icon's inset inside the slot.
                int switchWidth = ButtonLayout.midSwitchB.getActiveRect().width();
                int switchHeight = ButtonLayout.midSwitchB.getActiveRect().height();
                renderer.drawSprite(param1, slotX[i], slotY[i], 0.0F, false, false);
                HitRegion extra = effect.getExtraParam();
                if (extra != null) {
                    // Override rects are reapplied before each draw: extra icons share iconBounds,
                    // and bypass strips take their own slot's rect, so a type used in two slots
                    // draws in both places.
                    extra.setOverrideRect(iconBounds);
                    renderer.drawSprite(extra, slotX[i] + switchWidth / 9, slotY[i] + switchHeight / 4, 0.0F, false, false);
                }
                HitRegion bypass = effect.getBypassParam();
                if (bypass != null) {
                    bypass.setOverrideRect(slotBounds[i]);
                    renderer.drawSprite(bypass, slotBounds[i].left, slotBounds[i].top, 0.0F, false, false);
                }
                if (slot.isEnabled()) {
                    param1 = effect.getMixParam();
                    if (param1 != null) {
                        renderer.drawSprite(param1, sliderX[i], sliderY[i], 0.0F, false, false);
                    }
                }
                param1 = effect.getToneParam();
                HitRegion level = effect.getLevelParam();
                if ((param1 != null) && (level != null)) {
                    int offX = smallKnobOffsetX.get(param1.id);
                    int offY = smallKnobOffsetY.get(param1.id);
                    // Compact knobs use the small offsets; knobMargin is ignored when shrink is
                    // false.
                    drawValues(param1, level, slotX[i], slotY[i], slot, renderer, offX, offY, false, 0.0D);
                }
            }
        }
    }

    /**
     * Compact-view tap: finds the slot column whose x range holds x, then splits the row at half
     * the drive height. With width 800, x 300 falls in slot 1 (208 to 408); with drive height 284
     * and slotY 0, y between 142 and 284 toggles the slot and y between 0 and 142 opens the
     * editor. A tap exactly on a boundary matches nothing.
     */
    public final void onPress(float x, float y) {
        EffectSlot[] slots = controller.getSlots();

        boolean found = false;
        for (int j = 0; j < slots.length; j++) {
            if ((!found) && (slots[j] != null)) {
                HitRegion drive;
                EffectSlot slot = slots[j];
                // j > 2 skips the upper bound for the last slot, so slotX is never read past index
                // 3.
                if ((x > slotX[j]) && ((j > 2) || (x < slotX[(j + 1)]))) {
                    drive = slots[j].getEffectType().getDriveParam();

                    if (drive != null) {
                        Rect bounds1 = drive.getActiveRect();
                        // Lower half of a slot toggles it, upper half opens the expanded view.
                        if ((bounds1 != null) && (y > slotY[0] + (bounds1.height() >> 1)) && (y < slotY[0] + bounds1.height())) {
                            found = true;
                        }
                        else if ((bounds1 != null) && (y > slotY[0]) && (y < slotY[0] + (bounds1.height() >> 1))) {
                            // Opening records both timestamps; lastDownTime makes onTouchEvent
                            // ignore the next 100 ms.
                            expanded = true;
                            selectedIndex = j;
                            lastTouchTime = System.currentTimeMillis();
                            lastDownTime = System.currentTimeMillis();
                            keepOpen = controller.isStayZoomed();
                            setVisible(true);
                        }
                    }

                }
                // found stops later slots from being tested, so at most one slot toggles per
                // press.
                if (found) {
                    slot.setEnabled(!slot.isEnabled());
                    controller.queueSlotSave(slot);
                    setVisible(true);
                }
            }
        }
    }

    /**
     * Collapses the view at once; keepOpen and the timestamps are left as they are.
     */
    public final void reset() {
        expanded = false;
    }

    /**
     * Applies the same 5.5 s timeout as draw before reporting whether the expanded view is open.
     */
    public final boolean isActive() {
        if (System.currentTimeMillis() > lastTouchTime + 5500L && !keepOpen) {
            expanded = false;
        }
        return expanded;
    }
}
