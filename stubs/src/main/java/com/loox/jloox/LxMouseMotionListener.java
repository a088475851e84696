/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * told when a component is dragged with the mouse.
 */
package com.loox.jloox;

import java.util.EventListener;

public interface LxMouseMotionListener extends EventListener {

    void mouseDragged(LxMouseEvent e);
}
