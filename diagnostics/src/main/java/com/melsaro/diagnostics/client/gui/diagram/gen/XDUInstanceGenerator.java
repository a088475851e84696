/*
 * Builds an XDU call-graph diagram from tree-shaped call records. generateCallGraph sums every
 * root's record into totalRootRecord, creates the shared XDULayout sized to that total, and then
 * hands the roots to the superclass, while _rootNode walks each root tree. For each node, the
 * traverser's enterNode filters out empty or untimed records, asks _createShape for a configured
 * shape, attaches the record's call data, links the shape under its parent with a hidden
 * method-call shape and positions it through xduLayout. XDULevel carries depth, shape and a
 * horizontal cursor down the walk. finishCallGraph draws the header from the same layout, so it
 * must follow generateCallGraph.
 */
package com.melsaro.diagnostics.client.gui.diagram.gen;

import com.melsaro.diagnostics.client.gui.diagram.DiagramFactory;
import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.api.NoGraphDataException;
import com.melsaro.diagnostics.client.gui.diagram.util.Color;
import com.melsaro.diagnostics.client.gui.diagram.util.Position;
import com.melsaro.diagnostics.client.gui.diagram.util.Size;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.ITreeTraverser;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ObjectLock;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.util.Collection;
import java.util.Iterator;

/**
 * A call graph generator that is based on XDUInstances.  I.e. it displays for
 * all the data collected, for a particular cross-app UoW.
 */
public class XDUInstanceGenerator extends CallGraphGen {

    static final long serialVersionUID = -7120530141751166052L;

    // 'static final' allows optimization by compiler when true
    private static final boolean debugMatch = false;

    private static final int HTTP_NAME_IDX = 3;
    private transient XDULayout xduLayout = null;

    /**
     * Label truncation limit, read once from the diagram properties when the class loads, with a
     * default of 40; the constructor copies it into the inherited truncateNameLength field.
     */
    private static int TRUNCATE_NAME_LENGTH =
        DiagramFactory.get().getProperties().getProperty(
            "pfmt.godel.call_graph.xdu.truncate_name_length",
            40);
    
    /**
     * The property is in tenths of a percent, so dividing by 1000 gives a fraction: the default 1
     * becomes 0.001, i.e. 0.1% of the root latency.
     */
    private static double MIN_RELATIVE_PERCENTAGE =
        DiagramFactory.get().getProperties().getProperty(
            "pfmt.godel.call_graph.xdu.min_relative_tenth_percentage", 1) / 1000.0;
    
    /**
     * When true, _createShape drops non-root calls shorter than MIN_RELATIVE_PERCENTAGE of their
     * root's latency; the default is false.
     */
    private static boolean FILTER_MIN_RELATIVE_TIME =
        DiagramFactory.get().getProperties().getProperty(
            "pfmt.godel.call_graph.xdu.filter_min_relative_time", false);
    
    /**
     * Sum of all root records from the last generateCallGraph, handed to every shape's addCallData
     * as the overall total.
     */
    private transient IAggregateTimedRecord totalRootRecord;

    /**
     * Fully qualified class name passed to diagram.newShape, which can raise
     * ClassNotFoundException.
     */
    private static final String CALLED_OBJECT_SHAPE =
        "com.melsaro.diagnostics.client.gui.diagram.CalledObjectShape";

    
    /**
     * Constructs the instance-based XDU CallGraphGen.
     * @param diagram the <code>IDiagram</code> that the CallGraphGen will generate
     * code on.
     */
    public XDUInstanceGenerator(ICallGraphDiagram diagram) {
        super(diagram);
        this.truncateNameLength = TRUNCATE_NAME_LENGTH;
    }

    /**
     * Left empty because the layout needs the summed root time, so generateCallGraph creates
     * xduLayout itself.
     */
    public void createLayout() {
    }
    
    public void setupLayout() throws NoGraphDataException {
        // Nothing to do here.
    }
    
    public void finishCallGraph() {
        // xduLayout is still null unless generateCallGraph ran first; a header failure is logged
        // and the diagram is kept.
        XDUHeader header = new XDUHeader(xduLayout, diagram);
        try {
            header.generateHeader();
        } catch (ClassNotFoundException cnfe) {
            LoggerManager.severe("com.melsaro.opal.common.gui.diagram",
                "Error generating header for diagram", cnfe);
        }
    }

    public void generateCallGraph(Collection<INode> rootNodes) {
        totalRootRecord = new AggregateTimedRecord();
        // Stays -1 unless the single root is an instance node.
        long rootStartTime = -1;
        Iterator nodeIterator = rootNodes.iterator();
        while (nodeIterator.hasNext()) {
            INode node = (INode)nodeIterator.next();
            totalRootRecord.aggregate(node.getRecord(), null);
            if (node instanceof IInstanceNode) {
                // An instance root fixes the time origin for the whole layout, so it is rejected
                // when it shares the collection with any other root.
                if (rootNodes.size() > 1) {
                    throw new IllegalArgumentException("More than one instance root");
                }
                rootStartTime = ((IInstanceNode) node).getStartTime();
            }
        }
        // The scale covers all roots together: two roots of 1,000,000 and 2,000,000 us give a
        // 3,000,000 us width budget.
        xduLayout = new XDULayout(totalRootRecord.getTotalTime(), rootStartTime);
        super.generateCallGraph(rootNodes);
    }
    
    /**
     * We can handle only INode.ITreeNode, not the DAG version.
     */
    protected void _rootNode(final INode node) {
        if (!(node instanceof ITreeNode)) {
            throw new IllegalArgumentException("XDU Diagram generation only handles Tree nodes, not "
                                               + node.getClass().getName());
        }
        // The root's own latency, not the aggregated total, is the base for the relative-time
        // filter applied to its descendants.
        ITimedRecord record = (ITimedRecord) node.getRecord();
        final long thisRootLatency = record.getTotalTime();

        // enterNode receives the level returned for the parent node, so depth, shape and the
        // layout cursor pass down the tree; exitNode does nothing and returns false.
        new TreeTraversal((ITreeNode) node,
                          new ITreeTraverser() {
                              public ITreeTraverser.Level enterNode(ITreeNode treeNode,
                                                                    ITreeTraverser.Level pLevel) {
                                  XDULevel parent = (XDULevel) pLevel;
                                  XDULevel retLevel = null;
                                  // Roots are depth 1, and each child is one deeper than its
                                  // parent level.
                                  int depth = 1;
                                  if (null != parent) {
                                      if (null == parent.shape) {
                                          // A parent level without a shape yields TOO_DEEP rather
                                          // than building children under it.
                                          return ITreeTraverser.TOO_DEEP;
                                      }
                                      depth = parent.depth + 1;
                                  }

                                  IRecord record = treeNode.getRecord();
                                  // Aggregates with no calls, and instance nodes lacking a
                                  // positive start or end time, are skipped and get no shape or
                                  // layout.
                                  if ((record instanceof IAggregateTimedRecord
                                       && ((IAggregateTimedRecord) record).getCount() <= 0)
                                      ||
                                      ((treeNode instanceof IInstanceNode)
                                       && (((IInstanceNode) treeNode).getStartTime() <= 0
                                           || ((IInstanceNode) treeNode).getEndTime() <= 0))) {
                                   return ITreeTraverser.SKIP;
                               }
                                  try {
                                      ICalledObjectShape shape = _createShape(record, depth,
                                                                              thisRootLatency);
                                      // _createShape returns null for non-event data or for calls
                                      // below the relative-time threshold.
                                      if (null == shape) {
                                          return ITreeTraverser.SKIP;
                                      }
                                      retLevel = new XDULevel(treeNode, parent, depth, shape);
                                      // The recursion flag comes from the parent level, so a node
                                      // whose data matches any ancestor counts as recursive.
                                      shape.addCallData(record,
                                                        null != parent
                                                        && parent.isChildRecursive(record.getData()),
                                                        totalRootRecord);

                                      // Only depth-1 shapes become diagram roots.
                                      if (depth ==1) {
                                          addDiagramRoot(shape);
                                      }

                                      // Link this shape to its parent in the callgraph.
                                      if (null != parent) {
                                          // A link is created only when the parent shape has none
                                          // to this shape, and new links are added to the diagram
                                          // hidden.
                                          IMethodCallShape link =
                                              parent.shape.getMethodCall(shape);
                                          if (link == null) {
                                              link = parent.shape.addMethodCall(shape);
                                              link.setVisible(false);
                                              diagram.addShape(link);
                                          }
                                      }
                                      // Layout runs after addCallData. It reads the shape's start
                                      // timestamp and total time, plus the parent level's x
                                      // cursor.
                                      xduLayout.layout(shape, retLevel);
                                      return retLevel;
                                  } catch (ClassNotFoundException cnfe) {
                                      LoggerManager.severe(XDUInstanceGenerator.class,
                                                           cnfe);
                                      // When the shape class cannot be loaded, the error is logged
                                      // and the traversal is cancelled.
                                      return ITreeTraverser.CANCEL;
                                  }
                              }
                              
                              public boolean exitNode(ITreeTraverser.Level level) {
                                  return false;
                              }
                          });
    }

    /**
     * Create the class-specific shape that will contain this data.
     * @param record the record that we're displaying, and whose info
     * needs to be added to the shape.
     * @param depth the call depth.  Root is one.
     * @param thisRootLatency the latency in us for this root node, for
     * computing relative percentages.
     * @return the ICalledOBjectShape that the data will be included into,
     * or null if the record should be skipped.
     */
    protected ICalledObjectShape _createShape(
            IRecord record, int depth, long thisRootLatency)
            throws ClassNotFoundException {

        ICalledObjectShape ret = null;
        ITimedRecord timedRecord = (ITimedRecord) record;
        INodeData data = record.getData();
        // Non-event data gets no shape, and enterNode turns the null into SKIP.
        if (!data.isEventNode()) {
            return null;
        }
        double height = XDULayout.calculateShapeHeight(depth);
        if (height < XDULayout.MIN_SHAPE_HEIGHT) {
            height = XDULayout.MIN_SHAPE_HEIGHT;
        }

        // Roots are never filtered. For example, a root latency of 2,000,000 us with the default
        // 0.001 gives a 2,000 us threshold, so a 1,500 us call is dropped.
        if (FILTER_MIN_RELATIVE_TIME && depth > 1) {
            long latency = timedRecord.getTotalTime();
            if (latency < thisRootLatency * MIN_RELATIVE_PERCENTAGE) {
                // Return null, and enterNode
                // will know to SKIP it.
                return null;
            }
        }

        ret = (ICalledObjectShape)
            diagram.newShape(CALLED_OBJECT_SHAPE);

        String label = data.getName();

        if (data instanceof FragmentData) {
            // Fragment data also names the workload unit.
            ret.setWkldUnitName(data.getName());
        }
               
        // The user may not resize or move the shape.
        ret.setUserResizable(false);
        ret.setUserMovable(false);
        
        ret.setVisible(true);
        // The label is set delayed; XDULayout.layout clears the flag and refreshes the label once
        // the final size is set.
        ret.setDelayedLabel(_truncateName(label));
        ret.getLabelShape().setSelectable(false);
        ret.setInitialLabelPosition(5);
        ret.setName("XDUInstance");
        // Placeholder size and position; layout overwrites both.
        ret.setSize(new Size(100, 100));
        ret.setPosition(new Position(100, 100));

        // Lock data is drawn with a thick coloured border and fill, and every other shape gets a
        // hairline border.
        if (data instanceof ObjectLock) {
            ret.setLineThickness(5f);
            ret.setLineColor(new Color(66,57,181));
            ret.setPaint(new Color(35, 40, 248));
        }
        else {
            ret.setLineThickness(.01f);
        }

        diagram.addShape(ret);
        return ret;
    }

    /**
     * Traversal level for one drawn node. It also serves as the layout's Level, so XDULayout can
     * read the depth and move the horizontal cursor.
     */
    private class XDULevel
        extends ITreeTraverser.Level
        implements XDULayout.Level {

        int depth;
        /**
         * Horizontal cursor: layout sets it to the shape's x, then advances it past each untimed
         * child laid out under it, so siblings follow in order.
         */
        int layoutX;
        ICalledObjectShape shape;

        public XDULevel(ITreeNode treeNode, ITreeTraverser.Level parent,
                        int depth, ICalledObjectShape shape) {
            super(treeNode, parent);
            this.depth = depth;
            this.shape = shape;
        }

        public int getDepth() {
            return depth;
        }

        public int getX() {
            return layoutX;
        }

        public void setX(int x) {
            layoutX = x;
        }

        public XDULayout.Level getLayoutParent() {
            return (XDULayout.Level) getParent();
        }

        /**
         * Walks from this level up through all ancestors, comparing node data with equals. The
         * level itself counts, so a child equal to its direct parent is recursive.
         */
        public boolean isChildRecursive(INodeData child) {
            for (XDULevel parent = this;
                 null != parent; parent = (XDULevel) parent.getParent()) {

                INodeData parentData = parent.getNode().getData();
                if (parentData.equals(child)) {
                    return true;
                }
            }
            return false;
        }
    }
}
