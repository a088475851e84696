/*
 * Builds a tool bar panel with a gradient background: a logo label on the west, a right-aligned
 * row of action buttons on the east, and a separator line painted along the bottom edge.
 * Subclasses change its contents by overriding createActionButtons and createLogo. Both are called
 * from the constructor, before any subclass field initialisers have run, so overrides should rely
 * only on their arguments and the protected getters. All four actions are kept and exposed through
 * getters, but the default buttons use only refresh and HTML.
 */
package com.melsaro.diagnostics.client.solution.developer;

import com.melsaro.diagnostics.client.application.enterprise.SessionDataWrapper;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.gui.swing.HorizontalGradientLine;
import com.melsaro.diagnostics.client.gui.swing.StraightGradientJPanel;
import com.melsaro.diagnostics.client.gui.swing.ToolBarButtonFactory;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.solution.ToolBar;
import com.melsaro.diagnostics.client.solution.developer.actions.GcAction;
import com.melsaro.diagnostics.client.solution.developer.actions.RefreshAction;
import com.melsaro.diagnostics.client.solution.developer.actions.ResetAction;
import com.melsaro.diagnostics.client.solution.enterprise.actions.HtmlAction;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A simple tool bar with a logo on the left and action buttons on the right.
 */
public class SimpleToolBar extends StraightGradientJPanel implements ToolBar {
    private static Insets zeroInsets = new Insets(1,1,1,1);

    private final RefreshAction refreshAction;
    private final GcAction gcAction;
    private final ResetAction resetAction;
    private final HtmlAction htmlAction;
    protected final SessionDataWrapper sessionData;
    protected final IResourceManager resourceManager;
    /**
     * Protected and not final, so subclasses can reach the button panel after construction.
     */
    protected JPanel topRightPanel;

    public SimpleToolBar(
            DataSource control,
            SolutionNavigator solutionNavigator,
            RefreshAction refresh,
            GcAction gc,
            ResetAction reset,
            HtmlAction html,
            SessionDataWrapper sessionData,
            IResourceManager resourceManager)
    {
        super(3);

        this.refreshAction = refresh;
        this.gcAction = gc;
        this.resetAction = reset;
        this.htmlAction = html;
        this.sessionData = sessionData;
        this.resourceManager = resourceManager;

        // BorderLayout places the logo in WEST and the button panel in EAST.
        setLayout(new BorderLayout());

        topRightPanel = new JPanel();
        topRightPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // create the actions panel
        JButton[] actionButtons = createActionButtons();
        // Buttons are added in array order, so the first element appears leftmost within the
        // right-aligned row.
        for(JButton button : actionButtons) {
            topRightPanel.add(button);
        }

        // The button panel is transparent so the gradient painted by this panel shows behind the
        // buttons.
        topRightPanel.setOpaque(false);

        // add the logo
        JLabel diagLogo = createLogo(control, solutionNavigator);
        diagLogo.setVerticalAlignment(SwingConstants.CENTER);
        add(diagLogo, BorderLayout.WEST);

        // The background and gradient colours together give the bar its crimson to dark gray fill.
        setBackground(ColorsAndBorders.MERCURY_CRIMSON);
        setGradientColor(Color.DARK_GRAY);
        add(topRightPanel, BorderLayout.EAST);
    }

    protected RefreshAction getRefreshAction() {
        return refreshAction;
    }

    protected GcAction getGcAction() {
        return gcAction;
    }

    protected ResetAction getResetAction() {
        return resetAction;
    }

    protected HtmlAction getHtmlAction() {
        return htmlAction;
    }

    /**
     * The separator is drawn after the superclass paint so it lies on top of the gradient. It uses
     * height minus one so that it stays inside the bounds; for example, a 40-pixel-high bar draws
     * at y = 39.
     */
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        int width = getWidth();
        int height = getHeight() - 1;
        Graphics2D g2 = (Graphics2D) g;
        HorizontalGradientLine.drawSeperator(g2, width, height);
    }

    /**
     * The tool bar is its own Swing component, so callers of the ToolBar interface get this panel
     * itself.
     */
    public JComponent getComponent() {
        return this;
    }

    /**
     * By default only the refresh and HTML buttons are shown, in that order; the GC and reset
     * actions are reachable only through their getters.
     */
    protected JButton[] createActionButtons() {
        return new JButton[] {
            ToolBarButtonFactory.createButton(getRefreshAction()),
            ToolBarButtonFactory.createButton(getHtmlAction())
        };
    }

    /**
     * The default returns an empty label, leaving the west side blank; the data source and
     * navigator are passed so that overrides can build an interactive logo.
     */
    protected JLabel createLogo(DataSource control, SolutionNavigator solutionNavigator) {
        return new JLabel();
    }
}
