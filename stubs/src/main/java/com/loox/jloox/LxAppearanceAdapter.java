/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * an empty LxAppearanceListener to extend.
 */
package com.loox.jloox;

public abstract class LxAppearanceAdapter implements LxAppearanceListener {

    public void componentShapeChanged(LxAppearanceEvent e) {
    }

    public void componentVisualChanged(LxAppearanceEvent e) {
    }
}
