/*
 * A box at a position with an optional sprite, a visible flag that callers set and clear, and a
 * rectangular hit test whose edges count as inside.
 */
package com.zentatro.render;

/**
 * Base widget: an optional sprite at a position with a rectangular hit box.
 */
public class Widget {
    protected int left = 0;
    protected int top = 0;
    protected boolean visible = true;
    protected float width;
    protected float height;
    protected HitRegion image;

    public Widget(int top, HitRegion image, float width, float height) {
        // left is always 0 here, so only subclasses can move it.
        this.left = 0;
        this.top = top;
        this.width = width;
        this.height = height;
        this.image = image;
    }

    public void draw(SpriteRenderer sr) {
        if (this.image != null) {
            sr.drawSprite(this.image, this.left, this.top, -0.075f, false, false);
        }
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * At top 0 with size 100 by 50, the point (100, 50) still hits.
     */
    public final boolean hitTest(float x, float y) {
        return x >= (float) this.left && x <= (float) this.left + this.width
                && y >= (float) this.top && y <= (float) this.top + this.height;
    }
}
