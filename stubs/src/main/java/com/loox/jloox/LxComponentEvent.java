/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a change of the position, size or visibility of a diagram component.
 */
package com.loox.jloox;

import java.util.EventObject;

public class LxComponentEvent extends EventObject {

    public LxComponentEvent(LxComponent source) {
        super(source);
    }

    public LxComponent getComponent() {
        return (LxComponent) getSource();
    }
}
