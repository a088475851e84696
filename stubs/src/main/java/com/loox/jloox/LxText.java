/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * a text.
 */
package com.loox.jloox;

public class LxText extends LxAbstractText {

    public LxText() {
        this("");
    }

    public LxText(String text) {
        super(text);
    }
}
