/*
 * Stand-in for the JLoox type of the same name (commercial diagram library, not served by any registry):
 * told when components of a group change shape or look.
 */
package com.loox.jloox;

import java.util.EventListener;

public interface LxAppearanceListener extends EventListener {

    void componentShapeChanged(LxAppearanceEvent e);

    void componentVisualChanged(LxAppearanceEvent e);
}
