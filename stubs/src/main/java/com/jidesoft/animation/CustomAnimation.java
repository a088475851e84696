/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): the description of how a popup slides or fades in and out. It keeps the type, effect,
 * smoothness, speed and the screen area the animation may use; an Alert shows and hides according to it.
 */
package com.jidesoft.animation;

import java.awt.Rectangle;

public class CustomAnimation {

    public static final int TYPE_ENTRANCE = 0;
    public static final int TYPE_EXIT = 1;

    private final int type;
    private final int effect;
    private final int smoothness;
    private final int speed;
    private Rectangle visibleBounds;

    public CustomAnimation(int type, int effect, int smoothness, int speed) {
        this.type = type;
        this.effect = effect;
        this.smoothness = smoothness;
        this.speed = speed;
    }

    public int getType() {
        return type;
    }

    public int getEffect() {
        return effect;
    }

    public int getSmoothness() {
        return smoothness;
    }

    public int getSpeed() {
        return speed;
    }

    public Rectangle getVisibleBounds() {
        return visibleBounds;
    }

    public void setVisibleBounds(Rectangle visibleBounds) {
        this.visibleBounds = visibleBounds;
    }
}
