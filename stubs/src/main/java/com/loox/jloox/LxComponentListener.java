/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * told of component moves, resizes, shape changes and visibility changes.
 */
package com.loox.jloox;

import java.util.EventListener;

public interface LxComponentListener extends EventListener {

    void componentMoved(LxComponentEvent e);

    void componentResized(LxComponentEvent e);

    void componentMorphed(LxComponentEvent e);

    void componentShown(LxComponentEvent e);

    void componentHidden(LxComponentEvent e);
}
