package com.melsaro.diagnostics.client.gui.diagram.swing;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxAbstractToggleAction;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.IPLxView;
import com.melsaro.diagnostics.client.gui.diagram.api.IPLxViewComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;

/**
 * This class is the loox implementation for the diagram view
 * 
 */
public class PLxView extends LxAbstractView implements IPLxView {

	/** Zoom to fit */
	public static final String ZOOM_TO_FIT_ACTION = "zoom-graph-to-fit";
	/** Zoom to fit by width */
	public static final int ZOOM_TO_FIT_BY_WIDTH  = 1;
	/** Zoom to fit by height */
	public static final int ZOOM_TO_FIT_BY_HEIGHT = 2;

	/** The zoom to fit by option */
	private int zoomToFitBy = 0;
	
	/** The actions defined by the view */
	private Map actions;
	
	/** The loox object associated with this view */
	private IPLxViewComponent userData;
	
	/** The drop target for dragging and dropping from outside of the diagram */
	private DropTarget dropTarget;

	/** The diagram listeners */
	private Set listeners = new HashSet();
	
	/** The mouse listener, to handle clicking events */
	private MouseListener mouseListener;

	/** These are in screen dimensions. */
	private static final int VIEW_BUFFER = 5;

	/**
	 * Constructor
	 */
	public PLxView() {
	}
	
	/**
	 * Constructor
	 * @param lxView	The loox view
	 */
	public PLxView(IPLxViewComponent lxView) {
		this(null, lxView);
	}

	/**
	 * Constructor.
	 * 
	 * @param view The view whose graph is taken over, may be null
	 * @param lxView	The loox view
	 */
	public PLxView(LxAbstractView view, IPLxViewComponent lxView) {
		// Taking over the graph of an existing view: the graph is attached here before it is
		// detached from the old view, so it is never without a view.
		if (null != view) {
			// The cast requires the old view's graph to be a PLxGraph.
			PLxGraph graph = (PLxGraph) view.getGraph();
			setGraph(graph);
			graph.removeView(view);
		}
		// userData is set before setView so the component can call back into a fully linked view.
		setUserData(lxView);
		userData.setView(this);
	}
	
	/**
	 * The check against null keeps the mouse listener from being registered twice when addNotify
	 * runs again.
	 */
	private synchronized void addListeners() {
		if (null == mouseListener) {
			mouseListener = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					_mousePressed(e);
				}
			};
			addMouseListener(mouseListener);
		}
	}

	public synchronized void removeListeners() {
		if (null != mouseListener) {
			removeMouseListener(mouseListener);
			mouseListener = null;
		}
	}

    /**
     * {@inheritDoc}
     */
	public void addNotify() {
		super.addNotify();
		addListeners();
	}

    /**
     * {@inheritDoc}
     */
	public void removeNotify() {
		// The listener is removed before the superclass teardown and added again by addNotify, so
		// it exists only while the view is displayed.
		removeListeners();
		super.removeNotify();
	}

	/**
	 * This method initializes the actions used by the view
	 *
	 */
	private synchronized void _initActions() {
		if (null == actions) {
			actions = new HashMap();
			actions.put(	ZOOM_TO_FIT_ACTION, 
							new ZoomToFitAction(ZOOM_TO_FIT_ACTION) );
		}
	}

    /**
     * {@inheritDoc}
     */
	public Action getAction(String actionName) {
		Action ret = null;
		// Actions are created lazily; names not in the local map fall back to the superclass
		// actions.
		if (null == actions)
			_initActions();
		ret = (Action) actions.get(actionName);
		if (null == ret)
			ret = super.getAction(actionName);
		return ret;
	}

	/**
	 * This method sets how to perform the zoom to fit function
	 * 
	 * @param zoomBy	How to zoom the diagram
	 */
	public void setZoomToFitBy(int zoomBy) {
		this.zoomToFitBy = zoomBy;
	}

    /**
     * {@inheritDoc}
     */
	public void setZoomFactor(double zoom) {
		// NaN is ignored, and an unchanged zoom fires no events.
		if (Double.isNaN(zoom))
			return;
		double oldZoom = getZoomFactor();
		if (zoom != oldZoom) {
			super.setZoomFactor(zoom);
			notifyZoomListeners(new ChangeEvent(this));
			firePropertyChange("zoom", oldZoom, zoom);
		}		
	}

	/**
	 * This method adds a listener
	 * 
	 * @param l The listener to add
	 */
	public void addListener(IPLxViewListener l) {
		synchronized(listeners) {
			listeners.add(l);
		}		
	}

	/**
	 * This method removes a listener
	 * 
	 * @param l The listener to remove
	 */
	public void removeListener(IPLxViewListener l) {
		synchronized(listeners) {
			listeners.remove(l);
		}		
	}
	
	/**
	 * This method notifies zoom listeners
	 * 
	 * @param e The zoom change event
	 */
	protected void notifyZoomListeners(ChangeEvent e) {
		// Null is possible because the constructor sets the zoom before user data is assigned.
		if (null != userData) // (The view is instantiated before the user data is set.)
			userData.setZoomLevel(getZoomFactor());
		// Listeners are called while the lock is held, so a listener that adds or removes
		// listeners on another thread will block until this finishes.
		synchronized(listeners) {
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((IPLxViewListener)i.next()).zoomChanged(e);
			}
		}		
	}
	
	/**
	 * This method notifies listeners when the user has right-clicked
	 * 
	 * @param shape The component over which the user right-clicked
	 * @param me	The mouse event
	 */
	public void rightClick(IShape shape, MouseEvent me) {
		synchronized(listeners) {
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				((IPLxViewListener)i.next()).rightClick(shape, me);
			}
		}		
	}
	
	/**
	 * Intercepts the mouse event
	 * 
	 * @param e The mouse event
	 */
	private void _mousePressed(MouseEvent e) {
		LxComponent lxc = getLxComponentAt(e.getX(), e.getY());
		IShape shape = null;
		if (lxc != null)
			shape = (IShape) lxc.getUserData();
		if (null != shape) {
			// Without Control or Shift the click replaces the selection; with either, the shape is
			// added to it.
			if (!(e.isControlDown() || e.isShiftDown())) {
				PLxGraph graph = (PLxGraph)getGraph();
				graph.clearSelection();
			}
			shape.setSelected(true);
		}
	}

	/**
	 * This method gets the native container
	 * 
	 * @return The native container
	 */
	public Container getTheNativeContainer() {
		Container c = getParent();
		// Walks up past lightweight containers to the first heavyweight one, or null if there is
		// none.
		while (null != c && c.isLightweight())
			c = c.getParent();
			
			return c;
	}

	/**
	 * Requests the focus for this view
	 * 
	 * @return True if focus was successful, false otherwise
	 */
	public boolean requestFocusInWindow() {
		// When the normal request fails, focus is requested again once the view sits under a
		// heavyweight component.
		if (super.requestFocusInWindow())
			return true;

		if (isDisplayable() && null != getTheNativeContainer()) {
			requestFocus();
			return true;
		}
		return false;
	}

    /**
     * {@inheritDoc}
     */
	public void setUserData(IPLxViewComponent anLxView) {
		userData = anLxView;
	}
	
    /**
     * {@inheritDoc}
     */
	public IPLxViewComponent getUserData() {
		return userData;
	}

    /**
     * {@inheritDoc}
     */
	public Rectangle computeBounds() {
		LxAbstractGraph graph = getGraph();
		LxComponent[] components = graph.getComponents();
		Rectangle2D bounds2D = computeBounds(components);
		return bounds2D.getBounds();
	}
	
    /**
     * {@inheritDoc}
     */
	public Rectangle2D computeBounds(LxComponent[] components) {
		// The unscaled bounds are multiplied by the current zoom; for example, x=10 and width=200
		// at zoom 1.5 give x=15 and width=300.
		Rectangle2D bounds = computeUnscaledBounds(components);
		double zoom = getZoomFactor();
		double x = bounds.getX()		* zoom;
		double y = bounds.getY()		* zoom;
		double width = bounds.getWidth()	* zoom;
		double height = bounds.getHeight()* zoom;
		bounds.setRect(x, y, width, height);
		return bounds;
	}

	private Rectangle2D computeUnscaledBounds() {
		LxAbstractGraph graph = getGraph();
		LxComponent[] components = graph.getComponents();
		return computeUnscaledBounds(components);
	}
	
	private Rectangle2D computeUnscaledBounds(LxComponent[] components) {
		// With no visible components the result has MAX_VALUE corners and a negative width and
		// height.
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		// MIN_VALUE is the smallest positive double, not a negative one, so coordinates at or
		// below zero never raise the maximum.
		double maxX = Double.MIN_VALUE;
		double maxY = Double.MIN_VALUE;
		Rectangle2D compBounds;
		for (int i = 0; i < components.length; i++) {
			// Hidden components do not add to the bounds.
			if(components[i].isVisible()) {
				compBounds  = components[i].getBounds2D();
				minX = Math.min(minX, compBounds.getX());
				minY = Math.min(minY, compBounds.getY());
				maxX = Math.max(maxX, compBounds.getMaxX());
				maxY = Math.max(maxY, compBounds.getMaxY());
			}
		}
		Rectangle2D.Double bounds = new Rectangle2D.Double(	minX,
															minY,
															maxX - minX,
															maxY - minY);
		return bounds;
	}

	/**
	 * This method gets the ancestor that is a direct child of a tabbed pane, if any
	 * 
	 * @param c The component to start with
	 * @return The child of the tabbed pane, if any. Null if none
	 */
	protected Component getTabbedPaneChild(Component c) {
		// Returns the ancestor, or the component itself, whose parent is a tabbed pane; returns
		// null if there is none.
		while (null != c && !(c.getParent() instanceof JTabbedPane))
			c = c.getParent();
		return c;
	}

	/**
	 * This method is just an override for painting to handle tabbed panes
	 */
	public void paintSelection(LxComponent comp, Graphics2D g2) {
		// In a tabbed pane, the selection is painted only when this view's tab is the selected
		// one; outside a tabbed pane it is always painted.
		Component c = getTabbedPaneChild(this);
		if (null == c) {
			super.paintSelection(comp, g2);
			return;
		}
		
		JTabbedPane p = (JTabbedPane) c.getParent();
		if (null != p && p.getSelectedComponent().equals(c))
			super.paintSelection(comp, g2);
	}


	/**
	 * This method is just an override for painting to handle tabbed panes
	 */
	public void paintSelection(	LxComponent comp, 
								Graphics2D g2, 
								Point2D center, 
								Dimension2D size ) {
		Component c = getTabbedPaneChild(this);
		if (null == c) {
			super.paintSelection(comp, g2, center, size);
			return;
		}
		
		JTabbedPane p = (JTabbedPane) c.getParent();
		if (null != p && p.getSelectedComponent().equals(c))
			super.paintSelection(comp, g2, center, size);
	}


	/**
	 * This method is just an override for painting to handle tabbed panes
	 */
	public void paintSelection(Graphics2D g2) {
		Component c = getTabbedPaneChild(this);
		if (null == c) {
			super.paintSelection(g2);
			return;
		}
		
		JTabbedPane p = (JTabbedPane) c.getParent();
		if (null != p && p.getSelectedComponent().equals(c))
			super.paintSelection(g2);
	}
	
	/**
	 * This class handles the magnifying of the diagram
	 */
	private class ZoomToFitAction extends LxAbstractToggleAction {

		/**
		 * Constructor
		 * 
		 * @param name The name of the action
		 */
		public ZoomToFitAction(String name) {
			super(	name, 
					null, null, null, null, null, null, 
					false, 
					true );
			setOriginalLabel("Zoom to fit");
			setOriginalTooltip("Zoom the current graph to fit all components");
			setToggleLabel(getOriginalLabel());
			setToggleTooltip(getOriginalTooltip());
		}
		
    	/**
    	 * {@inheritDoc}
    	 */
		public void processAction(ActionEvent event) {
			Component c = PLxView.this.getParent();
			while (null != c && !(c instanceof JViewport))
				c = c.getParent();
			if (null == c)
				return;

			JViewport viewport = (JViewport) c;
			// The cast assumes the viewport sits directly inside a scroll pane.
			JScrollPane scrollPane = (JScrollPane) viewport.getParent();
			JScrollBar horizBar = scrollPane.getHorizontalScrollBar();
			JScrollBar vertBar = scrollPane.getVerticalScrollBar();
			Rectangle2D graphBounds = PLxView.this.computeUnscaledBounds();
			Dimension viewBounds = viewport.getExtentSize();
			// The 5 pixel buffer is taken from the visible area, and space now taken by visible
			// scroll bars is added back since fitting may hide them.
			viewBounds.height -= VIEW_BUFFER;
			viewBounds.width -= VIEW_BUFFER;
			if (horizBar.isVisible())
				viewBounds.height += horizBar.getHeight();
			if (vertBar.isVisible())
				viewBounds.width += vertBar.getWidth();
			// For example, a 495 pixel width and a 990 unit graph give a width zoom of 0.5.
			double widthZoom = viewBounds.getWidth() / graphBounds.getWidth();
			double heightZoom = viewBounds.getHeight() / graphBounds.getHeight();

			// A zero or negative ratio, such as from an empty graph's bounds, leaves the zoom as
			// it is.
			if (widthZoom <= 0 || heightZoom <= 0)
				return;
			// zoomToFitBy is a bit mask: 1 fits the width, 2 the height, and 3 takes the smaller
			// of the two. With 0 the zoom stays MAX_VALUE and nothing changes.
			double zoomFactor = Double.MAX_VALUE;
			if ((zoomToFitBy & ZOOM_TO_FIT_BY_WIDTH) != 0) {
				zoomFactor = Math.min(widthZoom, zoomFactor);
			}
			if ((zoomToFitBy & ZOOM_TO_FIT_BY_HEIGHT) != 0) {
				zoomFactor = Math.min(heightZoom, zoomFactor);
			}
			if (zoomFactor < Double.MAX_VALUE
					&& zoomFactor != PLxView.this.getZoomFactor()) {
				PLxView.this.setZoomFactor(zoomFactor);
				PLxView.this.fitToGraph(VIEW_BUFFER, VIEW_BUFFER);
				// Scrolls so that the graph's scaled top-left corner comes into view.
				int visibleGraphX = (int) (graphBounds.getX() * zoomFactor);
				int visibleGraphY = (int) (graphBounds.getY() * zoomFactor);
				Rectangle visible = new Rectangle(visibleGraphX, visibleGraphY,
						(int) viewBounds.getWidth(), (int) viewBounds.getHeight());
				PLxView.this.scrollRectToVisible(visible);
			}
			// The toggle is always marked as on, even when the zoom did not change.
			setState(true);
		}
	}

}
