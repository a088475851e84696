/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a component was added to, removed from or restacked in a container.
 */
package com.loox.jloox;

import java.util.EventObject;

public class LxContainerEvent extends EventObject {

    private final LxComponent component;

    public LxContainerEvent(LxContainer container, LxComponent component) {
        super(container);
        this.component = component;
    }

    public LxContainer getContainer() {
        return (LxContainer) getSource();
    }

    public LxComponent getComponent() {
        return component;
    }
}
