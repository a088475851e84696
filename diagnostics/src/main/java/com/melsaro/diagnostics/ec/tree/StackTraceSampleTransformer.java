package com.melsaro.diagnostics.ec.tree;

import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;

import java.util.ArrayList;

/**
 * Expands the compacted stack trace samples a probe attaches to a method (the "stst+" invocation
 * attributes) into child nodes of that method's instance tree node.
 * <p>
 * The compacted form lists the sampled frames in depth-first order, separated by ';'.  Each frame
 * is <code>depth|className|methodName|startTime|duration</code>: depth 1 is a direct child of the
 * sampled method, the times are probe microseconds.  The frames take the layer of the sampled
 * method.
 */
public class StackTraceSampleTransformer {

	private static final String FRAME_SEPARATOR = ";";
	private static final String FIELD_SEPARATOR = "\\|";

	private final String compactedTree;
	private final long timeAdjustDelta;
	private final String layerName;

	/**
	 * @param compactedTree the attribute value
	 * @param timeAdjustDelta microseconds added to the probe times to bring them to this side's clock
	 * @param layerName the layer of the sampled method
	 */
	public StackTraceSampleTransformer( String compactedTree, long timeAdjustDelta, String layerName ) {
		this.compactedTree = compactedTree;
		this.timeAdjustDelta = timeAdjustDelta;
		this.layerName = layerName;
	}

	/**
	 * Adds the sampled frames below the given node.
	 * @throws IllegalArgumentException when a frame is malformed or skips a level
	 */
	public void decorate( InstanceTreeNode targetNode ) {
		ArrayList<InstanceTreeNode> path = new ArrayList<InstanceTreeNode>();
		path.add(targetNode);

		for (String frame : compactedTree.split(FRAME_SEPARATOR)) {
			if (0 == frame.trim().length()) {
				continue;
			}
			String[] fields = frame.split(FIELD_SEPARATOR, -1);
			if (5 != fields.length) {
				throw new IllegalArgumentException("sample frame needs 5 fields: " + frame);
			}
			int depth = Integer.parseInt(fields[0].trim());
			if (depth < 1 || depth > path.size()) {
				throw new IllegalArgumentException("sample frame depth " + depth + " does not follow its parent");
			}
			long startTime = Long.parseLong(fields[3].trim()) + timeAdjustDelta;
			long duration = Long.parseLong(fields[4].trim());

			InstanceTreeNode parent = path.get(depth - 1);
			InstanceTreeNode node = (InstanceTreeNode)parent.createChildNode(
				new MethodData(fields[1], fields[2], null, new LayerData(layerName)));
			// cpu time is not sampled
			node.instance(startTime, startTime + duration, null, false, -1L);

			while (path.size() > depth) {
				path.remove(path.size() - 1);
			}
			path.add(node);
		}
	}
}
