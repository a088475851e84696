/*
 * Turns call timings into pixel geometry for the XDU diagram. Time maps to x and width through a
 * fixed microseconds-per-pixel scale, and call depth maps to y and to a height that shrinks with
 * depth. Each layout call writes one shape's size and position, keeping per-depth y offsets in
 * depthHeight and a running width of parentless shapes in maxWidth. Shapes must therefore be laid
 * out parent before child, so that the offsets for the child's depth exist.
 */
package com.melsaro.diagnostics.client.gui.diagram.gen;

import com.melsaro.diagnostics.client.gui.diagram.DiagramFactory;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;

public class XDULayout {

    // For debugging the layout algorithm.
    private static final boolean debugLayout = false;

    /**
     * The minimum microseconds per pixel, for scaling the graph width.
     * If a root node occurs that has a duration less than
     * (MAX_GRAPH_WIDTH * MIN_US_PER_PIXEL), the ratio of microseconds
     * per pixel will NOT be smaller than MIN_US_PER_PIXEL.
     */
    private static final double MIN_US_PER_PIXEL = 0.009;
    
    /**
     * Target width in pixels for the whole root duration; the default is 3000.
     */
    private static int MAX_GRAPH_WIDTH =
        DiagramFactory.get().getProperties().getProperty("xdu.max_width", 3000);
    private static int SHAPE_HEIGHT =
        DiagramFactory.get().getProperties().getProperty("xdu.instance_height", 200);
    
    private static int TOP_INSET =
        DiagramFactory.get().getProperties().getProperty("xdu.top_inset", 250);

    private static int DEPTH_HEIGHT_ADJ =
        DiagramFactory.get().getProperties().getProperty("xdu.call_depth_height_adj", 6);
    
    protected static int MIN_SHAPE_HEIGHT =
        DiagramFactory.get().getProperties().getProperty("xdu.min_instance_height", 50);

    private final double usPerPixel;
    private final long rootUsDuration;
    private long rootStartTime = Long.MAX_VALUE;

    // The y position of shapes at a given depth.
    private double[] depthHeight;
    /**
     * Running x of the next parentless shape; each shape laid out without a parent adds its width
     * here.
     */
    private int maxWidth = 0;

    public XDULayout(long rootUsDuration, long rootStartTime) {
        this.rootUsDuration = rootUsDuration;
        this.rootStartTime = rootStartTime;
        // Example: 6,000,000 us over 3000 pixels gives 2000 us per pixel, while a 10 us root would
        // give about 0.0033, so the 0.009 floor applies.
        double us = ((double) getRootUsDuration())/ (double) MAX_GRAPH_WIDTH;
        if (us < MIN_US_PER_PIXEL) {
            us = MIN_US_PER_PIXEL;
        }
        this.usPerPixel = us;
        depthHeight = new double[100];
    }

    public int getZeroDepthHeight() {
        return SHAPE_HEIGHT;
    }

    public long getRootUsDuration() {
        return rootUsDuration;
    }

    public double getUsPerPixel() {
        return usPerPixel;
    }

    /**
     * Height shrinks by DEPTH_HEIGHT_ADJ per level: with the defaults, depth 1 gives 194 and depth
     * 25 gives 50. Callers clamp the result to MIN_SHAPE_HEIGHT.
     */
    protected static double calculateShapeHeight(int callDepth) {
        return SHAPE_HEIGHT - callDepth * DEPTH_HEIGHT_ADJ;
    }
    
    /**
     * Set the shape position and size from its start time, duration
     * and call depth.
     */
    public void layout(ICalledObjectShape shape,
                       Level current) {
        shape.setLabelOverridesSize(false);
        
        long usDuration = shape.getTotalTimeInMicroseconds();
        Level parent = null;
        
        int x = 0;
        // A positive start timestamp places the shape by its time since rootStartTime; otherwise
        // it takes the parent's cursor, or maxWidth at the top.
        if (shape.getStartTimestamp() > 0) {
            long timeSinceStart = shape.getStartTimestamp() - rootStartTime;
            x = (int)(timeSinceStart / usPerPixel);
        } else {
            parent = current.getLayoutParent();
            if (null != parent) {
                x = parent.getX();
            }
            if (null == parent) {
                x = maxWidth;
                current.setX(x);
            }
        }           
        int callDepth = current.getDepth();
        double height = calculateShapeHeight(callDepth);
        if (height < MIN_SHAPE_HEIGHT) {
            height = MIN_SHAPE_HEIGHT;
        }
        // depthHeight starts all zero, so depth 1 sits at TOP_INSET. The first shape at each depth
        // fixes the next depth's y: a depth-1 height of 194 puts depth 2 at 250 + 194 = 444.
        double yPosition = depthHeight[current.getDepth()];

        // Doubles the array so that index callDepth + 1 fits.
        if (callDepth + 2 > depthHeight.length) {
            double[] tmp = depthHeight;
            depthHeight = new double[tmp.length * 2];
            System.arraycopy(tmp, 0, depthHeight, 0, tmp.length);
        }
        if (depthHeight[callDepth+1] <= 0) {
            depthHeight[callDepth+1] = yPosition + height;
        }

        int width = (int)(usDuration / usPerPixel);
        int y = (int)(TOP_INSET + yPosition);
        // Only the untimed branch sets parent. The parent's cursor then moves past this shape for
        // its next sibling, and this level's cursor starts at its own x for its children;
        // otherwise the width is added to maxWidth.
        if (null != parent) {
            parent.setX(x + width);
            current.setX(x);
        } else {
            maxWidth += width;
        }

        shape.setSize(width, (int) height);
        if (shape.isLabelDelayed()) {
            shape.setLabelDelayed(false);
        }
        shape.updateNameLabel();
        shape.setPosition(x, y);
    }
    
    
    /**
     * What layout needs from a traversal level: a depth, a parent link and a mutable x cursor.
     */
    public interface Level {
        int getDepth();
        Level getLayoutParent();
        int getX();
        void setX(int x);
    }
}
