package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxAbstractRectangle;
import com.loox.jloox.LxComponent;
import com.loox.jloox.LxContainerEvent;
import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ILinkShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IPaint;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ISubgraphIterator;
import com.melsaro.diagnostics.client.gui.diagram.api.ISubgraphVisitor;
import com.melsaro.diagnostics.client.gui.diagram.util.Color;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FlatTimedAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RemoteInstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.ILayeredData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.ObjectLock;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.RemoteMethodData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.MutableBoolean;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * A shape used to represent an object or method within a call graph.
 */
public class CalledObjectShape extends LabeledShape implements ICalledObjectShape
{
    static final long serialVersionUID = 3127699634853402545L;

    /**
     * These limits come from diagram properties in the static block below, with defaults of 30
     * threads, 250 characters and 40 percent.
     */
    private static int MAX_THREADS;
    private static int MAX_PARAMS_LENGTH;
    private static double MIN_PERCENT;

    private final static IResourceManager resources = ResourceManager.getResourceManager(
        ClassLiteral.getClass("com/melsaro/diagnostics/client/resources/ResourceManagerKey"));
    private static final NumberFormat DECIMAL_FORMAT = new DecimalFormat(
        resources.getString("called_object_shape.decimal_format"));
    private static final NumberFormat PERCENT_FORMAT = NumberFormat.getPercentInstance();
    static
    {
        PERCENT_FORMAT.setMaximumFractionDigits(1);
    }
    private static final String UNCORRELATED_REMOTE_METHOD = 
        resources.getString("chart_label.remote.method");
    /**
     * Thread-local flag, so visibility changes running on different threads do not suppress each
     * other's spreading.
     */
    protected static ModifyingLocal modifyingLocal = new ModifyingLocal();

    /**
     * Per-thread flag that is set while the graph visibility is being modified.
     */
    private static class ModifyingLocal extends ThreadLocal
    {
        public Object initialValue()
        {
            return new MutableBoolean(false);
        }
    }
    
    private static boolean modifyingGraphVisibility()
    {
        final MutableBoolean mod = (MutableBoolean)modifyingLocal.get();
        return mod.booleanValue();
    }

    private static void setModifyingGraphVisibility(final boolean b)
    {
        final MutableBoolean mod = (MutableBoolean)modifyingLocal.get();
        mod.setValue(b);
    }
    
    private boolean subgraphVisible = true;

    /**
     * List<MethodCallShape> - calls made by this method.
     */
    private List callsMadeByThis = new ArrayList();

    /**
     * Set<IMethodCallShape> - calls made to this method.
     */
    private Set callsToThis = new HashSet();

    /**
     * Set<String> - names of the threads that called this shape.
     */
    private Set threads = new HashSet();

    private String callArguments = null;

    // the record that ties to the display data of this called object shape
    private ITimedRecord record = null;

    /**
     * Holds all the instance data of this record (if this is a single call)
     * disregarding all callee call graph data.
     */
    private IAggregateTimedRecord nonRecursiveRecord = null;

    private ICpuTimeRecord cpuRecord = null;

    private double totalRootPercentage;
    private String wkldUnitName;

    private String[] sourceLogFiles = new String[0];

    private boolean synthetic = false;

    private long startTimestamp = 0;

    /**
     * Derived depth in the current graph. <code>0</code> implies
     * that this is an entry point.
     */
    private byte vmDepth = -1;

    /**
     * Should this shape have its tool tip regenerated.  Needs to be set
     * to <code>true</code> if any call data is added but only need to be generated
     * once.  This helps with not having to regenerate the tool tip if more than one
     * call is added in quick succession.  e.g., a batch of calls.
     */
    private boolean toolTipNeedsUpdate = true;
    private transient Color treeColor = null;

    private static final Color RED_COLOR = new Color(255, 0, 0);

    private static final Color BLACK_COLOR = new Color(10, 10, 10);

    static
    {
        // get %max thread settings
        MAX_THREADS = DiagramFactory.get().getProperties().getProperty(
            "call_graph.max_tool_tip_threads", 30);
        
        // get %max param length settings
        MAX_PARAMS_LENGTH = DiagramFactory.get().getProperties().getProperty(
            "call_graph.max_tool_tip_parameters.length", 250);
        
        // get treeColor min percent settings
        double minPercent = DiagramFactory.get().getProperties().getProperty(
            "call_graph.min_tree_color_percent", 40);
        // The property is given as a whole percent; 40 becomes 0.4.
        minPercent /= 100;
        MIN_PERCENT = minPercent;
    }

    /**
     * Default constructor.
     */
    public CalledObjectShape()
    {
        this((Diagram) null);
    }

    /**
     * Build a new <code>CalledObjectShape</code> with the specified attributes.
     *
     * @param diagram - the <code>Diagram</code> to specify for this shape.
     */
    public CalledObjectShape(Diagram diagram)
    {
        super(null, diagram);
        getLabelShape().setFixedChild(true);
    }

    /**
     * For cloning.
     */
    public CalledObjectShape(CalledObjectShape source)
    {
        super(source);
        getLabelShape().setFixedChild(true);
    }

    public Object clone()
    {
        return new CalledObjectShape(this);
    }

    public boolean isMethodCall()
    {
        return (record.getData() instanceof MethodData);
    }

    public boolean isRemoteMethodCall()
    {
        return isMethodCall()
                && ((record instanceof RemoteInstanceTreeNode)
                        || (record.getData() instanceof RemoteMethodData));
    }

    public String getFullName()
    {
        String name;
        if (record instanceof RemoteInstanceTreeNode)
        {
            name = getRemoteMethodName((RemoteInstanceTreeNode)record);
        }
        else
        {
            name = getClassDotMethod();
            // A blank class and method name falls back to the workload unit name, which may itself
            // be null.
            if (null == name ||
                0 == name.trim().length())
            {
                name = getWkldUnitName();
            }
        }
        return name;
    }

    public static String getRemoteMethodName(final RemoteInstanceTreeNode record)
    {
        String ret;
        final ProbeData calleeProbeData = record.getCalleeProbeData();
        if (null != calleeProbeData)
        {
            final String target = record.getRemoteTargetName();
            if (target != null)
            {
                //target, probe:machine
                final String[] params = {target, calleeProbeData.getDisplayName(),
                                         calleeProbeData.getHostName()};
                ret = resources.getFormattedString(
                    "chart_label.remote.method.with.probe.and.target", params);
            }
            else
            {
                //probe:machine
                final String[] params = {calleeProbeData.getDisplayName(),
                                         calleeProbeData.getHostName()};
                ret = resources.getFormattedString(
                    "chart_label.remote.method.with.probe", params);
            }
        }
        else
        {
            final String target = record.getRemoteTargetName();
            if (target != null)
            {
                //target
                ret = resources.getFormattedString(
                    "chart_label.remote.method.with.target", new String[] {target});
            }
            else
            {
                //none
                ret = UNCORRELATED_REMOTE_METHOD;
            }
        }
        return ret;
    }

    public void setLabel(String aLabel)
    {
        super.setLabel(aLabel);
        setToolTipText(aLabel);
        _objectChanged();
    }

    protected LabelShape _createNameLabel()
    {
        return new CalledObjectLabel("", (Diagram) getDiagram());
    }

    public void setWkldUnitName(final String aWkldUnitName)
    {
        wkldUnitName = aWkldUnitName;
        _objectChanged();
    }

    public String getWkldUnitName()
    {
        return this.wkldUnitName;
    }

    public boolean isSynthetic()
    {
        return synthetic;
    }

    public String getSignatureDotMethod()
    {
        return record.getData().getDisplayName();
    }

    public String getClassDotMethod()
    {
        if (record instanceof RemoteInstanceTreeNode)
        {
            return getRemoteMethodName((RemoteInstanceTreeNode)record);
        }

        return record.getData().getDisplayName();

    }

    public String[] getSourceLogFiles()
    {
        return sourceLogFiles;
    }

    public long getStartTimestamp()
    {
        if (record instanceof IInstanceNode)
        {
            return ((IInstanceNode)record).getStartTime();
        }
        
        return 0;
    }

    /**
     * See {@link ICalledObjectShape#getVmDepth()}.
     */
    public byte getVmDepth()
    {
        // The depth is computed once and cached; later caller changes do not update it.
        if (vmDepth < 0)
        {
            /*
             * Set the depth here.  This ensures that we only have call graphs
             * where the first entry does not have any other entries that calls it,
             * so there is no risk of a cycle, which will keep things straight
             * forward.
             */
            vmDepth = 0;
            // Depth is inherited only from a single caller; shapes with zero or several callers
            // stay at depth 0. Crossing a remote call adds one level, capped at Byte.MAX_VALUE so
            // the byte never wraps negative.
            if (1 == this.getCallerCount())
            {
                final ILinkShape callLink =
                    (ILinkShape)getCallerIterator().next();
                final ICalledObjectShape caller = (ICalledObjectShape)callLink.getSource();
                vmDepth = caller.getVmDepth();
                if (caller.isRemoteMethodCall() &&
                    vmDepth < Byte.MAX_VALUE)
                {
                    ++vmDepth;
                }
            }
        }

        return vmDepth;
    }

    /**
     * Return a list of arguments in a desired format.
     *
     * @return A list of arguments in the desired format.
     */
    public String getCallArguments()
    {
        if (record instanceof IInstanceNode)
        {
            return ((IInstanceNode)record).getArguments();
        }
        else
        {
            return "";
        }
    }

    public void setPosition(final double x, final double y)
    {
        boolean positionWillChange = false;
        // Links are notified when either coordinate changes.
        if (x != getX() || y != getY())
        {
            positionWillChange = true;
        }

        super.setPosition(x, y);

        if (positionWillChange)
        {
            Iterator i = callsMadeByThis.iterator();
            while (i.hasNext())
            {
                final MethodCallShape methodCall = (MethodCallShape)i.next();
                methodCall.endpointMoved(this);
            }

            i = callsToThis.iterator();
            while (i.hasNext())
            {
                final MethodCallShape methodCall = (MethodCallShape)i.next();
                methodCall.endpointMoved(this);
            }
        }
    }

    /**
     * Returns a current link between this called object
     * and the in parameter, or <code>null</code>.
     *
     * @param calledMethod the <code>CalledObjectShape</code> that is the target
     * of the requested <code>MethodCallShape<code>.
     * @return the requested <code>MethodCallShape<code> or <code>null</code>
     * if no such link exists.
     */
    public IMethodCallShape getMethodCall(ICalledObjectShape calledMethod)
    {
        // see if we have a method call already
        MethodCallShape existingLink = null;
        Iterator i = callsMadeByThis.iterator();
        while (i.hasNext() && existingLink == null)
        {
            final MethodCallShape methodRecord = (MethodCallShape)i.next();
            if (methodRecord.getTarget() == calledMethod)
            {
                existingLink = methodRecord;
            }
        }
        return existingLink;
    }

    /**
     * Gets an iterator over calls made by this shape.
     *
     * @return an <code>Iterator</code> of <code>IMethodCallShapes</code>s
     * that represent calls made by this shape.
     */
    public Iterator getMethodCallIterator()
    {
        return callsMadeByThis.iterator();
    }

    /**
     * Creates a call from this shape to the in parameter shape,
     * or returns a link to a previous one that already exists to
     * the in parameter shape.
     *
     * @param calledMethod the called object that will be called.
     *
     * @return the new call from this shape to the called object,
     * or the existing link to the specified called object.
     */
    public IMethodCallShape addMethodCall(ICalledObjectShape calledMethod)
    {
        //check for existing
        IMethodCallShape existingLink = getMethodCall(calledMethod);

        if (existingLink != null)
        {
            return existingLink; //RETURNN
        }

        //create new one
        final MethodCallShape call = new MethodCallShape(this, calledMethod);
        if (! callsMadeByThis.contains(call))
        {
            callsMadeByThis.add(call);
        }

        calledMethod.addCaller(call);

        _objectChanged();
        return call;
    }

    /**
     * Removes a call made by this shape.
     *
     * @param call the call to remove
     */
    public void removeMethodCall(IMethodCallShape call)
    {
        callsMadeByThis.remove(call);
        _objectChanged();
    }

    public IMethodCallShape getMethodCall(int index)
    {
        return (IMethodCallShape)callsMadeByThis.get(index);
    }

    public int getMethodCallCount()
    {
        return callsMadeByThis.size();
    }

    public void addCaller(IMethodCallShape callerShape)
    {
        callsToThis.add(callerShape);
        _objectChanged();
    }

    public void removeCaller(IMethodCallShape callerShape)
    {
        callsToThis.remove(callerShape);
        _objectChanged();
    }

    public int getCallerCount()
    {
        return callsToThis.size();
    }

    public Iterator getCallerIterator()
    {
        return callsToThis.iterator();
    }

    /**
     * Method getVisibleReferences.
     * @return int
     */
    public int getVisibleReferences()
    {
        return getVisibleReferences(null, false);
    }

    public int getVisibleReferences(IShape filterShape)
    {
        return getVisibleReferences(filterShape, false);
    }

    public int getVisibleNonCyclicReferences()
    {
        return getVisibleReferences(null, true);
    }

    public int getVisibleNonCyclicReferences(IShape filterShape)
    {
        return getVisibleReferences(filterShape, true);
    }

    /**
     * Counts visible incoming calls. In profile mode each entry is replaced by its link source,
     * and the filter shape is compared against sources too.
     */
    public int getVisibleReferences(IShape filterShape, boolean nonCyclic)
    {
        int count = 0;
        Iterator i = callsToThis.iterator();

        /*
         * This applies to call graphs, but could apply to general graphs with
         * some adjustments.
         */
        ICallGraphDiagram diagram = (ICallGraphDiagram)getDiagram();
        boolean profile = false;

        if (diagram != null )
        {
            if (diagram.isProfile())
            {
                profile = true;
                /*
                 * In profile mode, the filter shape will be the target; we
                 * need to get the source.
                 */
                if (filterShape instanceof ILinkShape)
                {
                    filterShape = ((ILinkShape)filterShape).getSource();
                }
            }
        }

        /*
         * When a call graph is being built, call links are built to represent
         * calls.  However, the links will be removed if the call stack is
         * truncated, cleaned, etc., so the shapes remain in the graph.  Unless
         * they are singly called, these shapes should be hidden.
         */
        while (i.hasNext())
        {
            IShape call = (IShape)i.next();

            if (profile)
            {
                call = ((ILinkShape)call).getSource();
            }

            /*
             * We may need to exclude the shape that is being filtored.  This
             * helps with trying to handle a shape whose caller is being
             * turned off.
             */
            if (filterShape != null &&
                call == filterShape)
            {
                continue;
                //NEXT CALL
            }
            
            if (! call.isVisible())
            {
                continue;
                //NEXT CALL
            }
            
            // In non-cyclic mode a visible caller counts only if it can still be reached upstream
            // without passing through this shape, so callers that exist only through a loop back
            // from this shape are ignored.
            if (! profile && nonCyclic)
            {
                final ICalledObjectShape path =
                    (ICalledObjectShape)((ILinkShape)call).getSource();
                if (path.hasVisibleCallerPathWithout(this, new ArrayList()))
                {
                    ++count;
                }
            }
            else
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns whether or not there is another path in the subgraph of this
     * node that does not contain the specified shape.
     *
     * @param shape the shape to be excluded when looking for another path.
     *
     * @return whether or not there is another path in the subgraph of this
     * node that does not contain the specified shape.
     */
    public boolean hasVisibleCallerPathWithout(ICalledObjectShape shape,
                                               List checkedShapes)
    {
        // Starts true unless the start node is the excluded shape itself, so a caller with no
        // visible callers of its own still counts as a valid path.
        boolean ret = (shape != this);

        // The shared checked list stops revisits, so cycles in the caller graph end the search
        // instead of recursing forever.
        if (checkedShapes.contains(this))
        {
            return false; //RETURNN
        }

        checkedShapes.add(this);

        Iterator i = getCallerIterator();
        while (i.hasNext())
        {
            final ILinkShape callLink = (ILinkShape)i.next();

            if (! callLink.isVisible())
            {
                continue;
            }

            final ICalledObjectShape caller = (ICalledObjectShape)callLink.getSource();
            if (caller == shape)
            {
                // A direct link back to the excluded shape marks this branch as failed but keeps
                // looking at the other callers.
                ret = false;
            }
            else
            {
                if (caller.hasVisibleCallerPathWithout(shape, checkedShapes))
                {
                    return true; //RETURNN
                }
            }
        }

        return ret;
    }

    /**
     * Returns whether or not anyof the specified root nodes are contained within
     * the near upstream subgraph including this node.
     * 
     * @param rootList the <code>List</code> of <code>ICalledObjectShape</code>s that
     * are root nodes.
     * @return <code>true</code> if one of the specified root objects exists,
     * <code>false</code> otherwise.
     */
    public boolean containsRoot(List rootList)
    {
        return containsRoot(rootList, new ArrayList());
    }

    /**
     * Returns whether or not anyof the specified root nodes are contained within
     * the near upstream subgraph including this node.
     * 
     * @param rootList the <code>List</code> of <code>ICalledObjectShape</code>s that
     * are root nodes.
     * @param nodesChecked the nodes that have been checked.
     * @return <code>true</code> if one of the specified root objects exists,
     * <code>false</code> otherwise.
     */
    public boolean containsRoot(List rootList, List nodesChecked)
    {
        // Walks upstream through all callers, visible or not, using nodesChecked so cycles end; a
        // node already seen reports false.
        boolean contained = false;

        if (rootList.contains(this))
        {
            contained = true;
        }
        else
        {
            if (! nodesChecked.contains(this))
            {
                nodesChecked.add(this);

                Iterator i = getCallerIterator();
                while (i.hasNext())
                {
                    final ILinkShape callLink = (ILinkShape)i.next();
                    final ICalledObjectShape caller = (ICalledObjectShape)callLink.getSource();
                    if (caller.containsRoot(rootList, nodesChecked))
                    {
                        contained = true;
                        break;
                    }
                }
            }
            else
            {
                //previously downstream from this node, skip it
                contained = false;
            }
        }

        return contained;
    }

    /**
     * See {@link IShape#getTreeColor()}.
     */
    public Color getTreeColor()
    {
        // The color is cached on first use and never reset, except that the field is transient and
        // so recomputed after deserialization.
        if (null == treeColor)
        {
            if (0 == this.getCallerCount())
            {
                treeColor = RED_COLOR;
            }
            else
            {
                //by default we are black
                treeColor = BLACK_COLOR;
                double totalTime = this.getTotalTime();

                //find my caller
                /*
                 * get sibling nodes, if your not the dominant child, your black
                 * get caller, if dominant, your red, if not dominant your black
                 * - get caller's total time (red) - don't set treeColor to red,
                 * otherwise you switch back
                 */
                Iterator callers = getCallerIterator();

                // A shape is red when a visible red caller exists, its time exceeds MIN_PERCENT of
                // that caller's time, and no visible sibling under that caller has more time. With
                // MIN_PERCENT 0.4 and a caller at 100 ms, a child needs more than 40 ms.
                while (callers.hasNext() && treeColor != RED_COLOR)
                {
                    final ILinkShape callLink = (ILinkShape)callers.next();
                    final ICalledObjectShape caller =
                        (ICalledObjectShape)callLink.getSource();
                    
                    if (! caller.isVisible())
                    {
                        continue;
                    }

                    double callerTime = caller.getTotalTime();
                    if (caller.getTreeColor().equals(RED_COLOR)
                        && totalTime > callerTime * MIN_PERCENT)
                    {
                        //walk siblings, if there are no siblings with more time
                        // it stays red
                        final Iterator siblings = caller.getMethodCallIterator();
                        treeColor = RED_COLOR;

                        while (siblings.hasNext())
                        {
                            final ILinkShape siblingLink = (ILinkShape)siblings.next();
                            final ICalledObjectShape sibling =
                                (ICalledObjectShape)siblingLink.getTarget();

                            if (! sibling.isVisible())
                            {
                                continue;
                            }

                            // Siblings include this shape itself; equal times keep it red, so tied
                            // siblings can both be red.
                            if (totalTime < sibling.getTotalTime())
                            {
                                //a sibling has more time, so this one will be
                                // colored black
                                treeColor = BLACK_COLOR;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return treeColor;
    }

    /**
     * See {@link IShape#setPaint(IPaint)}.
     */
    public void setPaint(final IPaint aPaint)
    {
        // Object lock shapes keep their own paint, so outside paint changes are ignored for them.
        if (null != record)
        {
            final INodeData data = this.record.getData();
            if (data instanceof ObjectLock)
            {
                //disable paint
                //ObjectLocks have specific painting, they should not override it
                return;
            }
        }

        super.setPaint(aPaint);
    }

    /**
     * Returns a comma delimited string of threads
     *
     * @return a String of CSVs of the threads that called this shape.
     */
    public String getThreadInformation()
    {
        final StringBuffer buf = new StringBuffer();
        final Iterator i = threads.iterator();

        while (i.hasNext())
        {
            if (buf.length() > 0)
            {
                buf.append(", ");
            }
            buf.append(i.next());
        }

        return (buf.toString());
    }

    public void lx_componentRemoved(LxContainerEvent lce)
    {
        super.lx_componentRemoved(lce);
        removeAllMethodCalls();
    }

    public void updateShapeState(LxComponent cmp)
    {
        super.updateShapeState(cmp);
        _updateRounding(cmp);
    }

    /**
     * Calls are copied to an array first because removing each call from the diagram may change
     * callsMadeByThis during the loop.
     */
    public void removeAllMethodCalls()
    {
        final IMethodCallShape[] calls =
            (IMethodCallShape[])callsMadeByThis.toArray(new IMethodCallShape[0]);

        for (int i = 0; i < calls.length; ++i)
        {
            calls[i].removeFromDiagram();
        }
        _objectChanged();
    }

    /**
     * Corners are rounded only in non-profile call graphs, and only when at least one outgoing
     * call is hidden.
     */
    private void _updateRounding(LxComponent lxc)
    {
        boolean anyInvisible = false;
        Iterator i = callsMadeByThis.iterator();
        while (i.hasNext())
        {
            MethodCallShape aCall = (MethodCallShape)i.next();
            if (! aCall.isVisible())
            {
                anyInvisible = true;
            }
        }
        if (lxc != null && lxc instanceof LxAbstractRectangle)
        {
            final IDiagram diagram = this.getDiagram();

            if (diagram instanceof ICallGraphDiagram &&
                !((ICallGraphDiagram)diagram).isProfile())
            {
                // round the corners when some of the calls are hidden
                ((LxAbstractRectangle)lxc).setRounded(anyInvisible);
            }
        }
    }

    /**
     * Calls that do not belong to this shape are ignored. A call that becomes visible shows this
     * shape too, unless a graph-wide visibility change is already running on this thread.
     */
    public void callVisibleChanged(MethodCallShape call)
    {
        if (! callsMadeByThis.contains(call))
        {
            return; //mod safety
        }

        if (call.isVisible())
        {
            if (! this.isVisible() &&
                ! modifyingGraphVisibility())
            {
                this.setVisible(true);
            }
        }
        _updateRounding((LxComponent)getUiObject());
    }

    /**
     * A shape hides when it has no visible callers left and shows again when one appears; this is
     * skipped during a graph-wide change so the subgraph walk decides instead.
     */
    public void callerVisibleChanged(MethodCallShape call)
    {
        if (! modifyingGraphVisibility())
        {
            int visibleCallers = this.getVisibleReferences();

            if (visibleCallers > 0 &&
                ! this.isVisible())
            {
                this.setVisible(true);
            }
            else if (visibleCallers == 0 &&
                     this.isVisible())
            {
                this.setVisible(false);
            }
        }
    }

    /**
     * Only the outermost change spreads to the subgraph and incoming links; the thread-local flag
     * stops the nested setVisible calls from spreading again. The finally block clears the flag
     * even if a visitor throws.
     */
    public void setVisible(final boolean vis)
    {
        super.setVisible(vis);
        
        if (! modifyingGraphVisibility())
        {
            setSubgraphVisible(vis);
            
            setModifyingGraphVisibility(true);
            try
            {
                Iterator i = callsToThis.iterator();
                while (i.hasNext())
                {
                    final MethodCallShape call = (MethodCallShape)i.next();
                    call.setVisible(vis);
                }
            }
            finally
            {
                setModifyingGraphVisibility(false);
            }
        }
    }

    public void setSubgraphVisible(boolean vis)
    {
        setSubgraphVisible(vis, null);
    }

    public void setSubgraphVisible(final boolean vis, List visitors)
    {
        if (visitors == null)
        {
            visitors = new ArrayList();
        }
        
        // This flag is cleared in the finally block even when called from inside setVisible, so
        // the outer setVisible's incoming-link loop then runs with the flag already off.
        setModifyingGraphVisibility(true);
        try
        {
            // Inserted at position 0 so the visibility visitor runs before any visitors the caller
            // passed in.
            visitors.add(0, new ISubgraphVisitor()
                    {
                        public boolean visit(ICalledObjectShape shape,
                                             IMethodCallShape link,
                                             ISubgraphIterator i)
                        {
                            link.setVisible(vis);
                            // When hiding, a shape hides only if no other visible non-cyclic
                            // caller remains besides this link. When showing, a hidden shape shows
                            // only if some caller is visible. Returning true lets the walk go on
                            // below the changed shape.
                            if ((! vis && shape.isVisible() && shape.getVisibleNonCyclicReferences(link) == 0) ||
                                (vis && ! shape.isVisible() && shape.getVisibleReferences() > 0))
                            {
                                shape.setVisible(vis);
                                return true;
                            }
                            else
                            {
                                return false;
                            }
                        }
                    });
            visitSubgraph(visitors);
        }
        finally
        {
            setModifyingGraphVisibility(false);
        }
    }

    public void visitSubgraph(ISubgraphVisitor visitor)
    {
        List visitors = new ArrayList();
        visitors.add(visitor);

        visitSubgraph(visitors);
    }

    public void visitSubgraph(final List visitors)
    {
        final CallIterator ci = new CallIterator(this);
        ci.visitSubgraph(new Stack(), visitors);
    }

    /**
     * Return the call count of this method call.
     * @see com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape#getCount()
     */
    public long getCount()
    {
        long count = 0L;
        final ICallGraphDiagram diagram = (ICallGraphDiagram)this.getDiagram();
        if (null != diagram)
        {
            IRecord countRecord = null;
            if (diagram.useNonRecursiveLatency())
            {
                countRecord = this.nonRecursiveRecord;
            }
            else
            {
                countRecord = this.record;
            }

            // A single instance counts as one call; any other record must be an aggregate or the
            // cast fails. A shape not placed in a diagram reports 0.
            if (countRecord instanceof IInstanceNode)
            {
                count = 1;
            }
            else
            {
                count = ((IAggregateRecord)countRecord).getCount();
            }
        }
        return count;
    }

    /**
     * Returns the latency record of this called object shape.
     *
     * @return the latency record of this called object shape.
     */
    public IRecord getRecord()
    {
        return record;
    }

    /**
     * Get the total time spent within this method call.
     * @see com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape#getTotalTime()
     */
    public double getTotalTime()
    {
        // microseconds to milliseconds
        return ((double)getTotalTimeInMicroseconds() / (double)1000);
    }

    /**
     * Get the total time spent in this method call in <b>microseconds</b>.
     * @see com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape#getTotalTimeInMicroseconds()
     */
    public long getTotalTimeInMicroseconds()
    {
        long totalTime = -1;
        final ICallGraphDiagram diagram = (ICallGraphDiagram)this.getDiagram();
        if (null != diagram)
        {
            // Type 0 is total time, type 1 is exclusive time, and type 2 uses the non-recursive
            // record. Any other type, or no diagram, gives -1.
            switch (diagram.getLatencyType())
            {
                case 0:
                    totalTime = this.record.getTotalTime();
                    break;
                case 1:
                    totalTime = this.record.getExclusiveTime();
                    break;
                case 2:
                    totalTime = this.nonRecursiveRecord.getTotalTime();
                    break;
            }
        }
        return totalTime;
    }

    public double getTotalRootPercentage()
    {
        return totalRootPercentage;
    }

    public double getCpuTime()
    {
        double totalTime = -1;
        final ICallGraphDiagram diagram = (ICallGraphDiagram)this.getDiagram();
        if (null != diagram)
        {
            // Only types 0 and 1 give a CPU value; type 1 always reports 0. Other types and a
            // missing diagram give -1, which the tool tip treats as no CPU data.
            switch (diagram.getLatencyType())
            {
                case 0:
                    totalTime = ((double)cpuRecord.getTotalCpuTime() /
                                (double)1000);
                    break;
                case 1:
                    totalTime = 0;
                    break;
            }
        }
        return totalTime;
    }
    
    /**
     * The first call's record is copied rather than aggregated, so a single-call shape keeps
     * instance details such as arguments and start time.
     */
    private void createRecords(IRecord call, INodeData data)
    {
        /*
         * For the first record, an instance is copied as the base record
         * instead of building an aggregate.
         */
        if (call instanceof IInstanceNode)
        {
            //specifics for this kind of object
            if (call instanceof RemoteInstanceTreeNode)
            {
                record = new RemoteInstanceTreeNode((RemoteInstanceTreeNode)call, true);
            }
            else
            {
                record = new InstanceTreeNode((InstanceTreeNode)call, true);
            }
        }
        else
        {
            record = new FlatTimedAggregateRecord(data);
        }
        
        if (record instanceof ICpuTimeRecord)
        {
            cpuRecord = (ICpuTimeRecord)record;
        }
        else
        {
            cpuRecord = new FlatTimedAggregateRecord(data);
        }
        
        //this will be populated later if necessary
        nonRecursiveRecord = new FlatTimedAggregateRecord(data);
    }
    
    private void updateRecordData(IRecord call, INodeData data)
    {
        //either just created, or second entry
        if (null == record)
        {
            createRecords(call, data);
        }
        /*
         * If the first record added was an instance, we need to change the
         * backing record to be a flat record.  Otherwise, achieving
         * aggregation was not possible.
         */
        else if (record instanceof IInstanceNode)
        {
            // A second call arrives while the backing record is still a copied instance, so the
            // instance is folded into a new flat aggregate before the new call is added; without
            // this, counts and times of the first call would be lost.
            IRecord tmpRecord = record;
            record = new FlatTimedAggregateRecord(data);
            ((IAggregateRecord)record).aggregate(tmpRecord, null);
            
            // The CPU record is converted the same way; when the first record was a CPU-carrying
            // instance, cpuRecord was that same instance, so aggregating it here keeps its CPU
            // time.
            tmpRecord = cpuRecord;
            cpuRecord = new FlatTimedAggregateRecord(data);
            ((IAggregateRecord)cpuRecord).aggregate(tmpRecord, null);
            if (cpuRecord.getTotalCpuTime() > 0)
            {
                getDiagram().setHasCpuData(true);
            }
        }
        
        // Once record is an aggregate, each call is added to it exactly once here.
        if (record instanceof IAggregateRecord)
        {
            ((IAggregateRecord)record).aggregate(call, null);
        }
        
        if (call instanceof ICpuTimeRecord)
        {
            final ICpuTimeRecord ictr = (ICpuTimeRecord)call;
            final long cpuTime = ictr.getTotalCpuTime();
            if (cpuTime > 0)
            {
                getDiagram().setHasCpuData(true);
                // When cpuRecord is the same object as record, record already holds the call's CPU
                // time (aggregated above, or copied from the first instance), so adding it again
                // would double it.
                if (cpuRecord != record)
                {
                    ((IAggregateRecord)cpuRecord).aggregate(call, null);
                }
            }
        }
    }

    public void addCallData(IRecord call, boolean recursive,
                            IAggregateTimedRecord rootDuration)
    {
        final INodeData data = call.getData();
        updateRecordData(call, data);

        if (isMethodCall())
        {
            if (call instanceof RemoteInstanceTreeNode)
            {
                // The label is built from the call itself, since later calls convert the stored
                // record to a flat aggregate.
                setLabel(getRemoteMethodName((RemoteInstanceTreeNode)call));
            }
            else
            {
                setLabel(((MethodData)data).getClassAndMethodName());
            }
        }
        else
        {
            this.setLabel(data.getDisplayName());
        }

        /*
         * Calculate the total root percentage.
         */
        this.totalRootPercentage = (double)getTotalTimeInMicroseconds() /
                                   rootDuration.getTotalTime();

        /*
         * We aren't adding any recursive data if we have received an aggregate
         * record as the parameter.  The flag is used to determine whether or
         * not we add in recursive data.
         */
        if (! recursive)
        {
            nonRecursiveRecord.aggregate(call, null);
        }
        
        updateToolTip();
    }

    public String getToolTipText()
    {
        // The tool tip is built lazily and at most once for a batch of added calls, since
        // updateToolTip only sets the flag.
        if (getToolTipNeedsUpdate())
        {
            doToolTipUpdate();
            setToolTipNeedsUpdate(false);
        }
        return super.getToolTipText();
    }

    /**
     * Method updateToolTip.
     * This will cause the Tool Tip to get regenerated iff the call Data is added to this shape's record
     */
    public void updateToolTip()
    {
            setToolTipNeedsUpdate(true);
    }

    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape#getCallerClassName()
     */
    public String getCallerClassName()
    {
        String callerClassName = null;
        // Caller details are given only when there is exactly one caller; otherwise null, or line
        // 1 for the line number.
        if (callsToThis.size() == 1)
        {
            MethodCallShape nextCaller =
                (MethodCallShape)getCallerIterator().next();
            callerClassName = nextCaller.getCallerClassName();
        }
        return callerClassName;
    }
    
    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape#getCallerMethodName()
     */
    public String getCallerMethodName()
    {
        String callerMethodName = null;
        if (callsToThis.size() == 1)
        {
            MethodCallShape nextCaller =
                (MethodCallShape)getCallerIterator().next();
            callerMethodName = nextCaller.getCallerMethodName();
        }
        return callerMethodName;
    }

    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape#getCallerMethodLineNumber()
     */
    public int getCallerMethodLineNumber()
    {
        int callerLineNumber = 1;
        if (callsToThis.size() == 1)
        {
            MethodCallShape nextCaller =
                (MethodCallShape)getCallerIterator().next();
            callerLineNumber = nextCaller.getCallerMethodLineNumber();
        }
        return callerLineNumber;
    }

    /**
     * Deserialization always forces the tool tip to be rebuilt on next request, since the
     * serialized flag may have been false when the tool tip text was last generated.
     */
    private void readObject(ObjectInputStream stream) throws IOException,
                                                    ClassNotFoundException
    {
        stream.defaultReadObject();
        toolTipNeedsUpdate = true;
    }

    /* (non-Javadoc)
     * @see com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape#setSourceLogFiles(java.lang.String[])
     */
    public void setSourceLogFiles(String[] sourceLogs)
    {
        sourceLogFiles = sourceLogs;
    }
    
    public String toString()
    {
        return getFullName();
    }

    
    private void setToolTipNeedsUpdate(final boolean needsUpdate)
    {
        toolTipNeedsUpdate = needsUpdate;
    }

    private boolean getToolTipNeedsUpdate()
    {
        return toolTipNeedsUpdate;
    }

    private void doToolTipUpdate()
    {
        String label = getFullName();
        String latencyTypeName = null;
        final IDiagram diagram = this.getDiagram();
        boolean isAggregate = true;

        if (diagram instanceof ICallGraphDiagram)
        {
            final ICallGraphDiagram callGraphDiagram =
                (ICallGraphDiagram)diagram;
            latencyTypeName = callGraphDiagram.getLatencyTypeName();
            isAggregate = callGraphDiagram.isAggregate();
        }

        final StringBuffer toolTip = new StringBuffer("<html>");
        toolTip.append("<b>");
        ClientStringUtil.buildHTMLSafeString(toolTip, label);
        toolTip.append("</b>");
        toolTip.append("<p>");
        
        if (this.record.getData() instanceof ILayeredData)
        {
            final LayerData layer = ((ILayeredData)this.record.getData()).
                getLayerData();
            
            //normal diagram, note that it is a part of a layer
            toolTip.append(" ");
            StringBuffer layerName = new StringBuffer();
            ClientStringUtil.buildHTMLSafeString(layerName, layer.getDisplayName());
            toolTip.append(resources.getFormattedString(
                "called_object_shape.tooltip_layer",
                new String[] {layerName.toString()}));

            toolTip.append("<p>");
        }
        
        toolTip.append("<p>");
        toolTip.append(" ");
        toolTip.append(resources.getFormattedString(
            "called_object_shape.tooltip_pcnt_contrib",
            new String[] {PERCENT_FORMAT.format(this.getTotalRootPercentage())}));

        if (this.getCount() > 1)
        {
            toolTip.append(resources.getString("call_shape.tooltip_list_delimeter"));
            toolTip.append(" ");
            toolTip.append(resources.getFormattedString(
                "called_object_shape.tooltip_call_plural",
                new String[] {String.valueOf(this.getCount())}));
        }
        else
        {
            if (isAggregate)
            {
                toolTip.append(resources.getString("call_shape.tooltip_list_delimeter"));
                toolTip.append(" ");

                toolTip.append(resources.getFormattedString(
                    "called_object_shape.tooltip_call_singular",
                    new String[] {String.valueOf(this.getCount())}));
            }
        }

        long exceptionCount = 0;
        long timeoutCount = 0;
        if (record instanceof IAggregateTimedRecord)
        {
            final IAggregateTimedRecord iatr = (IAggregateTimedRecord)record;
            exceptionCount = iatr.getExceptionCount();
            timeoutCount = iatr.getTotalTimeouts();
        }
        else if (record instanceof IInstanceNode)
        {
            final IInstanceNode iin = (IInstanceNode)record;
            exceptionCount = iin.wasExceptionThrown() ? 1 : 0;
            timeoutCount = iin.didTimeOut() ? 1 : 0;
        }
        if (exceptionCount > 0)
        {
            toolTip.append(" ");
            if (exceptionCount > 1)
            {
                toolTip.append(resources.getFormattedString("called_object_shape.tooltip_paren_stat",
                                                           new String[]
                                                           {String.valueOf(exceptionCount),
                                                            resources.getString("called_object_shape.tooltip_exception_plural")
                                                            }));
            }
            else
            {
                toolTip.append(resources.getFormattedString("called_object_shape.tooltip_paren_stat",
                                                           new String[]
                                                           {String.valueOf(exceptionCount),
                                                            resources.getString("called_object_shape.tooltip_exception_singular")
                                                            }));
            }
        }
        if (timeoutCount > 0)
        {
            toolTip.append(" ");
            if (timeoutCount > 1)
            {
                toolTip.append(resources.getFormattedString("called_object_shape.tooltip_paren_stat",
                                                           new String[]
                                                           {String.valueOf(timeoutCount),
                                                            resources.getString("called_object_shape.tooltip_timeout_plural")
                                                            }));
            }
            else
            {
                toolTip.append(resources.getFormattedString("called_object_shape.tooltip_paren_stat",
                                                           new String[]
                                                           {String.valueOf(timeoutCount),
                                                            resources.getString("called_object_shape.tooltip_timeout_singular")
                                                            }));
            }
        }

        toolTip.append("<p>");
        toolTip.append(resources.getFormattedString(
            "call_shape.tooltip_ms_string",
            new String[]
            {resources.getString("call_shape.tooltip_total"),
             DECIMAL_FORMAT.format(this.getTotalTime()),
             resources.getString("call_shape.tooltip_ms")}));

        if (latencyTypeName != null)
        {
            toolTip.append(" ");
            toolTip.append(latencyTypeName.toLowerCase());
        }

        if (isAggregate)
        {
            toolTip.append(resources.getString("call_shape.tooltip_list_delimeter"));
            toolTip.append(" ");

            // Average in milliseconds per call; 12 ms over 4 calls gives 3 ms. A count of 0, as
            // with no diagram, divides by zero and yields infinity or NaN.
            final double average = (this.getTotalTime() / this.getCount());
            toolTip.append(resources.getFormattedString(
                "call_shape.tooltip_ms_string",
                new String[]
                {resources.getString("call_shape.tooltip_avg"),
                 DECIMAL_FORMAT.format(average),
                 resources.getString("call_shape.tooltip_ms")}));
        }

        final double cpuTime = this.getCpuTime();

        if (cpuTime > 0)
        {
            //We have recorded CPU times for this call shape
            toolTip.append("<p>");
            final ICallGraphDiagram myDiagram = (ICallGraphDiagram)this.getDiagram();
            if (null != myDiagram)
            {
                final double average = (cpuTime / this.getCount());
                switch (myDiagram.getLatencyType())
                {
                    case 0:
                        toolTip.append(resources.getFormattedString(
                            "call_shape.tooltip_cpu",
                            new String[]
                            {resources.getFormattedString("call_shape.tooltip_ms_string",
                                                          new String[]
                                                          {resources.getString("call_shape.tooltip_total"),
                                                           DECIMAL_FORMAT.format(cpuTime),
                                                           resources.getString("call_shape.tooltip_ms")}),
                             resources.getString("call_shape.tooltip_list_delimeter"),
                             resources.getFormattedString("call_shape.tooltip_ms_string",
                                                          new String[]
                                                          {resources.getString("call_shape.tooltip_avg"),
                                                           DECIMAL_FORMAT.format(average),
                                                           resources.getString("call_shape.tooltip_ms")})}));
                        break;
                    case 1:
                        toolTip.append(resources.getFormattedString(
                            "call_shape.tooltip_exclusive_cpu",
                            new String[]
                            {resources.getFormattedString("call_shape.tooltip_ms_string",
                                                          new String[]
                                                          {resources.getString("call_shape.tooltip_total"),
                                                           DECIMAL_FORMAT.format(cpuTime),
                                                           resources.getString("call_shape.tooltip_ms")}),
                             resources.getString("call_shape.tooltip_list_delimeter"),
                             resources.getFormattedString("call_shape.tooltip_ms_string",
                                                          new String[]
                                                          {resources.getString("call_shape.tooltip_avg"),
                                                           DECIMAL_FORMAT.format(average),
                                                           resources.getString("call_shape.tooltip_ms")})}));
                        break;
                }
            }
        }

        final int methodNameLength = label.length();
        final String callArgs = getCallArguments();
        if ((callArgs != null) &&
            (callArgs.length() > 0))
        {
            toolTip.append("<dl><dt><b>");
            toolTip.append(resources.getString("called_object_shape.tooltip_arguments"));
            toolTip.append("</b>");
            toolTip.append("<dd>");

            // break this up at spaces, commas and periods.
            final StringTokenizer st = new StringTokenizer(callArgs, " ,.", true);
            int totalParamLength = 0;
            int currentLineLength = 0;
            while (st.hasMoreTokens())
            {
                final String arg = st.nextToken();
                final int argLength = arg.length();
                // Lines of arguments wrap near the width of the name label; tokenizing with
                // returned delimiters keeps the spaces, commas and periods in the output.
                if (currentLineLength + argLength > methodNameLength)
                {
                    toolTip.append("<dd>");
                    currentLineLength = 0;
                }

                ClientStringUtil.buildHTMLSafeString(toolTip, arg);
                totalParamLength += argLength;
                currentLineLength += argLength;

                // Output stops with an ellipsis once MAX_PARAMS_LENGTH characters are written, so
                // the last token may go past the limit.
                if (totalParamLength >= MAX_PARAMS_LENGTH)
                {
                    toolTip.append(resources.getString("called_object_shape.tooltip_ellipses"));
                    break;
                }
            }
            toolTip.append("</dl>");
        }

        if (threads.size() > 0)
        {
            toolTip.append("<dl><dt><b>");
            toolTip.append(resources.getString("called_object_shape.tooltip_threads"));
            toolTip.append("</b>");

            // break this up using spaces.
            int appendedSoFar = 0;
            int threadsToShow = MAX_THREADS;
            toolTip.append("<dd>");
            final Iterator i = threads.iterator();
            // At most MAX_THREADS names are shown, in set iteration order. The comma is added
            // whenever more names remain in the set, so a list cut short by the limit ends with a
            // trailing comma.
            while (i.hasNext() &&
                   threadsToShow-- > 0)
            {
                String name = (String)i.next();
                if (i.hasNext())
                {
                    name += ", ";
                }
                if (name.length() + appendedSoFar > methodNameLength)
                {
                    toolTip.append("<dd>");
                    appendedSoFar = 0;
                }

                ClientStringUtil.buildHTMLSafeString(toolTip, name);
                appendedSoFar += name.length();
            }
        }
        
        toolTip.append("</html>");
        this.setToolTipText(toolTip.toString());
        _objectChanged();
    }
}
