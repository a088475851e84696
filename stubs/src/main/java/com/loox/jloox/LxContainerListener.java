/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * told of changes to the content of a container.
 */
package com.loox.jloox;

import java.util.EventListener;

public interface LxContainerListener extends EventListener {

    void componentAdded(LxContainerEvent e);

    void componentRemoved(LxContainerEvent e);

    void componentRestacked(LxContainerEvent e);
}
