/*
 * Combines several per-metric records under one summary node, keyed by the name of each record's
 * data, while a SummaryImpl.Delegate holds the summary's key, path, metadata flags and child
 * types. Records enter through add, the copy constructor, aggregate or the stream constructor.
 * Lookups by Metric go through the metric's name, so a record is found only when its data name
 * equals that metric name. Value, threshold, metric-type and flag queries are answered by the
 * matching sub-record, and some of them fall back to the inherited FlatAggregateRecord behaviour.
 * write and the stream constructor must stay in step: base fields, version, delegate, a short
 * count, then each record.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.meta.MetaDataFlags;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MultipleRecordSummary extends FlatAggregateRecord implements Summary {
	private static final long serialVersionUID = 8229828718166702209L;

	/**
	 * Sub-records keyed by their data name; a later record with the same name replaces the earlier
	 * one.
	 */
	private Map<String, IRecord> records;
	private SummaryImpl.Delegate delegate;
    
    public MultipleRecordSummary(Iterator<IRecord> newRecords, INodeData nodeData) {
        // Builds an empty summary first, then feeds each record through add(IRecord), so the
        // MetricData check and flattening apply to every one.
        this(nodeData, new SummaryImpl.Delegate(nodeData), new HashMap<String, IRecord>());
        this.add(newRecords);
    }
    
    public MultipleRecordSummary(Iterator<IRecord> newRecords, NodeDataPathKey nodeDataPathKey) {
        // The last element of the key's path becomes this summary's own data, while the delegate
        // keeps the full path key.
        this(nodeDataPathKey.getLast(), new SummaryImpl.Delegate(nodeDataPathKey), new HashMap<String, IRecord>());
        this.add(newRecords);
    }

    public MultipleRecordSummary(INodeData nodeData) {
        this(nodeData, new SummaryImpl.Delegate(nodeData), new HashMap<String, IRecord>());
    }
    
    public MultipleRecordSummary(MultipleRecordSummary summary) {
        this(summary.getData(), new SummaryImpl.Delegate(summary.delegate.getKey()), new HashMap<String, IRecord>());
        // Child types are copied into the new delegate, which is built from the source's key
        // alone.
        this.addChildTypes(summary.getChildTypes());
        for (Map.Entry<String, IRecord> toCopy : summary.records.entrySet()) {
            IRecord record = toCopy.getValue();
            // Aggregate records are cloned so that later aggregation into this copy leaves the
            // source summary unchanged; other records are shared by reference.
            if (record instanceof IAggregateRecord) {
                records.put(toCopy.getKey(), copyRecord((IAggregateRecord) record));
            } else {
                records.put(toCopy.getKey(), record);
            }
        }
    }
    
    private IAggregateRecord copyRecord(IAggregateRecord value) {
        // Clones by aggregating the source into an empty record of the same type with no
        // aggregation context; a nested MultipleRecordSummary cannot be cloned this way because
        // its createEmptyRecordOfSameType throws.
        IAggregateRecord ret = (IAggregateRecord) value.createEmptyRecordOfSameType();
        ret.aggregate(value, null);
        return ret;
    }

    public MultipleRecordSummary(IWritable.DataIn input) throws IOException {
		super(input);
        input.readAndCheckVersion(this);
        records = new HashMap<String, IRecord>();
        delegate = new SummaryImpl.Delegate(input);
        // The count is read as a short, matching write; records are keyed by their data name just
        // as add does.
        short recordCount = input.readShort();
        for (int i = 0; i < recordCount; i++) {
        	IRecord record = (IRecord) WritableReader.read(input, null);
            INodeData data = record.getData();
            records.put(data.getName(), record);
        }
	}
    
    protected MultipleRecordSummary(INodeData data, SummaryImpl.Delegate delegate, Map<String, IRecord> records) {
        super(data);
        this.delegate = delegate;
        this.records = records;
    }
    
    public void write(IWritable.DataOut output) throws IOException {
    	super.write(output);
        // Version 2 follows the base-class fields; the stream constructor checks it at the same
        // position.
        output.writeCycloneVersion(2);
        delegate.write( output );
        // A snapshot of the values, so the count written equals the number of records that follow.
        IRecord[] values = records.values().toArray(new IRecord[records.size()]);
        output.writeShort(values.length, "valuesLength");
        for (int i = 0; i < values.length; i++) {
        	WritableReader.write(output, values[i], "value");
        }
    }
    
	public void writeJson(Writer output,
			JsonSerialization.Context context)
			throws IOException {
		delegate.writeJson(output, context);
        SummaryImpl.writeThresholdsAsJson(output, this, delegate);
        output.write(",");
        output.write("\"metrics\"");
        output.write(":");
        output.write("[");
        IRecord[] values = records.values().toArray(new IRecord[records.size()]);
        // first is cleared only after a record is actually written, so filtered records never
        // produce a leading or doubled comma.
        boolean first = true;
        for (IRecord record : values) {
          	//Skip metrics rejected by the context's metric filter
          	boolean doFilter = false;
        	// Only records whose data is MetricData can be filtered; the filter receives the
        	// category id, null and the display name, and a true result hides the record.
        	if (context != null && context.getMetricFilter() != null && record.getData() instanceof MetricData) {
        		MetricData md = (MetricData) record.getData(); 
        		if (context.getMetricFilter().doFilter(
        				md.getCategoryId(),
        				null,
        				md.getDisplayName()
        		)) {
        			doFilter = true;
        		}
        	}
          	if (!doFilter) {
                if (!first) {
                	output.write(",");
                }
          		
            	output.write("{");
                record.writeJson(output, context);
                output.write("}");
                first = false;
          	}
        }
        output.write("]");
	}
    
    public EntityKey getUniqueKey() {
        return delegate.getKey();
    }
    
    public String getName() {
        return getData().getName();
    }
    
    public ArrayList<INodeData> getPath() {
        return delegate.getPath();
    }

    public void setParentPath(ArrayList<INode> parentPath) {
        delegate.setParentPath(parentPath);
    }

	public MetaDataFlags getMetaDataFlags() {
    	return delegate.getMetaDataFlags();
    }
	public void setMetaDataFlags(MetaDataFlags metaData) {
		delegate.setMetaDataFlags(metaData);
	}

	public void addChildTypes(long childTypes) {
		delegate.addChildTypes(childTypes);
	}
	public long getChildTypes() {
    	return delegate.getChildTypes();
    }
	
	public String toString() {
        return getData().getDisplayName();
    }
	
	public Number getValueForMetric( Metric metric ) {
		IRecord record = getRecordForMetric(metric);
		if (null != record) {
			return record.getValueForMetric(metric);
		}
		// No sub-record carries this metric's name, so the flat aggregate's own value is used
		// instead.
		return super.getValueForMetric(metric);
    }
    public Threshold getThresholdForMetric( Metric metric ) {
		IRecord record = getRecordForMetric(metric);
		if (null != record) {
			return record.getThresholdForMetric(metric);
		}
		return super.getThresholdForMetric(metric);
    }

    public Number getValueForMetricOrNULL(Metric metric) {
		IRecord record = getRecordForMetric(metric);
		if (null != record) {
			return record.getValueForMetric(metric);
		}
		// Unlike getValueForMetric there is no fallback; null means no sub-record is named after
		// the metric.
		return null;
    }

	public IRecord getRecordForMetric(Metric metric) {
		return records.get(metric.getName());
	}
	
	/**
	 * Find the nodedata which this metric/record is associated with...usually 
	 * this will return the INodeData used when the metric was added but in the 
	 * case of a Summary, one of its subsumed records or metrics might use a 
	 * different one in the case where the Summary data doesn't actually represent
	 * the same entity that the record/metric actually belongs to.
	 * @param metric
	 * @return the nodedata or getData() if not found.
	 */
	public INodeData getDataForMetric( Metric metric ) {
		IRecord record = records.get(metric.getName());
		if (null != record) {
			return record.getData();
		}
		return getData();
	}

	protected void getMetricTypes(Set<Metric.Type> metrics) {
		Collection<IRecord> subRecords = records.values();
		for (IRecord selectedValue : subRecords) {
			metrics.addAll(selectedValue.getMetricTypes());
		}
	}

	public Set<Metric> getMetrics() {
		Set<Metric> metrics = new HashSet<Metric>();
		Collection<IRecord> subRecords = records.values();
		for (IRecord selectedValue : subRecords) {
			// Nested summaries contribute their whole metric set; other records contribute one
			// Metric per metric type, built from their MetricData.
			if (selectedValue instanceof Summary) {
				metrics.addAll(((Summary) selectedValue).getMetrics());
			} else {
				MetricData data = (MetricData) selectedValue.getData();
				Set<Metric.Type> subSet = selectedValue.getMetricTypes();
				for (Metric.Type type : subSet) {
					metrics.add(data.getMetric(type));
				}
			}
		}
		return metrics;
	}
	public Metric getMetricOfTypeForMetric(Metric.Type type, Metric metric) {
		String metricName = metric.getName();
		IRecord record = records.get(metricName);
		if (null == record) {
			return null;
		}
		if ( record instanceof Summary ) {
			return ((Summary) record).getMetricOfTypeForMetric(type, metric);
		} else {
			MetricData data = (MetricData) record.getData();
			Set<Metric.Type> subSet = record.getMetricTypes();
			for (Metric.Type currentType : subSet) {
				// A plain record answers only for a type it actually holds; any other type falls
				// through to null.
				if (currentType == type) {
					return data.getMetric(type);
				}
			}
		}
		return null;
	}
	public long getMetaDataFlagsForMetric(Metric metric) {
		if (null == metric) {
			// no metric selected: the summary's own flags for AVG, as in SummaryImpl
			return StatusRecordUtil.getMetaDataFlagsForMetric(getMetaDataFlags(), metric);
		}
		String metricName = metric.getName();
		IRecord record = records.get(metricName);
		// A missing sub-record and a plain record both report 0; only nested summaries supply
		// flags.
		if (null == record) {
			return 0;
		}
		if ( record instanceof Summary ) {
			return StatusRecordUtil.getMetaDataFlagsForMetric(((Summary) record).getMetaDataFlags(), metric);
		}
		return 0;
	}

	public void aggregate(IRecord record, IAggregationContext context) {
		// Base aggregation runs first; the per-name merge below applies only when the other record
		// is also a MultipleRecordSummary, otherwise the sub-records stay as they are.
		super.aggregate(record, context);
		if (record instanceof MultipleRecordSummary) {
			for (Map.Entry<String, IRecord> entry : ((MultipleRecordSummary) record).records.entrySet()) {
				String key = entry.getKey();
				IRecord curValue = this.records.get(key);
				IRecord newValue = entry.getValue();
				if (curValue != null) {
					// An existing aggregate absorbs the incoming record; a non-aggregate is
					// replaced outright, and incoming aggregates are copied so this summary never
					// shares a mutable record with the source.
					if (curValue instanceof IAggregateRecord) {
						((IAggregateRecord ) curValue).aggregate(newValue, context);
					} else {
						if (newValue instanceof IAggregateRecord) {
							records.put(key, copyRecord((IAggregateRecord) newValue));
						} else {
							records.put(key, newValue);
						}
					}
				} else {
					if (newValue instanceof IAggregateRecord) {
						records.put(key, copyRecord((IAggregateRecord) newValue));
					} else {
						records.put(key, newValue);
					}
				}
			}
		}
	}

	public void updateContributionValues(ITimedRecord parentRecord, IAggregateRecord normalizeRecord, ITimedRecord parentChildrenRecord) {
		// Contribution updates go only to the sub-record named latency, which is cast to Summary;
		// without that entry the call fails with IllegalStateException.
		Summary summary = (Summary) records.get("latency");
		if (null != summary) {
			summary.updateContributionValues(parentRecord, normalizeRecord, parentChildrenRecord);
		} else {
			throw new IllegalStateException("No latency child for contribution update!");
		}
	}

	public void updateDurationBasedValues(long durationSeconds) {
        for (IRecord record : records.values()) {
            // Only nested summaries receive the duration; plain records are skipped.
            if (record instanceof Summary) {
                ((Summary) record).updateDurationBasedValues(durationSeconds);
			}
        }
    }
    
    public void add(Iterator<IRecord> newRecords) {
        while (newRecords.hasNext()) {
            add(newRecords.next());
        }
    }
    
    public void add(IRecord record) {
        // Only metric records are accepted; anything else fails with UnsupportedOperationException
        // before the map changes.
        if (!(record.getData() instanceof MetricData)) {
            throw new UnsupportedOperationException("Trying to add a record of type : " + record.getData().getClass());
        }
        // A record attached to a node is replaced by its flattened form from getFlatRecord before
        // it is stored.
        if (record.getNode() != null) {
            record = FlatAggregateRecord.getFlatRecord(record);
        }
        this.records.put(record.getData().getName(), record);
    }
    
    public IRecord createEmptyRecordOfSameType() {
        // Always throws, so copyRecord cannot clone a nested MultipleRecordSummary; copies of this
        // class are made with the copy constructor.
        throw new UnsupportedOperationException("this method is too general to do this operation properly..perhaps use the copy constructor");
    }

    public Collection<IRecord> getRecords() {
        // Returns the map's live values view, so removals through it change this summary.
        return this.records.values();
    }
}
