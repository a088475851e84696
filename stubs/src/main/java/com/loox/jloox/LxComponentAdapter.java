/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * an empty LxComponentListener to extend.
 */
package com.loox.jloox;

public abstract class LxComponentAdapter implements LxComponentListener {

    public void componentMoved(LxComponentEvent e) {
    }

    public void componentResized(LxComponentEvent e) {
    }

    public void componentMorphed(LxComponentEvent e) {
    }

    public void componentShown(LxComponentEvent e) {
    }

    public void componentHidden(LxComponentEvent e) {
    }
}
