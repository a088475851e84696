/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a component that holds other components.
 */
package com.loox.jloox;

public interface LxContainer {

    LxComponent[] getComponents();
}
