/*
 * Shows a call-graph diagram in a scrollable Swing panel. The constructor hands the diagram a new
 * graph wrapper, initializes the graph, and places a view of it, tied to the diagram's viewport,
 * in a scroll pane that scrolls only vertically; dialogs also get a title label above it. Whenever
 * the visible extent of the scroll pane changes size, the graph is zoomed to fit, and mouse
 * movement sets the view's tooltip from the shape under the pointer. removeNotify detaches the
 * tooltip listener and closes the viewport kept as the view's user data.
 */
package com.melsaro.diagnostics.client.feature.callgraph;

import com.loox.jloox.LxComponent;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IViewport;
import com.melsaro.diagnostics.client.gui.diagram.swing.PLxGraph;
import com.melsaro.diagnostics.client.gui.diagram.swing.PLxView;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DiagramPanel extends JPanel implements ChangeListener{

    private static final IResourceManager
            resources= ResourceManager.getResourceManager(ResourceManagerKey.class);

    private PLxView view = null;
    /**
     * Last seen extent of the scroll viewport, compared in stateChanged so that only real size
     * changes trigger a zoom.
     */
    private java.awt.Dimension lastViewportSize = null;
    private JScrollPane scroller = null;
    private boolean zoomingToFit = false; // guard against re-enterant zoom
    private MouseMotionListener toolTipListener;

    /**
     * Create this diagram using a hint from the specified diagram
     * @param diagram is the client-tier GUI diagram object that provides 
     *                us with GUI element details
     * @param isDialog - if diagram is presented in dialogue
     */
    public DiagramPanel(final ICallGraphDiagram diagram, Feature feature, boolean isDialog) {
        // removeNotify later reads this viewport back from the view's user data and closes it.
        IViewport viewport = diagram.newViewport();
        PLxGraph graph = new PLxGraph();
        // The diagram receives the graph before initializeGraph is called on it.
        diagram.setUiObject(graph);             // update diagram with wrapper element

        diagram.initializeGraph();

        view = new PLxView(graph.addView(), viewport);
        view.setAntialiasingActivated(true);
        view.fitToGraph(5, 5);
        view.setSize(view.getPreferredSize());
        view.setToolTipText(resources.getString("diagram_panel.tool_tip"));

        // if it's a profile - set the zooming property as well
        if (diagram.isProfile()) {
            view.setZoomToFitBy(1);
        }

        // Horizontal scrolling is turned off, so width changes are handled by the zoom-to-fit in
        // stateChanged instead of a sideways scrollbar.
        scroller = new JScrollPane(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.getViewport().setBackground(view.getBackground());
        scroller.getViewport().addChangeListener(this);
        scroller.setBackground(view.getBackground());
        scroller.setViewportBorder(BorderFactory.createEmptyBorder( 8,8,8,8));
        // Seeding with the current extent means the first change event zooms only if the size
        // actually differs.
        lastViewportSize = scroller.getViewport().getExtentSize();

        setLayout(new BorderLayout());

        if (isDialog) {
            final String labelText = feature.getDescription().getLongTitle();
            final String labelTooltip = feature.getDescription().getTitleToolTip();

            final JLabel label = new JLabel(labelText);
            label.setToolTipText(labelTooltip);
            add(label, BorderLayout.NORTH);
        }

        add(scroller, BorderLayout.CENTER);

        // When the pointer is over nothing, or over a component whose user data is not an IShape,
        // the tooltip is cleared, so the general tooltip set above lasts only until the first
        // mouse move.
        toolTipListener = new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent me) {
                LxComponent c = view.getLxComponentAt(me.getX(), me.getY());
                if (c==null) {
                    view.setToolTipText(null);
                    return;
                }
                Object ob = c.getUserData();
                if (ob==null) {
                    view.setToolTipText(null);
                }
                else if (ob instanceof IShape) {
                    view.setToolTipText(((IShape)ob).getToolTipText());
                }
                else {
                    view.setToolTipText(null);
                }
            }
        };
        view.addMouseMotionListener(toolTipListener);
        // This sets the dismiss delay on the shared ToolTipManager to 10000 ms, which affects
        // every tooltip in the application, not only this panel.
        ToolTipManager.sharedInstance().setDismissDelay(10000);
    }

    public JScrollPane getScrollPane() {
        return scroller;
    }

    /**
     * view is null afterwards, so refreshView and zoomToFit must not be called after this; a
     * second call skips the cleanup.
     */
    public void removeNotify() {
        // close viewport
        if (null != view) {
            if (null!=toolTipListener) {
                view.removeMouseMotionListener(toolTipListener);
                toolTipListener = null;
            }

            IViewport viewport = (IViewport)view.getUserData();
            viewport.close();
            view.setUserData(null);
        }
        view = null;
        super.removeNotify();
    }

    /**
     * Queues a repaint of the view's whole bounds and then asks the view to paint immediately.
     */
    public void refreshView()
    {
        view.repaint(view.getBounds());
        view.paintImmediately();
    }

    public void zoomToFit() {
        if (!zoomingToFit) {
            zoomingToFit = true;
            // The zoom is done by looking up the view's "zoom-graph-to-fit" action by name and
            // firing it with a null event.
            Action zoomToFitAction = view.getAction("zoom-graph-to-fit");
            zoomToFitAction.actionPerformed(null);
            zoomingToFit = false;
        }
    }

    /**
     * For example, resizing the viewport from 300x200 to 400x200 differs from the stored size, so
     * the graph zooms and 400x200 is stored; a change event from plain scrolling keeps the same
     * extent and causes no zoom.
     */
    public void stateChanged(ChangeEvent event) {
         java.awt.Dimension newExtentSize = ((JViewport)event.getSource()).getExtentSize();
         if (!newExtentSize.equals(lastViewportSize)) {
             zoomToFit();
             lastViewportSize = newExtentSize;
         }
    }
}
