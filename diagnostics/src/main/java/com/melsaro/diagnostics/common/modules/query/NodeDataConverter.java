/*
 * Lets XStream write any node data object by handing the raw stream writer to the object's own
 * writeXML. Reading back always throws UnsupportedOperationException. When registered, it receives
 * the payload that the tree node converter passes on, and writes inside the nodeData element that
 * converter opens.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.io.INodeData;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Serializes an object of type <tt>INodeData</tt> using <tt>writeXML</tt>
 * method. unmarshal operation is not supported.
 */

public class NodeDataConverter implements Converter {
    public boolean canConvert(Class type) {
        // Matches INodeData and every class implementing it.
        return INodeData.class.isAssignableFrom(type);
    }

    public void marshal(Object item, HierarchicalStreamWriter writer, MarshallingContext context) {
        INodeData data = (INodeData) item;
        data.writeXML(writer);
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        throw new UnsupportedOperationException("The unmarshal operation is not supported for AggregateTreeNode objects.");
    }
}
