/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a plain rectangle.
 */
package com.loox.jloox;

import java.awt.Rectangle;

public class LxRectangle extends LxAbstractRectangle {

    public LxRectangle() {
        this(new Rectangle(0, 0, 40, 20));
    }

    public LxRectangle(Rectangle bounds) {
        setLocation(bounds.x, bounds.y);
        setSize(bounds.width, bounds.height);
    }
}
