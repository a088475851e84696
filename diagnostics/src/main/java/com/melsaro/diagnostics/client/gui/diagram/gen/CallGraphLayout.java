package com.melsaro.diagnostics.client.gui.diagram.gen;

import com.melsaro.diagnostics.client.gui.diagram.DiagramFactory;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
* This is the layout class for laying out a call graph.
*/
public class CallGraphLayout extends DiagramLayoutManager {
	/**
	* An error code indicating there is no graph data.
	*/
	public static final int ERROR_NO_GRAPH_DATA = 1;
	
	//
	// properties
	//
	private static final int START_X = 10;
	private static int SPACE_X = 
		DiagramFactory.get().getProperties().getProperty("pfmt.godel.call_graph.aggregate.space_x", 150);
	private static int OFFSET_Y = 
		DiagramFactory.get().getProperties().getProperty("pfmt.godel.call_graph.aggregate.offset_y", 100);

	//
	// fields
	//

	// objects to layout.
	private List roots = new ArrayList();
	// objects already laid out
	private List layedOut = new ArrayList();
	private int currentY = START_X;

	//
	// ctors
	//

	/**
	* Constructor initializes layout to empty.
	*/
	public CallGraphLayout() {
		super();
	}

	//
	// methods
	//

	/**
	* Lays out the roots and their children.
	*/
	protected int performLayout() {
		// Zero roots is reported as an error code rather than an empty layout.
		if (roots.size() == 0) {
			return ERROR_NO_GRAPH_DATA;
		} else {
			doLayout();
		}
		return 0;
	}

	/**
	* Add objects to be laid out.
	* @param rootList The objects to lay out
	*/
	public void setRoots(IShape[] rootList) {
		for (int i=0; i < rootList.length; i++) {
			// Keeps each shape once even if setRoots is called several times.
			if (!roots.contains(rootList[i])) {
				roots.add(rootList[i]);
			}
		}
	}

	private void doLayout() {
		// sort
		// Roots are ordered by total time, largest first, so the busiest tree is drawn at the top.
		Collections.sort(roots, new ChildComparator());
		// done sorting

		Iterator i = roots.iterator();
		while (i.hasNext()) {
			IShape root = (IShape)i.next();

			// Invisible roots take no row, so currentY only advances for visible ones.
			if (!root.isVisible()) {
				continue;
			}
			
			root.setPosition(START_X, currentY);
			layoutChildren(root);
			// currentY also grows inside layoutChildren, so each root starts below the deepest row
			// of the previous tree.
			currentY += OFFSET_Y;
		} // end of while.

		// done laying out; forget objects laid out
		layedOut.clear();
	}

	private void layoutChildren(IShape shape) {
		// Children sit one column to the right of the parent's right edge; with the default
		// spacing that is 150 pixels.
		int currentX = (int)(shape.getX() + shape.getWidth() + SPACE_X);

		// try to sort children by size
		List childList = getChildList(shape);
		Object[] childArray = childList.toArray();
		Arrays.sort(childArray, new ChildComparator());
		childList = Arrays.asList(childArray);
		// done sorting children

		int childIndex = 0;
		Iterator i = childList.iterator();
		while (i.hasNext()) {
			IShape child = (IShape)i.next();

			// Roots are placed by doLayout and shapes already placed are skipped; this also stops
			// recursion on cycles.
			if (!child.isVisible()
				|| roots.contains(child)
				|| layedOut.contains(child)
			) {
				continue;
			}

			layedOut.add(child);
			childIndex++;
			// each further child goes on a new row
			if (childIndex > 1) {
				// The first child shares its parent's row, so a single chain of calls stays on one
				// line.
				currentY += OFFSET_Y;
			}
			child.setPosition(currentX, currentY);
			layoutChildren(child);
		}
	} // end of layoutChildren(..).

	/**
	 * Returns only the targets of method calls; a null shape or any shape that is not an
	 * ICalledObjectShape has no children.
	 */
	private List getChildList(IShape obj) {
		List childList = new ArrayList();
		if (obj == null) {
			return childList;
		}
		if (obj instanceof ICalledObjectShape) {
			ICalledObjectShape shape = (ICalledObjectShape)obj;
			Iterator calls = shape.getMethodCallIterator();
			while (calls.hasNext()) {
				IMethodCallShape call = (IMethodCallShape)calls.next();
				// Every call target is assumed to be an ICalledObjectShape; another type throws
				// ClassCastException.
				ICalledObjectShape target = (ICalledObjectShape)call.getTarget();
				if (target != null) {
					childList.add(target);
				}
				
				// style the call line
				call.setLineArrow(8);
				call.setLineCap(1);
				call.setLineJoin(2);
			}
		}
		return childList;
	}

	//
	// inner classes
	//

	/**
	* This class is used to sort the children of a parent shape
	* by total time spent in that child, largest first.
	*/
	private static class ChildComparator implements Comparator {
		/**
		 * Both objects must be ICalledObjectShape. Equal times return 0, so a stable sort keeps
		 * their earlier order.
		 */
		public int compare(Object o1, Object o2) {
			ICalledObjectShape child1 = (ICalledObjectShape)o1;
			ICalledObjectShape child2 = (ICalledObjectShape)o2;

			double t1 = child1.getTotalTime();
			double t2 = child2.getTotalTime();
			if (t1 < t2) {
				return 1;
			} else if (t1 > t2) {
				return -1;
			}
			return 0;
		}
}

}
