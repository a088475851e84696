/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a mouse event on a diagram view, with the component under the mouse.
 */
package com.loox.jloox;

import java.awt.Component;
import java.awt.event.MouseEvent;

public class LxMouseEvent extends MouseEvent {

    private final LxComponent lxComponent;

    public LxMouseEvent(MouseEvent e, LxComponent lxComponent) {
        super((Component) e.getSource(), e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(),
                e.getClickCount(), e.isPopupTrigger(), e.getButton());
        this.lxComponent = lxComponent;
    }

    public LxComponent getLxComponent() {
        return lxComponent;
    }
}
