package com.melsaro.diagnostics.client.gui.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.loox.jloox.LxComponent;
import com.loox.jloox.LxLink;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.properties.BooleanPropertyGroup;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.client.gui.diagram.swing.PLxGraph;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

/**
 * A profile call graph laid out from one call tree instance: each call becomes a shape placed on
 * the time axis by its start time and sized by its duration, callees one row below their caller.
 */
public class CallGraphDiagramTest {

    private static InstanceTreeNode call(String method, long start, long end) {
        InstanceTreeNode node = new InstanceTreeNode(new MethodData("com.shop.Orders", method, null, new LayerData("Shop")));
        node.instance(start, end, null, false, 0L);
        return node;
    }

    @Test
    public void callTreeIsLaidOutAlongItsTimes() throws Exception {
        // The root lasts 3000 us, so the default 3000 pixel wide graph gives one pixel a microsecond.
        InstanceTreeNode root = call("place", 1000L, 4000L);
        InstanceTreeNode billing = call("bill", 1500L, 2500L);
        InstanceTreeNode stock = call("reserve", 2600L, 3800L);
        root.addChildNode(billing);
        root.addChildNode(stock);

        CallGraphDiagram diagram = new CallGraphDiagram();
        diagram.setProfile(true);
        diagram.generate(Collections.<INode>singletonList(root));
        // As the call profile shows it: generated first, then drawn on a graph.
        diagram.setInitialized(false);
        diagram.setUiObject(new PLxGraph());
        diagram.initializeGraph();

        Set roots = diagram.getDiagramRoots();
        assertEquals(1, roots.size());
        ICalledObjectShape rootShape = (ICalledObjectShape) roots.iterator().next();
        assertEquals(2, rootShape.getMethodCallCount());
        assertEquals(0.0, rootShape.getX(), 0.0);
        assertEquals(3000.0, rootShape.getWidth(), 0.0);

        IMethodCallShape toBilling = rootShape.getMethodCall(0);
        IMethodCallShape toStock = rootShape.getMethodCall(1);
        ICalledObjectShape billingShape = (ICalledObjectShape) toBilling.getTarget();
        ICalledObjectShape stockShape = (ICalledObjectShape) toStock.getTarget();

        // Callees start where their start time falls and span their duration.
        assertEquals(500.0, billingShape.getX(), 0.0);
        assertEquals(1000.0, billingShape.getWidth(), 0.0);
        assertEquals(1600.0, stockShape.getX(), 0.0);
        assertEquals(1200.0, stockShape.getWidth(), 0.0);
        // Both sit on the row below the root, and deeper rows are a little lower.
        assertEquals(billingShape.getY(), stockShape.getY(), 0.0);
        assertEquals(rootShape.getY() + rootShape.getHeight(), billingShape.getY(), 0.0);
        assertEquals(rootShape.getHeight() - 6, billingShape.getHeight(), 0.0);

        // The calls are linked on the graph, but the links stay hidden: position shows the tree.
        assertFalse(toBilling.isVisible());
        LxLink link = (LxLink) toStock.getUiObject();
        assertNotNull(link);
        assertFalse(link.isVisible());
        assertSame(rootShape.getUiObject(), link.getHandle1().getComponent());
        assertSame(stockShape.getUiObject(), link.getHandle2().getComponent());
        LxComponent stockUi = (LxComponent) stockShape.getUiObject();
        assertEquals(1600.0, stockUi.getX(), 0.0);
        assertEquals(stockShape.getY(), stockUi.getY(), 0.0);
    }

    @Test
    public void nonRecursiveLatencyCountsCallsWithoutARecursiveAncestor() throws Exception {
        InstanceTreeNode root = call("place", 1000L, 4000L);
        InstanceTreeNode billing = call("bill", 1500L, 2500L);
        root.addChildNode(billing);

        CallGraphDiagram diagram = new CallGraphDiagram();
        diagram.setProfile(true);
        diagram.generate(Collections.<INode>singletonList(root));
        IModifierProperty[] properties = diagram.getProperties();
        for (int i = 0; i < properties.length; i++) {
            if (CallGraphDiagram.LATENCY_TYPE_GROUP_NAME.equals(properties[i].getName())) {
                ((BooleanPropertyGroup) properties[i]).setSelectedProperty(
                        CallGraphDiagram.LATENCY_TYPE_NAMES[CallGraphDiagram.NON_RECURSIVE_LATENCY_TYPE], true);
            }
        }
        assertEquals(CallGraphDiagram.NON_RECURSIVE_LATENCY_TYPE, diagram.getLatencyType());

        // Neither call has an ancestor with the same method, so both keep their whole time.
        ICalledObjectShape rootShape = (ICalledObjectShape) diagram.getDiagramRoots().iterator().next();
        ICalledObjectShape billingShape = (ICalledObjectShape) rootShape.getMethodCall(0).getTarget();
        assertEquals(3000L, rootShape.getTotalTimeInMicroseconds());
        assertEquals(1000L, billingShape.getTotalTimeInMicroseconds());
    }
}
