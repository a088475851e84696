/*
 * Lets XStream write any tree node by emitting only the node's data payload, inside a nodeData
 * element tagged with the payload's concrete class name. The payload itself goes back to XStream's
 * marshalling context, which picks whichever registered converter accepts its type. Reading back
 * always throws UnsupportedOperationException.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.graph.impl_oo.AbstractTreeNode;
import com.melsaro.diagnostics.common.io.INodeData;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Serializes an object of type <tt>AbstractTreeNode</tt> using
 * the XStream library. unmarshal operation is not supported.
 */

public class AbstractTreeNodeXStreamConverter implements Converter {
    public boolean canConvert(Class type) {
        // Accepts AbstractTreeNode and every subclass, because isAssignableFrom tests the given
        // type against the base class.
        return AbstractTreeNode.class.isAssignableFrom(type);
    }

	public void marshal(Object item, HierarchicalStreamWriter writer,
						MarshallingContext context) {
        AbstractTreeNode node = (AbstractTreeNode) item;
		INodeData data = node.getData();

        writer.startNode("nodeData");
        // The class attribute has to be added before convertAnother writes child content, because
        // XStream writers accept attributes only on the element just started and before any of its
        // children.
        writer.addAttribute("class", data.getClass().getName());
        context.convertAnother(data);
        writer.endNode();
    }

	public Object unmarshal(HierarchicalStreamReader reader,
							UnmarshallingContext context) {
		throw new UnsupportedOperationException("The unmarshal operation is not supported for AggregateTreeNode objects.");
    }
}
