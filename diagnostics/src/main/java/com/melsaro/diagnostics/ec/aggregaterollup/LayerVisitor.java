/*
 * Visits a method instance tree and passes each method node, on entry, to the aggregator's
 * rollupMethodToLayers. Along with it go fixed probe context and two pieces of per-walk state,
 * which this visitor unwinds on exit. The portlet stack and the SQL recursion reference are
 * created in the constructor and shared with rollupMethodToLayers and aggregateSql, so their
 * contents depend on entering and leaving nodes in matching order.
 */
package com.melsaro.diagnostics.ec.aggregaterollup;

import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.ec.tree.INodeVisitor;
import com.melsaro.diagnostics.ec.tree.MethodInstanceNode;
import com.melsaro.diagnostics.ec.tree.TreeIteratorElement;

import java.util.Map;
import java.util.Stack;

/**
 * Raw Map and Stack types are used for the layers and portlet frames, hence the unchecked
 * suppression.
 */
@SuppressWarnings({"unchecked"})
class LayerVisitor implements INodeVisitor {
    final Map layers;
    public Stack portletLayerStack;
    public BaseInstanceTreeAggregator.MutableReference<MethodInstanceNode> sqlRecursionCheck;
    final ProbeInfo probeInfo;
    final IAggregateTreeNode probeGroup;
    final IAggregateTreeNode probe;
    final ProbeData probeData;
    final FragmentData fragmentData;
    final BaseInstanceTreeAggregator.EnableWebServicesProps webServicesProps;
    final BaseInstanceTreeAggregator aggregator;

    LayerVisitor(final BaseInstanceTreeAggregator aggregator, final Map layers,
                 final ProbeInfo probeInfo, final IAggregateTreeNode probeGroup,
                 final IAggregateTreeNode probe, final ProbeData probeData,
                 final FragmentData fragmentData, final BaseInstanceTreeAggregator.EnableWebServicesProps webServicesProps)
    {
        this.aggregator = aggregator;
        this.layers = layers;
        this.probeInfo = probeInfo;
        this.probeGroup = probeGroup;
        this.probe = probe;
        this.probeData = probeData;
        this.fragmentData = fragmentData;
        this.webServicesProps = webServicesProps;
        // Starts empty for each visitor; frames are pushed during rollupMethodToLayers and popped
        // in leaveNode.
        portletLayerStack = new Stack();
        // Starts with a null reference, so the first method carrying SQL in the walk is
        // aggregated.
        sqlRecursionCheck = new BaseInstanceTreeAggregator.MutableReference<MethodInstanceNode>();
    }

    public void enterNode(TreeIteratorElement tie)
    {
        if (tie.node instanceof MethodInstanceNode) {
            MethodInstanceNode methodNode = (MethodInstanceNode) tie.node;
            aggregator.rollupMethodToLayers(methodNode, layers, portletLayerStack, probeInfo, probeGroup,
                                            probe, probeData, fragmentData, sqlRecursionCheck, webServicesProps);
        }
    }

    public void leaveNode(TreeIteratorElement tie)
    {
        if (tie.node instanceof MethodInstanceNode) {
            // Pops only if the top frame belongs to the method being left. A method that pushed no
            // frame leaves its ancestors' frames in place.
            if (!portletLayerStack.empty()) {
                MethodInstanceNode methodNode = (MethodInstanceNode) tie.node;
                BaseInstanceTreeAggregator.PortletStackFrame frame = (BaseInstanceTreeAggregator.PortletStackFrame) portletLayerStack.peek();
                if (frame.node == methodNode) {
                    portletLayerStack.pop();
                }
            }

            // Clears the reference on leaving the method that set it. Its descendants were skipped
            // by aggregateSql, and SQL calls after its subtree are aggregated again.
            if (sqlRecursionCheck.ref == tie.node) {
                sqlRecursionCheck.ref = null;
            }

        }
    }
}
