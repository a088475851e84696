/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * an empty LxContainerListener to extend.
 */
package com.loox.jloox;

public abstract class LxContainerAdapter implements LxContainerListener {

    public void componentAdded(LxContainerEvent e) {
    }

    public void componentRemoved(LxContainerEvent e) {
    }

    public void componentRestacked(LxContainerEvent e) {
    }
}
