package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractGraph;
import com.loox.jloox.LxAbstractLink;
import com.loox.jloox.LxAbstractView;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxContainer;
import com.loox.jloox.LxContainerAdapter;
import com.loox.jloox.LxContainerEvent;
import com.loox.jloox.LxContainerListener;
import com.loox.jloox.LxLink;
import com.loox.jloox.LxText;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagramComponentListener;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagramController;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagramListener;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagramShapeListener;
import com.melsaro.diagnostics.client.gui.diagram.api.IModelGlyph;
import com.melsaro.diagnostics.client.gui.diagram.api.IPLxGraphComponent;
import com.melsaro.diagnostics.client.gui.diagram.api.IPLxView;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IViewport;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.client.gui.diagram.swing.PLxGraph;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.SwingUtilities;

public class Diagram extends ModelGlyph implements IDiagram, IPLxGraphComponent {
    // stuff for serialization
    static final long			serialVersionUID					= -4970940120540829436L;
    private List				shapes;
    private List				viewports;
    protected List				properties;
    private transient IDiagramController				controller;
    private transient IDiagramComponentListener				componentListener					= null;
    private transient IDiagramShapeListener				shapeListener						= null;
    private transient Object lxContainerListener;
    private transient Map shapeClassMap;
    /**
     * -1 means no change has been recorded since creation or loading.
     */
    private transient long firstModifiedTime = -1L;
    private transient long lastModifiedTime = -1L;
    /**
     * Starts true, so a newly built diagram is written on its first persist() even if nothing
     * changed.
     */
    private transient boolean		isModified							= true;
    protected transient boolean				isInitialized						= false;
    private transient ComponentShape	newParentShape;
    private transient Object persistenceLock = new Object();
    private transient ArrayList listeners;
    /**
     * Not transient, so this flag is saved with the diagram and restored by readObject.
     */
    private boolean hasCpuData = false;

    public Diagram() {
        initialize();
    }

    protected void initialize() {
        shapeClassMap = new HashMap();
        shapes = new ArrayList();
        viewports = new ArrayList();
        properties = new ArrayList();
        addDefaultProperties();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField	fields = in.readFields();
        ObjectStreamClass			streamClass;
        streamClass = fields.getObjectStreamClass();
        // getField returns null when the stream's class description has no such field. A stream
        // with otherShapes keeps its shapes in three separate lists rather than one shapes list.
        if (streamClass.getField("otherShapes") != null) {
            shapes = new ArrayList();
            List list = (List) fields.get("otherShapes", null);
            if (list != null) {
                shapes.addAll(list);
            }
            list = (List) fields.get("componentShapes", null);
            if (list != null) {
                shapes.addAll(list);
            }
            list = (List) fields.get("connectorShapes", null);
            if (list != null) {
                shapes.addAll(list);
            }
            // The three lists are joined in a fixed order (other, component, connector), so they
            // must be re-sorted by stack order to restore the drawing order.
            ensureSortOrder();
        } else {
            shapes = (List) fields.get("shapes", null);
            if (shapes == null) {
                shapes = new ArrayList();
            }
        }
        // The default of false applies when the stream has no hasCpuData field.
        hasCpuData = fields.get("hasCpuData", false);
        viewports = (List) fields.get("viewports", null);
        if (viewports == null) {
            viewports = new ArrayList();
        }
        // Default properties are added only when the stream carries no properties list. A stored
        // list, even an empty one, is kept as it is.
        properties = (List) fields.get("properties", null);
        if (properties == null) {
            properties = new ArrayList();
            addDefaultProperties();
        }
        // Field initializers of transient fields do not run during deserialization, so the lock is
        // recreated here. Without it, persist() would synchronize on null and throw a
        // NullPointerException.
        persistenceLock = new Object();
        // A freshly loaded diagram counts as unchanged, so persist() skips it until something is
        // edited. Clearing isInitialized lets initializeGraph() build the UI objects again.
        isModified = false;
        firstModifiedTime = -1L;
        lastModifiedTime = -1L;
        isInitialized = false;
        shapeClassMap = new HashMap();
    }

    public Object clone() {
        return null;
    }

    public void setController(IDiagramController idc) {
        controller = idc;
    }

    protected void addDefaultProperties() {
        // subclasses can override
    }

    public IModifierProperty[] getProperties() {
        // Returns a new array each time; changing it does not change the properties list.
        return (IModifierProperty[]) properties.toArray(new IModifierProperty[0]);
    }

    public void propertiesInit() {
    }

    public void propertiesCanceled() {
    }

    public void propertiesUpdated() {
    }

    public void addProperty(IModifierProperty property) {
        // Duplicates are detected with equals(), so an equal property is not added twice.
        if (!properties.contains(property)) {
            properties.add(property);
        }
    }

    public void removeProperty(IModifierProperty property) {
        properties.remove(property);
    }

    public void setComponentListener(IDiagramComponentListener listener) {
        componentListener = listener;
    }

    public void setShapeListener(IDiagramShapeListener listener) {
        shapeListener = listener;
    }

    public IDiagramShapeListener getShapeListener() {
        return shapeListener;
    }

    public void addDiagramListener(IDiagramListener listener) {
        if (null == listeners) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    public boolean dropAllowed(Object ob) {
        return false;
    }

    public void viewClosed() {
        // The diagram closes only once no viewport still holds a UI object. With no viewports at
        // all, it closes at once.
        boolean allViewsClosed = true;
        Iterator i = getViewportIterator();
        while (i.hasNext()) {
            Viewport	view = (Viewport) i.next();
            if (view.getUiObject() != null) {
                allViewsClosed = false;
                break;
            }
        }
        if (allViewsClosed) {
            close();
        }
    }

    public void close() {
        Shape		shape;
        Iterator	i;
        i = getShapeIterator();
        while (i.hasNext()) {
            shape = (Shape) i.next();
            shape.close();
        }
        // The UI object is detached before cleanUp, which also removes the container listener. Any
        // removal events raised while the graph is cleaned up then no longer reach
        // lx_componentRemoved and cannot take shapes out of the diagram.
        LxAbstractGraph graph = (LxAbstractGraph) getUiObject();
        if (graph != null) {
            setUiObject(null);
            graph.setBlinking(false);
            graph.setAnimated(false);
            graph.cleanUp();
        }
        componentListener = null;
        shapeListener = null;
    }

    public void setName(String aName) {
        super.setName(aName);
        Iterator viewportIterator = getViewportIterator();
        if (viewportIterator != null) {
            while (viewportIterator.hasNext()) {
                Viewport viewport = (Viewport) viewportIterator.next();
                // Only visible viewports refresh their displayed name.
                if (!viewport.isVisible()) {
                    continue;
                }
                viewport.updateName();
            }
        }
        _objectChanged();
    }

    public Iterator getViewportIterator() {
        if (viewports == null) {
            return null;
        }
        return viewports.iterator();
    }

    public IViewport getViewport(int index) {
        return (IViewport) viewports.get(index);
    }

    public int getViewportIndex(IViewport viewport) {
        return viewports.indexOf(viewport);
    }

    public int getViewportCount() {
        return viewports.size();
    }

    public IViewport newViewport() {
        Viewport newViewport = new Viewport(this);
        viewports.add(newViewport);
        // The name uses the count after adding, so the third viewport is named "View 3".
        newViewport.setName("View " + viewports.size());
        _objectChanged();
        return newViewport;
    }

    public void removeViewport(Viewport aViewport) {
        viewports.remove(aViewport);
        _objectChanged();
    }

    public IShape newShape(String shapeClassName) throws ClassNotFoundException {
        // Classes registered in shapeClassMap take priority over loading by name.
        Class c = (Class) shapeClassMap.get(shapeClassName);
        if (c == null) {
            c = Class.forName(shapeClassName);
        }
        return newShape(c, (LxComponent) null);
    }

    public IShape newShape(Class shapeClass) {
        return newShape(shapeClass, (LxComponent) null);
    }

    public IShape newShape(Class shapeClass, String shapeName) {
        IShape shape = newShape(shapeClass, (LxComponent) null);
        shape.setName(shapeName);
        return shape;
    }

    public IShape newShape(Class shapeClass, LxComponent uiObject) {
        IShape shape = null;
        try {
            // The shape class needs an accessible no-argument constructor.
            shape = (IShape) shapeClass.newInstance();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        } catch (InstantiationException ie) {
            ie.printStackTrace();
        }
        if (uiObject != null) {
            shape.setUiObject(uiObject);
        }
        addShape(shape);
        return shape;
    }

    public void addShape(IShape shape) {
        // The shape is pointed at this diagram even when it is already listed. A duplicate is not
        // added again and does not mark the diagram as modified.
        shape.setDiagram(this);
        if (!shapes.contains(shape)) {
            shapes.add(shape);
            _objectChanged();
        }
    }

    public void removeShape(IShape shape) {
        // The diagram is marked modified even if the shape was not in the list.
        shapes.remove(shape);
        shape.setDiagram(null);
        _objectChanged();
    }

    /**
     * This iterates the live list, so changes made through the iterator change the diagram
     * directly.
     */
    public ListIterator getShapeIterator() {
        return shapes.listIterator();
    }

    public int getShapeCount() {
        return shapes.size();
    }

    public void setAllVisible(boolean visible) {
        Shape	shape;
        Iterator i = getShapeIterator();
        while (i.hasNext()) {
            shape = (Shape) i.next();
            shape.setVisible(visible);
        }
    }

    public void clearSelection() {
        LxAbstractGraph graph = (LxAbstractGraph) getUiObject();
        if (null != graph) {
            if (graph instanceof PLxGraph) {
                ((PLxGraph) graph).clearSelection();
            }
        }
    }

    // Scroll to make the first selected object visible
    public void scrollSelectedToVisible() {
        LxAbstractGraph graph = (LxAbstractGraph) getUiObject();
        if (graph != null && graph.getSelectedObjectCount() > 0) {
            LxComponent selected = graph.getSelectedObject(0);
            if (selected != null) {
                // The selected component's user data must be an IShape or null.
                IShape shape = (IShape) selected.getUserData();
                scrollToVisible(shape);
            }
        }
    }

    // Scroll to make the passed shape visible
    public void scrollToVisible(IShape shape) {
        // Shapes that belong to another diagram are ignored.
        if (shape == null || shape.getDiagram() != this) {
            return;
        }
        Iterator i = getViewportIterator();
        while (i.hasNext()) {
            Viewport v = (Viewport) i.next();
            v.scrollToVisible(shape);
        }

    }

    public void addLxComponent(LxComponent cmp) {
        LxAbstractGraph graph = (LxAbstractGraph) getUiObject();
        if (null != graph) {
            // make sure the graph is up to date
            SwingRunnable graphAdder = new SwingRunnable() {
                        protected void doSwingWork() {
                            graph.add(cmp);
                        }
                    };
            // The graph is changed only on the Swing thread.
            SwingThreader.callInSwingThread(graphAdder);
        }
    }

    public void updateShape(final Shape shape) {
        LxAbstractGraph graph = (LxAbstractGraph) getUiObject();
        if (null != graph) {
            // the updater is created but never run
            Runnable	graphUpdater = new Runnable() {
                        public void run() {
                            shape.updateShape(graph);
                        }
                    };
        }
    }

    /**
     * This needs to be called whenever a change occurs within the diagram that
     * results in a change of state for this diagram and will set the modified flag on
     * this object.
     * Needed for change detection for persistence.
     * @see #persist()
     */
    protected void _objectChanged() {
        setModified(true);
    }

    /**
     * Sets the modified flag of this diagram.   The modification times are only
     * recorded if the diagram is initialized.
     * @see #isInitialized()
     */
    public synchronized void setModified(boolean v) {
        // Times are recorded only for changes made after initialization and only when setting the
        // flag. firstModifiedTime stays at the first change since the flag was last cleared. For
        // example, changes at 1000 and then 1500 give first=1000 and last=1500. Clearing the flag
        // leaves both times untouched.
        if (isInitialized() && v) {
            lastModifiedTime = System.currentTimeMillis();
            if (!isModified) {
                firstModifiedTime = lastModifiedTime;
            }
        }
        isModified = v;
    }

    /**
     * <code>true</code> if this diagram has had changes since it was either loaded or
     * persisted
     */
    public synchronized boolean isModified() {
        return isModified;
    }

    public long getFirstModifiedTime() {
        return firstModifiedTime;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public synchronized void setInitialized(boolean v) {
        isInitialized = v;
    }

    public synchronized boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Non-link shapes get their UI objects first, so both ends exist in the graph before any link
     * is attached to them.
     */
    public void initializeGraph() {
        synchronized (this) {
            if (isInitialized) {
                return;
            }
        }
        LxAbstractGraph graph = (LxAbstractGraph) getUiObject();
        ArrayList	linkList = new ArrayList();
        Shape		shape;
        Shape		source;
        Shape		target;
        LinkShape	linkShape;
        Iterator	i;
        i = getShapeIterator();
        while (i.hasNext()) {
            shape = (Shape) i.next();
            if (shape instanceof LinkShape) {
                linkList.add(shape);
            } else {
                // Tell the shape to create its UI object
                shape.updateShape(graph);
            }
        }
        i = linkList.iterator();
        while (i.hasNext()) {
            linkShape = (LinkShape) i.next();
            // Make sure both ends of the link exist in the diagram's shapes
            source = (Shape) linkShape.getSource();
            // Links whose source or target is not among this diagram's shapes are dropped. This is
            // safe while looping because the loop walks linkList, not shapes.
            if (!shapes.contains(source)) {
                removeShape(linkShape);
                continue;
            }
            target = (Shape) linkShape.getTarget();
            if (!shapes.contains(target)) {
                removeShape(linkShape);
                continue;
            }
            // Links are updated after all other shapes
            linkShape.updateShape(graph);
        }
        // removeShape() above sets the modified flag and records no times, because the diagram is
        // not yet initialized. This call clears the flag again, so pruning dangling links does not
        // by itself mark the diagram as changed.
        setInitialized(true);
        setModified(false);
    }

    /**
     * Persist ourselves iff we are modified.   Calls the controller to get the
     * file name for the persistence operation.
     */
    public void persist()
            throws IOException, InterruptedException {
        // Serializes concurrent persist calls so that one file write finishes before the next
        // check of the modified flag. setController() must have been called before this point.
        synchronized (persistenceLock) {
            if (!isModified()) {
                return;
            }
            // A null file name from the controller means the diagram is not written this time and
            // stays modified.
            String fileName = controller.shouldPersist(this);
            if (null != fileName) {
                // write object to fileName
                FileOutputStream fos = new FileOutputStream(fileName);
                FileChannel fc = fos.getChannel();
                try {
                    persist(Channels.newOutputStream(fc));
                } finally {
                    // Closing the stream also closes the channel obtained from it.
                    fos.close();
                }
                controller.persistComplete(this);
                // The flag is cleared only after a successful write and persistComplete. If either
                // throws, the diagram stays modified and the next persist() tries again.
                setModified(false);
            }
        }
    }

    /**
     * Persists the diagram to the outputstream
     */
    public void persist(OutputStream outputStream)
            throws IOException, InterruptedException {
        ObjectOutputStream	out;
        // Shapes are written in stacking order, so a reloaded list is already sorted.
        ensureSortOrder();
        out = new ObjectOutputStream(outputStream);
        out.writeObject(this);
        // This closes the caller's stream as well.
        out.close();
    }

    /**
     * Obtain an IDiagram from the persisted stream
     *
     * @param fileName name of the file to obtain
     */
    public static IDiagram loadDiagram(String fileName)
            throws IOException {
        IDiagram				ret = null;
        FileChannel	fc = null;
        try {
            FileInputStream	fis = new FileInputStream(fileName);
            fc = fis.getChannel();
            InputStream channelIn = Channels.newInputStream(fc);
            // Any failure, including a wrong class or a cast failure, reaches the caller only as
            // an IOException carrying the message. The full exception goes only to the log.
            ObjectInputStream	in = new DiagramObjectInputStream(channelIn);
            ret = (IDiagram) in.readObject();
            in.close();
        } catch (Exception e) {
            LoggerManager.severe("com.melsaro.opal.common.gui.diagram", "Unable to deserialize diagram", e);
            throw new IOException("Unable to deserialize diagram : " + e.getMessage());
        } finally {
            // The channel is closed on the failure path as well as the success path. An error
            // while closing is ignored so that it cannot hide the original exception.
            if (null != fc) {
                try {
                    fc.close();
                } catch (IOException ioe) {
                }
            }
        }
        return ret;
    }

    /**
     * Sorts ascending by stack order; for example, orders 3,1,2 become 1,2,3. Arrays.sort on
     * objects is stable, so shapes with equal orders keep their current relative order. The shapes
     * field is replaced by a new list, so iterators taken earlier still walk the old one.
     */
    private void ensureSortOrder() {
        Comparator	compare = new Comparator() {
                    public int compare(Object o1, Object o2) {
                        Shape	s1 = (Shape) o1;
                        Shape	s2 = (Shape) o2;
                        if (s1.getStackOrder() > s2.getStackOrder()) {
                            return 1;
                        } else if (s1.getStackOrder() < s2.getStackOrder()) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                };
        Shape[]		shapeArray = (Shape[]) shapes.toArray(new Shape[0]);
        // Ensure that the stacking order value of the shapes is accurate
        for (int i = 0; i < shapeArray.length; i++) {
            shapeArray[i].updateStackOrder();
        }
        Arrays.sort(shapeArray, compare);
        shapes = new ArrayList();
        for (int i = 0; i < shapeArray.length; i++) {
            shapes.add(shapeArray[i]);
        }
    }

    /**
     * The listener is detached from the old graph before a new one is attached. Only one graph at
     * a time reports to this diagram, and events from a replaced graph stop arriving.
     */
    public void setUiObject(Object uiObject) {
        Object oldUiObject = getUiObject();
        if (oldUiObject != null && oldUiObject instanceof LxAbstractGraph) {
            LxAbstractGraph graph = (LxAbstractGraph) oldUiObject;
            graph.removeContainerListener((LxContainerListener) lxContainerListener);
            lxContainerListener = null;
        }
        super.setUiObject(uiObject);
        if (uiObject != null && uiObject instanceof LxAbstractGraph) {
            LxAbstractGraph graph = (LxAbstractGraph) uiObject;
            lxContainerListener = new LxContainerAdapter() {
                        public void componentAdded(LxContainerEvent lce) {
                            Diagram.this.lx_componentAdded(lce);
                        }

                        public void componentRemoved(LxContainerEvent lce) {
                            Diagram.this.lx_componentRemoved(lce);
                        }

                        public void componentRestacked(LxContainerEvent lce) {
                            Diagram.this.lx_componentRestacked(lce);
                        }
                    };
            graph.addContainerListener((LxContainerListener) lxContainerListener);
        }
    }

    protected Object _createModelFor(Object cmp) {
        return null;
    }

    /**
     * The listener is asked first, and the subclass hook is used only when the listener returns
     * null. The result is null if neither supplies a model.
     */
    public final Object createModelFor(Object cmp) {
        Object	model = null;
        if (componentListener != null) {
            model = componentListener.createModelForNewComponent(cmp);
        }
        if (model == null) {
            // This allows a subclass to handle it
            model = _createModelFor(cmp);
        }
        return model;
    }

    public void rightClick(IShape shape, MouseEvent me) {
        Iterator i = getViewportIterator();
        IViewport		viewport;
        IPLxView view;
        while (i.hasNext()) {
            viewport = (IViewport) i.next();
            view = viewport.getView();
            if (view != null) {
                view.rightClick(shape, me);
            }
        }
    }

    public void lx_componentAdded(LxContainerEvent lce) {
        boolean modelAlreadyExists = false;
        Object	newModel;
        Shape	shape;
        LxLink	link;
        LxComponent	cmp = lce.getComponent();
        LxAbstractGraph graph = cmp.getGraph();
        IModelGlyph.IModelElement item = null;
        // ignore text
        if (cmp instanceof LxText) {
            return;
        }
        Object uData = cmp.getUserData();
        // Components whose user data is something other than a Shape belong to other code and are
        // left alone.
        if (uData != null && !(uData instanceof Shape)) {
            return;
        }
        shape = (Shape) uData;
        if (null != shape) {
            modelAlreadyExists = true;
        }
        if (cmp instanceof LxLink) {
            link = (LxLink) cmp;
            link.setStartOnBorder(true);
        }
        // An existing shape wins: the component takes the shape's visibility rather than the other
        // way round.
        if (modelAlreadyExists) {
            // Make sure the component is visible
            cmp.setVisible(shape.isVisible());
        } else {
            newModel = createModelFor(cmp);
            // Find a shape for this object
            if (shape == null) {
                shape = (Shape) ShapeUtil.createShapeFor(newModel, cmp, this);
            }
            // Do not use the new component if a valid shape cannot be determined
            if (shape != null) {
                shape.setVisible(cmp.isVisible());
                shape.updateShape(graph);
            }
        }
    }

    public void lx_componentRemoved(LxContainerEvent lce) {
        LxComponent	cmp = lce.getComponent();
        LxContainer graph = lce.getContainer();
        Object		uData = cmp.getUserData();
        Shape		shape;
        if (uData != null && uData instanceof Shape) {
            shape = (Shape) uData;
            // The shape is removed only when the component left its own graph and is still the
            // shape's current UI object. Removals from another container, or of a UI object that
            // has since been replaced, leave the shape in place. The shape itself is notified in
            // every case.
            if (graph == cmp.getGraph() && cmp == shape.getUiObject()) {
                removeShape(shape);
            }
            shape.lx_componentRemoved(lce);
        }
    }

    public void lx_componentRestacked(LxContainerEvent lce) {
        LxComponent	cmp = lce.getComponent();
        LxContainer graph = lce.getContainer();
        Object		uData = cmp.getUserData();
        Shape		shape;
        if (uData != null && uData instanceof Shape) {
            shape = (Shape) uData;
            shape.lx_componentRestacked(lce);
        }
        // update the stacking order number of each shape
        LxComponent[]	cs = graph.getComponents();
        for (int i = 0; i < cs.length; i++) {
            uData = cs[i].getUserData();
            if (uData instanceof Shape) {
                ((Shape) uData).setStackOrder(i);
            }
        }
    }

    // UI Interaction support methods for drag and drop
    // Called when a drag begins to determine if the parent can be changed and
    // then sets the new color of the parent if applicable.   Note that this only
    // works if the toDrop is using the ComponentShape shape.
    /**
     *
     * @param toDrop The LxComponent being moved inside the graph.   This must be the LxComponent,
     * not the shape.
     * @param location The point in the graph at which the object is now positioned.  Only
     * used if toDrop is null.
     */
    public void checkForNewContainer(Object toDrop, IViewport view, Point location) {
        ComponentShape	dropShape = null;
        LxComponent	dropCmp = null;
        if (toDrop != null) {
            dropCmp = (LxComponent) toDrop;
            Object		toDropData = dropCmp.getUserData();
            if (toDropData != null && toDropData instanceof ComponentShape) {
                dropShape = (ComponentShape) toDropData;
            }
        }
        // If the component was going to get a new parent, stop it.
        if (newParentShape != null) {
            newParentShape.setContainmentVisible(false);
            newParentShape = null;
        } else
        // No new parent, so the moved component shape must be lowered back to below its parent
        if (dropShape != null) {
            dropShape.lower();
        }

        Point		center = location;
        // A dropped component's own center overrides the given location.
        if (dropCmp != null) {
            center = new Point();
            dropCmp.getCenter(center);
        }
        // the source view is never assigned, so the graph is always used for lookup
        LxAbstractView	sourceView = null;
        if (null != view) {
            view.getView();
        }
        LxComponent		pCmp = null;
        if (sourceView != null) {
            pCmp = sourceView.getLxComponentAt(center);
        } else if (dropCmp != null) {
            LxAbstractGraph g = dropCmp.getGraph();
            pCmp = g.getComponentAt(center);
        }
        // If alt key is pressed, then attempt to parent the dropped component to the
        // component shape under the dropped location.
        // Use the top-most component at the insertion point as the parent; but do not
        // select the component itself if it has just been dropped onto the parent.
        if (view == null || !view.isAltPressed()) {
            return;
        }
        if (pCmp == null || (dropCmp != null && pCmp == dropCmp)) {
            return;
        }
        Object			uData = pCmp.getUserData();
        if (uData == null || !(uData instanceof ComponentShape)) {
            return;
        }
        // If the potential parent is already a parent or a child of the dropped shape,
        // then do nothing.  This also prevents cyclic grandparenting
        ComponentShape	potentialParentShape = (ComponentShape) uData;
        // hasChild is checked recursively, so a descendant at any depth is rejected as the new
        // parent.
        if (dropShape != null && (dropShape.hasParent(potentialParentShape, false)
                || dropShape.hasChild(potentialParentShape, true))) {
            return;
        }
        // Valid parent found
        newParentShape = potentialParentShape;
        newParentShape.setContainmentVisible(true);
    }

    // Called by componentShape to determine if a parent can be changed via drags/drops
    public void setNewContainer(ComponentShape newShape) {
        newParentShape = newShape;
    }

    // Called when a dropping is complete to set the parent of the dropped element
    /**
     *
     * @param toDrop The LxComponent dropped, or null if something else (anything) was
     * dropped like a shape
     */
    public void finishNewContainer(Object toDrop, IViewport view) {
        try {
            if (toDrop == null) {
                return;
            }
            LxComponent dropCmp = (LxComponent) toDrop;
            Object	toDropData = dropCmp.getUserData();
            if (toDropData == null || !(toDropData instanceof ComponentShape)) {
                return;
            }
            ComponentShape	dropShape = (ComponentShape) toDropData;
            // Bring the component to the back so it appears behind the parent when
            // placed at its old location
            dropShape.lower();
            LxComponent		componentAtPoint;
            // If the component was not dropped onto another component, forget it.
            componentAtPoint = dropCmp.getGraph().getComponentAt(dropCmp.getCenter());
            if (componentAtPoint == null) {
                return;
            }
            // Show the component on top again
            dropShape.raise();
            // Should any parent/child relationships be set up?
            if (view == null || !view.isAltPressed()) {
                return;
            }
            Object			shapeAtPoint = componentAtPoint.getUserData();
            if (newParentShape != null) {
                // Change the parent if possible
                LoggerManager.severe("com.melsaro.opal.common.gui.diagram", "TODO:  child/parent not translated to the new model.");
                newParentShape.addChild(dropShape);
                // make sure the new size matches the dropped child
                if (SwingUtilities.isEventDispatchThread()) {
                    final ComponentShape immutable = newParentShape;
                    SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    immutable.resizeToMatch(dropShape);
                                }
                            });
                }
                // Try to parent any links to the dropped shape if both ends have a common parent
                LxComponent toCheck = dropCmp;
                Iterator childIterator = dropShape.getChildIterator();
                try {
                    // Visits the dropped component and then each child that has a UI object.
                    // Children without one are skipped, and the loop ends when the children run
                    // out.
                    do {
                        // Make sure both ends of the shared link are children of the parent
                        LxAbstractLink[] links = dropCmp.getGraph().getLinks(toCheck);
                        // Find any links that are also children of the parent
                        for (int i = 0; i < links.length; i++) {
                            LxComponent	otherComponent = null;
                            if (links[i].getHandle1().getComponent() == toCheck) {
                                otherComponent = links[i].getHandle2().getComponent();
                            } else if (links[i].getHandle2().getComponent() == toCheck) {
                                otherComponent = links[i].getHandle1().getComponent();
                            }
                            if (otherComponent == null) {
                                continue;
                            }
                            Object otherData = otherComponent.getUserData();
                            if (otherData == null || !(otherData instanceof Shape)) {
                                continue;
                            }
                            Shape otherShape = (Shape) otherData;
                            // If the other end has a common parent, parent the link
                            if (!(links[i].getUserData() instanceof LinkShape)) {
                                continue;
                            }
                            LinkShape linkShape = (LinkShape) links[i].getUserData();
                            // A link is placed under the new parent only when its other end is
                            // somewhere inside that parent.
                            if (newParentShape.hasChild(otherShape, true)) {
                                newParentShape.addChild(linkShape);
                            } else {
                                // If no shared base parent exists, force no parent as a last resort
                                Shape	sharedParent = dropShape.getSharedBaseParent(otherShape);
                                if (sharedParent == null) {
                                    linkShape.setParent(null);
                                }
                            }
                        }
                        Shape child;
                        toCheck = null;
                        while (toCheck == null && childIterator.hasNext()) {
                            child = (Shape) childIterator.next();
                            toCheck = (LxComponent) child.getUiObject();
                        }
                    } while (toCheck != null);
                } finally {
                    Shape child;
                    toCheck = null;
                    while (toCheck == null && childIterator.hasNext()) {
                        child = (Shape) childIterator.next();
                        toCheck = (LxComponent) child.getUiObject();
                    }
                }
                return;
            }
            // Fall through to here if no new parent was determined. Was there originally a parent?
            if (!(dropShape.getParent() instanceof ComponentShape)) {
                return;
            }
            ComponentShape previousParent = (ComponentShape) dropShape.getParent();
            if (previousParent == null) {
                return;
            }
            // Dropping a child back onto its own parent keeps the relationship.
            if (previousParent == shapeAtPoint) {
                return;
            }
            // Indicate that the child is being dropped outside the parent, which should
            // be removed
            previousParent.flashContainment(2, 300, Color.lightGray);
            // Remove the parent if possible
            LoggerManager.warning("com.melsaro.opal.common.gui.diagram", "TODO:  child/parent not translated to the new model.");
            dropShape.setParent(null);
            LxComponent toCheck = dropCmp;
            Iterator children = dropShape.getChildIterator();
            try {
                do {
                    // Remove the parent from any links whose other end has a parent
                    LxAbstractLink[] link = dropCmp.getGraph().getLinks(toCheck);
                    for (int i = 0; i < link.length; i++) {
                        LxComponent	otherComponent = null;
                        if (link[i].getHandle1().getComponent() == toCheck) {
                            otherComponent = link[i].getHandle2().getComponent();
                        } else if (link[i].getHandle2().getComponent() == toCheck) {
                            otherComponent = link[i].getHandle1().getComponent();
                        }
                        if (otherComponent == null) {
                            continue;
                        }
                        Object otherData = otherComponent.getUserData();
                        if (otherData == null || !(otherData instanceof Shape)) {
                            continue;
                        }
                        Shape otherShape = (Shape) otherData;
                        // If the other end has a parent, unparent the link
                        if (otherShape.getBaseParent() == null) {
                            continue;
                        }
                        if (!(link[i].getUserData() instanceof LinkShape)) {
                            continue;
                        }
                        LinkShape linkShape = (LinkShape) link[i].getUserData();
                        linkShape.setParent(null);
                    }
                    Shape	child;
                    toCheck = null;
                    while (toCheck == null && children.hasNext()) {
                        child = (Shape) children.next();
                        toCheck = (LxComponent) child.getUiObject();
                    }
                } while (toCheck != null);
            } finally {
                Shape		child;
                toCheck = null;
                while (toCheck == null && children.hasNext()) {
                    child = (Shape) children.next();
                    toCheck = (LxComponent) child.getUiObject();
                }
            }
        } finally {
            if (newParentShape != null) {
                newParentShape.setContainmentVisible(false);
                newParentShape = null;
            }
        }
    }

    /**
     * Fire a notification that the diagram has changed
     */
    protected void fireDiagramChanged() {
        if (null != listeners && listeners.size() > 0) {
            // Listeners are notified from a snapshot. A listener added during notification is
            // first called on the next change.
            IDiagramListener[] diagramListeners = (IDiagramListener[]) listeners.toArray(new IDiagramListener[0]);
            int numListeners = diagramListeners.length;
            for (int index = 0; index < numListeners; index++) {
                diagramListeners[index].diagramChanged(this);
            }
        }
    }
    
    public boolean hasCpuData() {
    	return hasCpuData;
    }
    public void setHasCpuData(boolean newValue) {
    	hasCpuData = newValue;
    }
}
