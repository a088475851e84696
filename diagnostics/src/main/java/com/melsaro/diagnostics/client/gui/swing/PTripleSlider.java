package com.melsaro.diagnostics.client.gui.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

import javax.swing.JComponent;

/**
 * A slider over a range of numbers with three thumbs: the start of a sub-range, its end, and the
 * bar between them, which moves both. The sub-range is shown in a start field and an end field and
 * reported to a listener. The full range is the one the fields hold when the slider is made.
 */
public class PTripleSlider extends JComponent {

    /** Told of every change of the sub-range. */
    public interface IRangeListener {
        void rangeChanged(double min, double max);
    }

    private static final int THUMB_WIDTH = 6;
    private static final int HEIGHT = 18;

    private final PFloatField startField;
    private final PFloatField endField;
    private final NumberFormat formatter;
    private IRangeListener rangeListener;
    private final double rangeMin;
    private final double rangeMax;
    private double start;
    private double end;

    public PTripleSlider(PFloatField startField, PFloatField endField, NumberFormat formatter,
                         IRangeListener rangeListener) {
        this.startField = startField;
        this.endField = endField;
        this.formatter = formatter;
        this.rangeListener = rangeListener;
        this.rangeMin = Math.min(startField.getValue(), endField.getValue());
        this.rangeMax = Math.max(startField.getValue(), endField.getValue());
        this.start = rangeMin;
        this.end = rangeMax;
        DragHandler drag = new DragHandler();
        addMouseListener(drag);
        addMouseMotionListener(drag);
    }

    public void setRangeListener(IRangeListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    /**
     * Sets the sub-range from its start and its width; both are kept inside the full range. The
     * fields show the new values and the listener is told.
     */
    public void setValues(double newStart, double width) {
        double s = Math.max(rangeMin, Math.min(rangeMax, newStart));
        double e = Math.max(s, Math.min(rangeMax, s + Math.max(0, width)));
        change(s, e);
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }

    private void change(double s, double e) {
        start = s;
        end = e;
        startField.setText(formatter.format(s));
        endField.setText(formatter.format(e));
        repaint();
        if (null != rangeListener) {
            rangeListener.rangeChanged(s, e);
        }
    }

    public Dimension getPreferredSize() {
        return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(120, HEIGHT);
    }

    private int toX(double value) {
        int usable = Math.max(1, getWidth() - 2 * THUMB_WIDTH);
        double length = rangeMax - rangeMin;
        double f = length <= 0 ? 0 : (value - rangeMin) / length;
        return THUMB_WIDTH + (int) Math.round(f * usable);
    }

    private double toValue(int x) {
        int usable = Math.max(1, getWidth() - 2 * THUMB_WIDTH);
        double f = (double) (x - THUMB_WIDTH) / usable;
        return rangeMin + Math.max(0, Math.min(1, f)) * (rangeMax - rangeMin);
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int mid = getHeight() / 2;
        g2.setColor(Color.lightGray);
        g2.fillRect(THUMB_WIDTH, mid - 2, getWidth() - 2 * THUMB_WIDTH, 4);
        int x1 = toX(start);
        int x2 = toX(end);
        g2.setColor(isEnabled() ? new Color(0x6f8fbf) : Color.gray);
        g2.fillRect(x1, mid - 4, Math.max(1, x2 - x1), 8);
        g2.setColor(isEnabled() ? new Color(0x2f4f7f) : Color.darkGray);
        g2.fillRect(x1 - THUMB_WIDTH, 1, THUMB_WIDTH, getHeight() - 2);
        g2.fillRect(x2, 1, THUMB_WIDTH, getHeight() - 2);
        g2.dispose();
    }

    /** Drags the thumb nearest to the press: start, end, or the bar between them. */
    private class DragHandler extends MouseAdapter {
        private int mode;
        private double grabOffset;

        public void mousePressed(MouseEvent e) {
            if (!isEnabled()) {
                mode = 0;
                return;
            }
            int x1 = toX(start);
            int x2 = toX(end);
            if (e.getX() <= x1) {
                mode = 1;
            } else if (e.getX() >= x2) {
                mode = 2;
            } else {
                mode = 3;
                grabOffset = toValue(e.getX()) - start;
            }
        }

        public void mouseDragged(MouseEvent e) {
            double v = toValue(e.getX());
            if (mode == 1) {
                change(Math.min(v, end), end);
            } else if (mode == 2) {
                change(start, Math.max(v, start));
            } else if (mode == 3) {
                double width = end - start;
                double s = Math.max(rangeMin, Math.min(rangeMax - width, v - grabOffset));
                change(s, s + width);
            }
        }
    }
}
