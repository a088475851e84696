/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.melsaro.diagnostics.client.gui.jide.pane;

class SubtitledCollapsiblePaneClosure {}
