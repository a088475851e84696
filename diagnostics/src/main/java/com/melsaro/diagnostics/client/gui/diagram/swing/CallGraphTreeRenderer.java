/*
 * Renders each call graph tree row as one transparent panel holding two stock tree cell renderers:
 * a percentage label on the left and a call name in the center. For every row, both inner
 * renderers first run their default Swing configuration. Their backgrounds are then forced
 * transparent, and their text, colour and font are replaced according to whether the value is an
 * INode or an ICalledObjectShape. The same panel is returned for every row, so its state is
 * rewritten on each call.
 */
package com.melsaro.diagnostics.client.gui.diagram.swing;

import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.io.INodeData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.NumberFormat;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * This class is the renderer for the call graph tree
 * 
 */
public class CallGraphTreeRenderer extends JPanel implements TreeCellRenderer {

    /** The bolded font. */
    private Font boldedFont = null;

    /** The not bolded font. */
    private Font notBoldedFont = null;

    /** The percentage format string. */
    private static final NumberFormat DECIMAL_FORMAT = NumberFormat.getPercentInstance();
    static {
        // The percent instance multiplies by 100, so 0.1234 formats as roughly 12.3% in the
        // current locale; this one static format is shared by all instances.
        DECIMAL_FORMAT.setMaximumFractionDigits(1);
    }

    /** The call name. */
    private final DefaultTreeCellRenderer callRenderer = new DefaultTreeCellRenderer();

    /** The percentage. */
    private final DefaultTreeCellRenderer pctRenderer = new DefaultTreeCellRenderer();

    /**
     * This constructor creates a new CallGraphTreeRenderer.
     */
    public CallGraphTreeRenderer() {
        // All icons are cleared so that each label shows text only.
        callRenderer.setIcon(null);
        callRenderer.setOpenIcon(null);
        callRenderer.setClosedIcon(null);
        callRenderer.setLeafIcon(null);
        callRenderer.setOpaque(false);
        callRenderer.setBackground(ColorsAndBorders.TRANSPARENT);

        pctRenderer.setIcon(null);
        pctRenderer.setOpenIcon(null);
        pctRenderer.setClosedIcon(null);
        pctRenderer.setLeafIcon(null);
        pctRenderer.setOpaque(false);
        pctRenderer.setBackground(ColorsAndBorders.TRANSPARENT);

        BorderLayout layout = new BorderLayout();
        layout.setHgap(5);
        setLayout(layout);

        // The percentage sits on the west side so it appears before the name, with a 5 pixel gap
        // between them.
        add(callRenderer, BorderLayout.CENTER);
        add(pctRenderer, BorderLayout.WEST);
        setOpaque(false);
        setBackground(ColorsAndBorders.TRANSPARENT);
    }

    /**
     * {@inheritDoc}
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        callRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        pctRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        // This runs after the delegate calls and also clears the selection colours, so neither
        // label paints the stock selection highlight.
        callRenderer.setOpaque(false);
        callRenderer.setBackground(ColorsAndBorders.TRANSPARENT);
        callRenderer.setBackgroundNonSelectionColor(ColorsAndBorders.TRANSPARENT);
        callRenderer.setBackgroundSelectionColor(ColorsAndBorders.TRANSPARENT);

        pctRenderer.setOpaque(false);
        pctRenderer.setBackground(ColorsAndBorders.TRANSPARENT);
        pctRenderer.setBackgroundNonSelectionColor(ColorsAndBorders.TRANSPARENT);
        pctRenderer.setBackgroundSelectionColor(ColorsAndBorders.TRANSPARENT);

        setBackground(ColorsAndBorders.TRANSPARENT);

        // The percentage is hidden by default and shown only for shapes, so INode rows and null
        // values display just the name.
        pctRenderer.setVisible(false);

        // For a value that is neither an INode nor a shape, the name keeps the text the delegate
        // already set.
        if (value != null) {
            if (value instanceof INode) {
                callRenderer.setText(((INode) value).getData().getDisplayName());
            } else if (value instanceof ICalledObjectShape) {
                ICalledObjectShape shape = (ICalledObjectShape) value;
                double percentage = shape.getTotalRootPercentage();
                pctRenderer.setText(DECIMAL_FORMAT.format(percentage));
                pctRenderer.setVisible(true);
                IRecord record = shape.getRecord();
                INodeData data = record.getData();
                // Non-method records and remote calls show the full name; local method calls show
                // the class and method name instead.
                if (!(data instanceof MethodData)) {
                    callRenderer.setText(shape.getFullName());
                } else {
                    if (shape.isRemoteMethodCall()) {
                        callRenderer.setText(shape.getFullName());
                    } else {
                        MethodData methodData = (MethodData) data;
                        String classAndMethodName = methodData.getClassAndMethodName();
                        callRenderer.setText(classAndMethodName);
                    }
                }
                Color color = shape.getTreeColor().getColor();
                boolean useBoldedFont = false;
                // Bold is used only when red strictly exceeds both other channels: (200,50,50) is
                // bold, but (200,200,50) is not, because red ties with green.
                if (color.getRed() > color.getGreen() && color.getRed() > color.getBlue()) {
                    useBoldedFont = true;
                }

                // A selected row inverts each channel, since abs(c - 255) equals 255 - c; for
                // example, (200,50,50) becomes (55,205,205).
                if (selected) {
                    color = new Color(Math.abs(color.getRed() - 255), Math.abs(color.getGreen() - 255), Math.abs(color
                            .getBlue() - 255));
                }
                pctRenderer.setForeground(color);

                // Both fonts are captured lazily from the percentage label's font on the first
                // shape row, then reused for every later row.
                if (null == boldedFont) {
                    notBoldedFont = pctRenderer.getFont();
                    boldedFont = pctRenderer.getFont().deriveFont(Font.BOLD);
                }
                pctRenderer.setFont(useBoldedFont ? boldedFont : notBoldedFont);
            }

        }
        return this;
    }

}
