/*
 * Stand-in for the JIDE type of the same name (commercial part of JIDE, not in jide-oss and not served by
 * any registry): a pane with a title bar that folds its content away and back when the title is clicked. Its
 * look comes from a CollapsiblePane UI (Office2003CollapsiblePaneUI).
 */
package com.jidesoft.pane;

import java.awt.BorderLayout;
import java.beans.PropertyVetoException;

import javax.swing.JComponent;
import javax.swing.JPanel;

import com.jidesoft.plaf.office2003.Office2003CollapsiblePaneUI;

public class CollapsiblePane extends JPanel {

    private String title;
    private final JPanel contentPane;
    private final JPanel actualComponent;
    private JComponent titlePane;
    private boolean collapsed;
    private boolean focusPainted = true;
    private int steps = 10;
    private int initDelay = 50;
    private int stepDelay = 10;
    private final boolean ready;

    public CollapsiblePane() {
        this(null);
    }

    public CollapsiblePane(String title) {
        this.title = title;
        contentPane = new JPanel(new BorderLayout());
        actualComponent = new JPanel(new BorderLayout());
        actualComponent.add(contentPane, BorderLayout.CENTER);
        ready = true;
        updateUI();
    }

    public void updateUI() {
        if (!ready) {
            super.updateUI();
            return;
        }
        setUI(new Office2003CollapsiblePaneUI());
    }

    /** The panel to fill with the pane's content. */
    public JComponent getContentPane() {
        return contentPane;
    }

    /** The component shown under the title, holding the content pane. */
    public JComponent getActualComponent() {
        return actualComponent;
    }

    public JComponent getTitlePane() {
        return titlePane;
    }

    /** Called by the UI when it installs its title pane. */
    public void setTitlePane(JComponent titlePane) {
        this.titlePane = titlePane;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange("title", old, title);
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Folds or unfolds the pane; a vetoable "collapsed" listener may refuse the change.
     */
    public void setCollapsed(boolean collapsed) throws PropertyVetoException {
        if (this.collapsed == collapsed) {
            return;
        }
        fireVetoableChange("collapsed", !collapsed, collapsed);
        this.collapsed = collapsed;
        actualComponent.setVisible(!collapsed);
        firePropertyChange("collapsed", !collapsed, collapsed);
        revalidate();
        repaint();
    }

    public boolean isFocusPainted() {
        return focusPainted;
    }

    public void setFocusPainted(boolean focusPainted) {
        this.focusPainted = focusPainted;
        repaint();
    }

    public int getSteps() {
        return steps;
    }

    /** The number of animation steps of a fold (the folding itself is immediate here). */
    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getInitDelay() {
        return initDelay;
    }

    public void setInitDelay(int initDelay) {
        this.initDelay = initDelay;
    }

    public int getStepDelay() {
        return stepDelay;
    }

    public void setStepDelay(int stepDelay) {
        this.stepDelay = stepDelay;
    }
}
