package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public interface IRecord extends IWritable, IValueForMetricProvider, JsonSerialization
{
    /**
     * Get a double value for this record.
     *
     * @return the double value for this record
     */
    public double getValue();

    /**
     * Checks to see if this record has any data
     *
     * @return
     */
    public boolean hasAnyData(INode.RecordContext context);

    public INode<?> getNode();

    public INodeData getData();

    /**
     * Clears the collected data.
     */
    public void reset();

    public static class Util
    {

        /**
         * The list is sized to the input and keeps iteration order; each record's data is used as
         * its key.
         */
        public static List<INodeData> getKeysForRecords(Collection<? extends IRecord> records)
        {
            ArrayList<INodeData> list = new ArrayList<INodeData>(records.size());
            for (IRecord record : records)
            {
                list.add(record.getData());
            }
            return list;
        }

    }
}
