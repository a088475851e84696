/*
 * XStream converter that writes a Threshold.Type as element text holding its name() and reads it
 * back by passing that text to Threshold.Type.getType.
 */
package com.melsaro.diagnostics.common.modules.query;

import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ThresholdTypeConverter implements Converter {
    /**
     * Also accepts subclasses of Threshold.Type, because the check is isAssignableFrom rather than
     * equality.
     */
    public boolean canConvert(Class type) {
        return Threshold.Type.class.isAssignableFrom(type);
    }

    public void marshal(Object item, HierarchicalStreamWriter writer, MarshallingContext context) {
        writer.setValue(((Threshold.Type) item).name());
    }

    /**
     * Returns whatever getType yields for the text, without any check here.
     */
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return Threshold.Type.getType(reader.getValue());
    }
}
