/*
 * Builds aggregate records that carry their own INodeData instead of a graph node, and converts
 * other record kinds into such standalone copies. getFlatRecord picks the flat subtype for a
 * record, and each of those constructors copies the source's data and then aggregates the source
 * into the new record. Serialization writes the inherited record fields, a version of 1 and then
 * the data, and the stream constructor reads them back in that same order. DummyAbstractNodeData
 * supplies node data from only a name, for records that have no real node.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.IAggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.IStatusRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData;
import com.melsaro.diagnostics.common.data.graph.node.QueryField;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeIdentifier;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;

public class FlatAggregateRecord extends AggregateRecord
    implements Serializable
{
    private static final long serialVersionUID = -2616273376910266179L;

    private INodeData data;

    /**
     * Reads in the exact order write uses: inherited fields, then the version check, then the data
     * object; changing either side alone breaks round-tripping.
     */
    public FlatAggregateRecord(IWritable.DataIn input) throws IOException
    {
        super(input, null);

        input.readAndCheckVersion(this);

        data = (INodeData) WritableReader.read(input, /*document*/null);
    }

    public FlatAggregateRecord(INodeData data)
    {
        // The cast selects the superclass constructor taking an INode and passes no node, so node
        // information is served from the data field instead.
        super((INode) null);
        this.data = data;
    }

    public FlatAggregateRecord(IAggregateRecord record)
    {
        this(record.getData());

        // Starts from the source's data reference, then folds the source's values in through
        // aggregate with no aggregation context.
        aggregate(record, null);
    }

    public FlatAggregateRecord(String name)
    {
        this(new DummyAbstractNodeData(name));
    }
    
    @Override
    public INodeData getData()
    {
        return data;
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);

        output.writeCycloneVersion(1);

        WritableReader.write(output, data, "data");
    }
    

    @Override
    public void writeJson(Writer output, JsonSerialization.Context context)
            throws IOException
    {
        super.writeJson(output, context);
        // The comma separates the inherited JSON members from the data's members, which are
        // written into the same output.
        output.write(",");
        data.writeJson(output, context);
    }


    public static IRecord getFlatRecord(IRecord record)
    {
        IRecord ret = null;
        // Branches are tested in order and the first match wins, so the GroupByAggregateRecord
        // class check precedes the interface checks and IAggregateRecord is the last resort; flat
        // and status records are returned as they are, not copied. A null record fails every
        // instanceof test and ends in the exception with the message "Unknown record type: null"
        // and no class suffix.
        if (record instanceof FlatAggregateRecord) {
            return record;
        }
        else if (record instanceof IStatusRecord) {
            return record;
        }
        else if (record instanceof GroupByAggregateRecord) {
            ret = new FlatGroupByAggregateRecord(
                    (GroupByAggregateRecord) record);
        }
        else if (record instanceof IAggregateTimedRecord) {
            ret = new FlatTimedAggregateRecord((IAggregateTimedRecord) record);
        } else if (record instanceof IAggregateMetricRecord) {
            ret = new FlatMetricAggregateRecord((IAggregateMetricRecord) record);
        } else if (record instanceof IAggregateRecord) {
            ret = new FlatAggregateRecord((IAggregateRecord) record);
        } else {
            String message = "Unknown record type: " + record;
            if (null != record) {
                message += "; class = " + record.getClass();
            }
            throw new IllegalArgumentException(message);
        }
        return ret;
    }


    public static class DummyAbstractNodeData extends AbstractNodeData
    {
        private static final long serialVersionUID = 3584658625342770445L;

        public DummyAbstractNodeData(String name)
        {
            // Passes 1L and a one-element array holding the name to the base constructor.
            super(1L, new String[] { name });
        }

        public DummyAbstractNodeData(IWritable.DataIn din) throws IOException
        {
            super(din);
        }

        @Override
        public String getName()
        {
            return nodeIdentifier.getValue(NodeIdentifier.WELL_KNOWN_UNIQUE_STATIC_NAME);
        }

        @Override
        public String getQueryPathKey()
        {
            throw new UnsupportedOperationException("Not implemented.");
        }

        @Override
        public long getNodeDataType()
        {
            return 0L;
        }

        @Override
        public Map<String, QueryField> getQueryKeyMap()
        {
            return Collections.emptyMap();
        }

        @Override
        public long getIdentifier()
        {
            return 1L;
        }
    }

    @Override
    public IRecord createEmptyRecordOfSameType() {
        return new FlatAggregateRecord(getData());
    }
}
