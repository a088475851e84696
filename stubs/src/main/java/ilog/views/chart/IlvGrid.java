/*
 * Stand-in for the ILOG JViews Charts type of the same name (commercial chart library, not served by any
 * registry): the grid lines drawn across the plot at the major steps of a scale.
 */
package ilog.views.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;

public class IlvGrid {

    private Paint majorPaint = new Color(0xd0d0d0);
    private Stroke majorStroke = new BasicStroke(1f);
    private boolean majorLineVisible = true;
    private boolean minorLineVisible;

    public Paint getMajorPaint() {
        return majorPaint;
    }

    public void setMajorPaint(Paint paint) {
        this.majorPaint = paint;
    }

    public Stroke getMajorStroke() {
        return majorStroke;
    }

    public void setMajorStroke(Stroke stroke) {
        this.majorStroke = stroke;
    }

    public boolean isMajorLineVisible() {
        return majorLineVisible;
    }

    public void setMajorLineVisible(boolean visible) {
        this.majorLineVisible = visible;
    }

    public boolean isMinorLineVisible() {
        return minorLineVisible;
    }

    public void setMinorLineVisible(boolean visible) {
        this.minorLineVisible = visible;
    }
}
