/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * an empty LxMouseListener to extend.
 */
package com.loox.jloox;

public abstract class LxMouseAdapter implements LxMouseListener {

    public void mousePressed(LxMouseEvent e) {
    }

    public void mouseReleased(LxMouseEvent e) {
    }

    public void mouseClicked(LxMouseEvent e) {
    }

    public void mousePopup(LxMouseEvent e) {
    }
}
