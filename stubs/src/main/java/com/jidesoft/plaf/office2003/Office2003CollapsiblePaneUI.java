/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): the look of a CollapsiblePane: a title pane (clicked to fold), a layout stacking title and
 * content, and a listener keeping the title in step with the pane.
 */
package com.jidesoft.plaf.office2003;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicPanelUI;

import com.jidesoft.pane.CollapsiblePane;

public class Office2003CollapsiblePaneUI extends BasicPanelUI {

    private CollapsiblePane pane;
    private JComponent titlePane;
    private JLabel titleLabel;
    private PropertyChangeListener listener;

    public void installUI(JComponent c) {
        super.installUI(c);
        pane = (CollapsiblePane) c;
        titlePane = createTitlePane(pane);
        pane.setTitlePane(titlePane);
        pane.setLayout(createLayoutManager());
        pane.removeAll();
        pane.add(titlePane);
        pane.add(pane.getActualComponent());
        listener = createPropertyChangeListener();
        pane.addPropertyChangeListener(listener);
    }

    public void uninstallUI(JComponent c) {
        if (pane != null) {
            pane.removePropertyChangeListener(listener);
            pane.removeAll();
            pane.setTitlePane(null);
        }
        pane = null;
        super.uninstallUI(c);
    }

    private String arrowText() {
        return (pane.isCollapsed() ? "\u25b8 " : "\u25be ") + (pane.getTitle() == null ? "" : pane.getTitle());
    }

    /** The title bar: a label showing the fold state and the title; a click folds or unfolds. */
    protected JComponent createTitlePane(final CollapsiblePane collapsiblePane) {
        JPanel title = new JPanel(new BorderLayout());
        title.setOpaque(false);
        titleLabel = new JLabel(arrowText());
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
        title.add(titleLabel, BorderLayout.CENTER);
        title.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        title.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                try {
                    collapsiblePane.setCollapsed(!collapsiblePane.isCollapsed());
                } catch (java.beans.PropertyVetoException vetoed) {
                    // a listener refused the change: the pane stays as it is
                }
            }
        });
        return title;
    }

    /** Keeps the title text and fold mark up to date. */
    protected PropertyChangeListener createPropertyChangeListener() {
        return new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (pane != null && titleLabel != null
                        && ("title".equals(evt.getPropertyName()) || "collapsed".equals(evt.getPropertyName()))) {
                    titleLabel.setText(arrowText());
                    pane.revalidate();
                    pane.repaint();
                }
            }
        };
    }

    /** Stacks the title pane over the content, which takes the rest of the height while unfolded. */
    protected LayoutManager createLayoutManager() {
        return new LayoutManager() {
            public void addLayoutComponent(String name, Component comp) {
            }

            public void removeLayoutComponent(Component comp) {
            }

            public Dimension preferredLayoutSize(Container parent) {
                return size(parent, true);
            }

            public Dimension minimumLayoutSize(Container parent) {
                return size(parent, false);
            }

            private Dimension size(Container parent, boolean preferred) {
                Insets in = parent.getInsets();
                int w = 0;
                int h = 0;
                for (Component c : parent.getComponents()) {
                    if (c.isVisible()) {
                        Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                        w = Math.max(w, d.width);
                        h += d.height;
                    }
                }
                return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
            }

            public void layoutContainer(Container parent) {
                Insets in = parent.getInsets();
                int width = parent.getWidth() - in.left - in.right;
                int y = in.top;
                Component title = pane != null ? pane.getTitlePane() : null;
                if (title != null) {
                    int h = title.getPreferredSize().height;
                    title.setBounds(in.left, y, width, h);
                    y += h;
                }
                for (Component c : parent.getComponents()) {
                    if (c != title && c.isVisible()) {
                        c.setBounds(in.left, y, width, Math.max(0, parent.getHeight() - in.bottom - y));
                    }
                }
            }
        };
    }
}
