/*
 * Main window panel with the toolbar at the top and, below it, a split pane holding the sidebar
 * and a scrolling content area. MerlinNavigator receives the panel in the constructor and later
 * calls switchView, which swaps the content for the primary view of the chosen feature. The panel
 * and most of its children are non-opaque so that the gradient from paintComponent shows through.
 */
package com.melsaro.diagnostics.client.solution.enterprise;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.SideBar.SideBar;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.view.FeatureView;
import com.melsaro.diagnostics.client.gui.jide.swing.GripperSplitPane;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.solution.AbstractMainPanel;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.ToolBar;
import com.melsaro.diagnostics.client.solution.enterprise.navigation.MerlinNavigator;
import com.melsaro.diagnostics.common.logging.Loggers;

import ilog.views.chart.IlvColor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import mercury.picocontainer.Disposable;

/**
 * Main panel of the Merlin application. This element shows the primary
 * view for the selected navigation item, a sidebar, and the toolbar. 
 * 
 */
public class MerlinMainPanel extends AbstractMainPanel 
        implements SolutionElement, Disposable 
{

    /**
     * The gradient is built once and shared by every instance.
     */
    static final Paint BACKGROUND = IlvColor.getGradient(3, ColorsAndBorders.BACKGROUND_COLOR);

    private final JPanel content;
    private final SideBar sidebar;

    public MerlinMainPanel(ExternalEnvironment extEnv, ToolBar toolBar,
            MerlinNavigator navigator, SideBar sidebar) 
    {
        super(extEnv, toolBar);
        navigator.setMerlinPanel(this);
        
        content = new JPanel();
        content.setOpaque(false);
        
        this.sidebar = sidebar;
        sidebar.setOpaque(false);

        // The layout is built on the Swing thread while the constructor waits. A failure is only
        // logged, which leaves the panel constructed but without its toolbar or split pane.
        SwingRunnable swingWork = new SwingRunnable() {
            protected void doSwingWork() {
                configurePanel();
            }
        };
        try {
            SwingThreader.callInSwingThreadAndWait(swingWork);
        } catch (Exception uhOh) {
            Loggers.USER_INTERFACE.severe("Unable to configure the main panel.", uhOh);
        }
    }

    /**
     * Replaces whatever the content area showed with the PRIMARY view of destination, placed in a
     * single column and row that both grow. The view is made non-opaque so the gradient stays
     * visible behind it.
     */
    public void switchView(Feature destination) {
        content.removeAll();

        FormLayout contentLayout = new FormLayout("fill:default:grow"); //$NON-NLS-1$
        PanelBuilder contentBuilder = new PanelBuilder(contentLayout, content);
        contentBuilder.appendRow("fill:default:grow"); //$NON-NLS-1$

        FeatureView viewContainer = destination.getFeatureView(FeatureViewType.PRIMARY);
        JPanel view = viewContainer.getView();
        view.setOpaque(false);

        contentBuilder.add(view);

        // Revalidating both the content and this panel makes the scroll pane and split pane lay
        // out again for the size of the new view.
        content.revalidate();
        content.repaint();

        revalidate(); repaint();
    }
    
    private void configurePanel() {
        setBackground(Color.WHITE);
        setDoubleBuffered(true);
        setOpaque(false);
        setLayout(new BorderLayout());
        
        GripperSplitPane splitPane = new GripperSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setOpaque(false);
        splitPane.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);

        splitPane.add(sidebar, "fix");

        // Horizontal scrolling is turned off, so the content is sized to the viewport width and
        // scrolls only vertically.
        JScrollPane scroller = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setOpaque(false);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        
        // The viewport is opaque by default and would otherwise cover the gradient.
        scroller.getViewport().setOpaque(false);
        
        splitPane.add(scroller, "vary");
        
        add(getToolBar().getComponent(), BorderLayout.NORTH);
        add(splitPane, BorderLayout.CENTER);
    }
    
    /**
     * The gradient is painted first; because the panel is not opaque, super.paintComponent does
     * not paint over it with the background colour.
     */
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        g2d.setPaint(BACKGROUND);
        g2d.fillRect(0,0,getWidth(), getHeight());
        super.paintComponent(g);
    }

    /**
     * Only the content area is emptied; the sidebar and toolbar stay attached.
     */
    public void dispose() {
        content.removeAll();
    }
}
