package com.melsaro.diagnostics.client.gui.diagram.api;

/**
 * A shape with an attached label shape whose position is one of the constants below.
 */
public interface ILabeledShape extends IShape
{
    // Label positions on the ILabeledShape (can be on the shape, or floating)
    public static final int OUTSIDE_BELOW = 1;
    public static final int OUTSIDE_ABOVE = 2;
    public static final int INSIDE_TOP = 3;
    public static final int INSIDE_BOTTOM = 4;
    public static final int INSIDE_CENTER = 5;
    public static final int INSIDE_UPPER_LEFT = 6;
    public static final int INSIDE_UPPER_RIGHT = 7;
    public static final int INSIDE_LOWER_LEFT = 8;
    public static final int INSIDE_LOWER_RIGHT = 9;

    /**
     * The inside positions are contiguous, from 3 to 9, so a range check of INSIDE_MIN to
     * INSIDE_MAX picks them out. OUTSIDE_BELOW (1) and OUTSIDE_ABOVE (2) fall outside that range.
     */
    public static final int INSIDE_MIN = INSIDE_TOP;
    public static final int INSIDE_MAX = INSIDE_LOWER_RIGHT;

    /**
     * Smallest size, in diagram units, at which a shape is treated as big enough to carry a label.
     */
    public static final int MIN_LABELED_HEIGHT = 50;
    public static final int MIN_LABELED_WIDTH = 100;

    /**
     * Takes one of the position constants above.
     */
    void setInitialLabelPosition(int aPosition);
    /**
     * When true, the label's size may decide the shape's size.
     */
    void setLabelOverridesSize(boolean aValue);

    String getLabel();
    void setLabel(String aLabel);
    /**
     * Sets the label of this shape, but only if the label is being delayed. If the shape is not delaying
     * label creation, then the label will be set the first time the shape is visible (and only then).
     * @param addLabel the label to add if this creation of the label is correct for this thread. Should be
     * null if it is not and the label should be removed.
     */
    void setDelayedLabel(String addLabel);
    /**
     * Sets the label creation delay boolean flag for the shape. If a shape delays its label creation, then it
     * will no longer set the name of the object and will instead wait for somebody else to do it.
     * @param set does this shape delay its label creation
     */
    void setLabelDelayed(boolean set);
    /**
     * Checks to see if the label is shown on a delayed, on-demand basis. If this is the
     * case this method returns true and then no label is created until first requested. If
     * a label is added before the creation time, then that label will be made up at that point
     * in time and will not delay.
     * @return is the label shown in a delayed or normal way
     */
    boolean isLabelDelayed();
    /**
     * Refreshes the label text from the shape's name. resetNameLabelPosition puts it back in its
     * initial position.
     */
    void updateNameLabel();
    void resetNameLabelPosition();

    ILabelShape getLabelShape();
}
