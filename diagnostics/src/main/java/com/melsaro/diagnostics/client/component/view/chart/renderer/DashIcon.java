/*
 * Paints a legend icon: a dark gray 7 by 7 dot for the left axis or a square otherwise, above a
 * 3-pixel-high sample of the line's dash pattern.
 */
package com.melsaro.diagnostics.client.component.view.chart.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.plaf.UIResource;

public final class DashIcon implements Icon, UIResource, Serializable {

    private final boolean isLeftAxis;
    private final float[] dashes;

    public DashIcon(float[] dashes, boolean isLeftAxis) {
        this.isLeftAxis = isLeftAxis;
        this.dashes = dashes;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(Color.DARK_GRAY);
        if (isLeftAxis) {
            g.fillOval(x + 4, y - 3, 7, 7);
        }
        else {
            g.fillRect(x + 4, y - 3, 7, 7);
        }

        int lastX = x;
        final int maxLength = x + 15;
        // An empty pattern stands for a solid line and draws one 15-pixel bar.
        if (dashes.length == 0) {
            g.setColor(Color.DARK_GRAY);
            g.fillRect(x, y + 6, 15, 3);
        }
        else {
            // Each pass draws dashes[0], skips dashes[1], draws dashes[2], then skips dashes[2]
            // again; with {2, 2, 2, 2} the dashes start at x, x + 4, x + 8 and x + 12, and a pass
            // that starts at or before x + 15 may run past it.
            while (lastX <= maxLength) {
                if (dashes.length == 4) {
                    g.setColor(Color.DARK_GRAY);
                    g.fillRect(lastX, y + 6, (int) dashes[0], 3);
                    lastX += (int) dashes[0];
                    lastX += (int) dashes[1];
                    g.setColor(Color.DARK_GRAY);
                    g.fillRect(lastX, y + 6, (int) dashes[2], 3);
                    lastX += (int) dashes[2];
                    lastX += (int) dashes[2];
                    continue;
                }
                else {
                    // Any non-empty pattern whose length is not 4 fails on the first pass.
                    throw new IllegalArgumentException("The dashes array must be of length 4 if you want to draw dashes");
                }
            }
        }
    }

    public int getIconWidth() {
        return 8;
    }

    public int getIconHeight() {
        return 8;
    }
}
