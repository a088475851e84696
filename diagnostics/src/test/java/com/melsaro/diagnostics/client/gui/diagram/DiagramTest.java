package com.melsaro.diagnostics.client.gui.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.loox.jloox.LxComponent;
import com.loox.jloox.LxLink;
import com.melsaro.diagnostics.client.gui.diagram.swing.PLxGraph;
import com.melsaro.diagnostics.client.gui.diagram.swing.PLxView;

import java.awt.Rectangle;

import javax.swing.JViewport;

import org.junit.Test;

/**
 * A diagram made of two shapes and a link between them, drawn on a graph.
 */
public class DiagramTest {

    @Test
    public void shapesAndLinkAreLaidOutOnTheGraph() {
        Diagram diagram = new Diagram();
        PLxGraph graph = new PLxGraph();
        diagram.setUiObject(graph);

        LabeledShape caller = (LabeledShape) diagram.newShape(LabeledShape.class);
        caller.setPosition(20, 30);
        caller.setSize(100, 40);
        LabeledShape callee = (LabeledShape) diagram.newShape(LabeledShape.class);
        callee.setPosition(220, 130);
        callee.setSize(100, 40);
        LinkShape call = new LinkShape(caller, callee);
        diagram.addShape(call);

        diagram.initializeGraph();

        LxComponent callerUi = (LxComponent) caller.getUiObject();
        LxComponent calleeUi = (LxComponent) callee.getUiObject();
        assertNotNull(callerUi);
        assertSame(graph, callerUi.getGraph());
        assertEquals(20.0, callerUi.getX(), 0.0);
        assertEquals(130.0, calleeUi.getY(), 0.0);

        LxLink link = (LxLink) call.getUiObject();
        assertSame(callerUi, link.getHandle1().getComponent());
        assertSame(calleeUi, link.getHandle2().getComponent());
        // The link runs between the shape borders: it leaves the caller through its bottom edge
        // (y 70) and enters the callee through its top edge (y 130).
        double[] path = link.getPath();
        assertEquals(110.0, path[0], 0.0);
        assertEquals(70.0, path[1], 0.0);
        assertEquals(230.0, path[path.length - 2], 0.0);
        assertEquals(130.0, path[path.length - 1], 0.0);

        // Moving the callee drags the end of the link along to its new top edge.
        callee.setPosition(220, 230);
        path = link.getPath();
        assertEquals(230.0, path[path.length - 1], 0.0);
    }

    @Test
    public void scrollingToAShapeOnAZoomedViewShowsIt() {
        Diagram diagram = new Diagram();
        PLxGraph graph = new PLxGraph();
        diagram.setUiObject(graph);
        LabeledShape far = (LabeledShape) diagram.newShape(LabeledShape.class);
        far.setPosition(400, 1000);
        far.setSize(100, 40);
        diagram.initializeGraph();

        // As the call graph panel shows a diagram: a view on the graph inside a scrolling viewport.
        Viewport viewport = (Viewport) diagram.newViewport();
        PLxView view = new PLxView(graph.addView(), viewport);
        viewport.setZoomLevel(2.0);
        view.setSize(view.getPreferredSize());
        JViewport port = new JViewport();
        port.setView(view);
        port.setSize(300, 200);

        // At zoom 2 the shape is drawn at (800, 2000), 200 by 80 pixels.
        diagram.scrollToVisible(far);
        assertTrue(port.getViewRect().contains(new Rectangle(800, 2000, 200, 80)));
    }
}
