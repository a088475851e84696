/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * told of mouse presses, releases, clicks and popup triggers on a component.
 */
package com.loox.jloox;

import java.util.EventListener;

public interface LxMouseListener extends EventListener {

    void mousePressed(LxMouseEvent e);

    void mouseReleased(LxMouseEvent e);

    void mouseClicked(LxMouseEvent e);

    void mousePopup(LxMouseEvent e);
}
