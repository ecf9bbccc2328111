/*
 * Draws its own sprite and then each child in the order added, but only while its own flag or any
 * child's flag is set. Afterwards it clears all those flags, so nothing draws again until
 * something calls setVisible(true).
 */
package com.zentatro.render;

import java.util.ArrayList;

/**
 * Composite widget that draws its child widgets after itself.
 */
public class WidgetGroup extends Widget {
    private ArrayList children = new ArrayList();

    /**
     * image must not be null, since its active rect supplies the width and height.
     */
    public WidgetGroup(int top, HitRegion image) {
        super(top, image,
                (float) image.getActiveRect().width(),
                (float) image.getActiveRect().height());
    }

    public final void addChild(Widget child) {
        this.children.add(child);
    }

    @Override
    public void draw(SpriteRenderer sr) {
        if (this.isVisible()) {
            super.draw(sr);

            for (int i = 0; i < this.children.size(); ++i) {
                Widget child = (Widget) this.children.get(i);
                child.draw(sr);
                child.setVisible(false);
            }

            this.setVisible(false);
        }
    }

    @Override
    public final boolean isVisible() {
        boolean visible = super.isVisible();

        for (int i = 0; i < this.children.size(); ++i) {
            if (((Widget) this.children.get(i)).visible) {
                visible = true;
            }
        }

        return visible;
    }

    public final void clearChildren() {
        this.children.clear();
    }
}
