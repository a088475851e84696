package com.melsaro.diagnostics.client.gui.diagram.swing;

/**
 * This class is a utility for dragging objects within the diagram
 * 
 */
public class DiagramDragUtil {

    /** The current drag. */
    private static Object currentDrag = null;

    /**
     * The basic constructor
     */
    public DiagramDragUtil() {
    }

    /**
     * This method gets the currently dragged object
     * 
     * @return Returns the current dragged object
     */
    public static Object getCurrentDrag() {
        // A single shared value for the whole program, not per diagram; it stays set until it is
        // overwritten or set to null.
        return currentDrag;
    }

    /**
     * This method sets the currently dragged object
     * 
     * @param drag
     *            The dragged object
     */
    public static void setCurrentDrag(Object drag) {
        // Not synchronized, so it is meant to be read and written from one thread.
        currentDrag = drag;
    }

}
