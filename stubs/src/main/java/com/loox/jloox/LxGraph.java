/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a diagram graph.
 */
package com.loox.jloox;

public class LxGraph extends LxAbstractGraph {
}
