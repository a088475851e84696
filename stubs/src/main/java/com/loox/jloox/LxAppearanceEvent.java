/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a change of the look of a component inside a group.
 */
package com.loox.jloox;

import java.util.EventObject;

public class LxAppearanceEvent extends EventObject {

    private final LxComponent component;

    public LxAppearanceEvent(Object source, LxComponent component) {
        super(source);
        this.component = component;
    }

    public LxComponent getComponent() {
        return component;
    }
}
