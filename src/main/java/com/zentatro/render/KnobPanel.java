/*
 * Lays out six rotary knobs in one row and an on/off toggle beneath it, and draws them from a
 * KnobSettings object. draw turns each value into an angle from -135 to 135 degrees and records
 * each knob centre. handleTouch uses those centres to pick a knob and turns the finger's angle
 * back into a value. activeKnob links the two: once a drag picks a knob, later moves steer only
 * that knob, and draw shows the slider track on it.
 */
package com.zentatro.render;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.zentatro.effects.KnobSettings;
import com.zentatro.control.EffectController;

/**
 * Panel with six rotary knobs and an on/off toggle.
 */
public final class KnobPanel extends Widget {
    /**
     * Physical knob slot count.
     */
    private static final int KNOB_COUNT = 6;

    /**
     * Capacity of the knob centre arrays.
     */
    private static final int CONTROL_SLOT_COUNT = 10;

    private final EffectController controller;
    private final KnobSettings state;
    private final HitRegion ringSprite;
    private final HitRegion onSprite;
    private final HitRegion offSprite;

    private final int toggleX;
    private final int toggleY;

    protected int baseX;
    protected int baseY;

    private final int[] knobX = new int[KNOB_COUNT];
    private final int[] knobY = new int[KNOB_COUNT];

    /**
     * -1 when no knob is held; set by ACTION_MOVE and cleared by a press, a release or a touch
     * outside the knob band.
     */
    private int activeKnob = -1;

    /**
     * Written by draw for the first KNOB_COUNT slots and zero until the first draw, so handleTouch
     * needs a draw beforehand to find the right knob.
     */
    private int[] knobCenterX = new int[CONTROL_SLOT_COUNT];
    private int[] knobCenterY = new int[CONTROL_SLOT_COUNT];

    private Paint paint = new Paint();
    private final Path trackPath = new Path();

    public KnobPanel(EffectController controller, int panelWidth, int panelHeight, KnobSettings state) {
        super(0, ButtonLayout.mainScreen, panelWidth, panelHeight);
        this.height = panelHeight;
        this.width = panelWidth;

        this.state = state;
        this.controller = controller;

        this.ringSprite = ButtonLayout.leftSubPanel;
        // The ring is 2/25 of the panel width, 80 px for a 1000 px panel, and the toggle below is
        // 1/40, 25 px.
        int ringDim = panelWidth * 2 / 25;
        this.ringSprite.setOverrideRect(new Rect(0, 0, ringDim, ringDim));

        this.onSprite = ButtonLayout.smallButtonA;
        int toggleDim = panelWidth / 40;
        this.onSprite.setOverrideRect(new Rect(0, 0, toggleDim, toggleDim));

        this.offSprite = ButtonLayout.smallButtonB;
        this.offSprite.setOverrideRect(new Rect(0, 0, toggleDim, toggleDim));

        // Every knob top shares panelY, 80 px for a 360 px height; for a 1000 px width the x
        // positions below are 95, 260, 416, 510, 610 and 785.
        int panelY = panelHeight * 4 / 18;
        this.knobX[0] = (int) (9.5 * (double) panelWidth / 100.0);
        this.knobY[0] = panelY;

        this.toggleX = panelWidth / 5;
        this.toggleY = this.ringSprite.getActiveRect().height() + panelY;

        this.knobX[1] = panelWidth * 26 / 100;
        this.knobY[1] = panelY;
        this.knobX[2] = panelWidth * 5 / 12;
        this.knobY[2] = panelY;
        this.knobX[3] = panelWidth * 51 / 100;
        this.knobY[3] = panelY;
        this.knobX[4] = panelWidth * 61 / 100;
        this.knobY[4] = panelY;
        this.knobX[5] = panelWidth * 11 / 14;
        this.knobY[5] = panelY;

        // -1 is opaque white as an ARGB int; at 1000 px the stroke is 5 px and both dash and gap
        // are 50 px.
        this.paint.setColor(-1);
        this.paint.setStrokeWidth(panelWidth / 200);
        this.paint.setStyle(Paint.Style.STROKE);
        int dash = panelWidth / 20;
        this.paint.setPathEffect(new DashPathEffect(new float[]{dash, dash}, 0.0F));
    }

    /**
     * Draw the 6 knob ring sprites and the toggle.
     */
    @Override
    public final void draw(SpriteRenderer sr) {
        // Draw 6 rotating knob ring sprites
        for (int i = 0; i < KNOB_COUNT; ++i) {
            HitRegion knob = ButtonLayout.leftSubPanel;
            int knobX = this.knobX[i];
            int knobY = this.knobY[i];

            float knobMin = this.state.knobMins[i];
            float knobMax = this.state.knobMaxs[i];
            // Maps the knob range linearly onto -135..135: with min 0, max 10 and value 5 the
            // angle is 5*270/10-135 = 0.
            float knobAngle = (this.state.getKnobValue(i) - knobMin) * 270.0F
                    / (knobMax - knobMin) - 135.0F;

            int centerX = knob.getActiveRect().width() / 2 + knobX;
            int centerY = knobY + knob.getActiveRect().height() / 2;
            this.knobCenterX[i] = centerX;
            this.knobCenterY[i] = centerY;

            // Slider track indicator when this knob is being dragged
            if (this.activeKnob == i) {
                HitRegion track = ButtonLayout.sliderTrack;
                // Drawn from the knob centre, raised by half its own height and turned by the
                // knob's angle.
                sr.drawSprite(track, centerX,
                        centerY - track.getActiveRect().height() / 2,
                        knobAngle, true, false);
            }

            sr.drawSprite(knob, knobX, knobY, knobAngle, true, false);
        }

        // Draw toggle sprite
        if (this.state.driveOn) {
            sr.drawSprite(ButtonLayout.smallButtonA, this.toggleX, this.toggleY, 0.0F, false, false);
        } else {
            sr.drawSprite(ButtonLayout.smallButtonB, this.toggleX, this.toggleY, 0.0F, false, false);
        }
    }

    /**
     * Hit-test drag/touch. Returns true when the event fell in the knob row.
     */
    public final boolean handleTouch(float x, float y, int action) {
        boolean consumed = false;

        if (this.ringSprite != null) {
            // The toggle responds only when no knob is being dragged. It accepts x within two
            // toggle widths either side of toggleX and y within the ring height below toggleY.
            if (this.activeKnob == -1
                    && y > (float) this.toggleY
                    && y < (float) (this.toggleY + this.ringSprite.getActiveRect().height())
                    && x < (float) (this.toggleX + this.onSprite.getActiveRect().width() * 2)
                    && x > (float) (this.toggleX - this.onSprite.getActiveRect().width() * 2)) {
                // Flips only on a press, so holding or moving inside the zone does not toggle
                // again; this branch leaves consumed false.
                if (action == MotionEvent.ACTION_DOWN) {
                    this.state.driveOn = !this.state.driveOn;
                    this.state.saveValues();
                    this.setVisible(true);
                }
            } else if (y < (float) (this.knobY[0] + this.ringSprite.getActiveRect().height() * 2)
                    && y > (float) (this.knobY[0] - this.ringSprite.getActiveRect().height() * 2)
                    || y < (float) (this.knobY[0] + this.ringSprite.getActiveRect().height() * 2)
                    && this.activeKnob >= 0) {
                // Reached when y is within two ring heights of the row top, or anywhere above that
                // lower limit while a knob is held, so a drag may wander upward; with ring 80 and
                // knobY 80 the band is -80..240.
                if (action == MotionEvent.ACTION_MOVE) {
                    float bestDist = 5.0E8F;
                    float bestDx = 0.0F;
                    float bestDy = 0.0F;
                    int bestIdx = -1;

                    for (int i = 0; i < KNOB_COUNT; ++i) {
                        float dx;
                        float dy;
                        float dist;
                        // With no knob held the nearest centre wins; once one is held only its
                        // centre is measured, so the drag stays on it.
                        if (this.activeKnob < 0) {
                            dx = x - (float) this.knobCenterX[i];
                            dy = y - (float) this.knobCenterY[i];
                            dist = dx * dx + dy * dy;
                            if (dist < bestDist) {
                                bestIdx = i;
                                bestDx = dx;
                                bestDy = dy;
                                bestDist = dist;
                            }
                        } else if (this.activeKnob == i) {
                            dx = x - (float) this.knobCenterX[i];
                            dy = y - (float) this.knobCenterY[i];
                            dist = dx * dx + dy * dy;
                            if (dist < bestDist) {
                                bestIdx = i;
                                bestDx = dx;
                                bestDy = dy;
                                bestDist = dist;
                            }
                        }
                    }

                    if (bestIdx >= 0) {
                        // Gives degrees clockwise from straight up, since screen y grows downward:
                        // above is 0, right 90, left -90, and below ±180, which the clamp turns
                        // into ±135.
                        float rotation = (float) Math.toDegrees(Math.atan2(bestDx, -bestDy));
                        if (rotation < -135.0F) {
                            rotation = -135.0F;
                        } else if (rotation > 135.0F) {
                            rotation = 135.0F;
                        }

                        // Inverts draw's mapping: rotation 90 gives 225/270 ≈ 0.833, so a 0..10
                        // knob becomes about 8.33.
                        float fraction = (rotation + 135.0F) / 270.0F;
                        float val = fraction * (this.state.knobMaxs[bestIdx] - this.state.knobMins[bestIdx])
                                + this.state.knobMins[bestIdx];
                        this.state.setKnobValue(bestIdx, val);
                        this.setVisible(true);
                    }

                    this.activeKnob = bestIdx;
                } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    // Other actions such as cancel keep the held knob.
                    this.activeKnob = -1;
                    this.state.saveValues();
                }

                consumed = true;
            } else {
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    this.state.saveValues();
                }

                // Leaving the band drops the held knob, so the next move inside starts a fresh
                // nearest-knob search.
                this.activeKnob = -1;
            }
        }

        return consumed;
    }
}
