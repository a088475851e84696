/*
 * Keeps a summary record's status, threshold and per-metric statuses in a nested Delegate, beside
 * the averages kept by the AggregateRecord base, and writes summaries to binary, Java-serialized
 * and JSON forms. Identity, path, metadata and status queries go to the delegate. Metric values
 * come from the delegate first and from the base when it has none. In aggregate the base runs
 * first; the delegate then takes status and threshold from the aggregated record's node and
 * recomputes value over threshold from the summary's average. The static helpers write JSON
 * fragments into an object the caller has opened, so several of them begin with a comma.
 */
package com.melsaro.diagnostics.common.data.graph.impl_oo;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.IMetricStatusRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.MetricValueHolder;
import com.melsaro.diagnostics.common.data.graph.SimpleMetricValueHolder;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.meta.MetaDataFlags;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.data.graph.thresholds.ThresholdFactory;
import com.melsaro.diagnostics.common.data.graph.thresholds.ThresholdValues;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Summary record whose node key, status and thresholds live in the delegate; the averages used by
 * aggregation come from the AggregateRecord base.
 */
public class SummaryImpl extends AggregateRecord implements Summary, Serializable {
   private static final long serialVersionUID = 3312743757961043078L;
   
   /**
    * Holds this summary's key, status, threshold, metadata and child-type bits; set once in each
    * constructor and never replaced.
    */
   private final Delegate delegate;

   private SummaryImpl(Delegate delegate) {
      this.delegate = delegate;
   }
   
   /**
    * The new record gets its own Delegate with this record's key, so status and thresholds start
    * empty and are not shared.
    */
   @Override
   public IRecord createEmptyRecordOfSameType() {
      // The new record gets its own Delegate with this record's key, so status and thresholds
      // start empty and are not shared.
      return new SummaryImpl(new Delegate(delegate.getKey()));
   }
   
   /**
    * The read order must mirror write: base fields first, then this class's version check, then
    * the delegate's own versioned block.
    */
   public SummaryImpl(IWritable.DataIn in) throws IOException {
      super(in, null);
      in.readAndCheckVersion(this);
      delegate = new Delegate(in);
   }

   @Override
   public void write(IWritable.DataOut out) throws IOException {
      super.write(out);
      // This version number is checked by readAndCheckVersion in the DataIn constructor, so the
      // two must change together.
      out.writeCycloneVersion(1);
      delegate.write(out);
   }
   
   @Override
   public String toString() {
      return getData().getDisplayName();
   }
   
   @Override
   public Number getValueForMetric(Metric metric) {
      // The delegate returns null for every metric until a status has been set, and also for
      // metric types other than status, threshold and value over threshold; those cases go to the
      // base.
      Number value = delegate.getValueForMetric(metric);
      if (null != value) return value;
      return super.getValueForMetric(metric);
   }

   @Override
   public Threshold getThresholdForMetric(Metric metric) {
      return delegate.getThresholdForMetric(metric);
   }

   @Override
   protected void getMetricTypes(Set<Metric.Type> metrics) {
      // The result is the union of the base's types and, only once a status is set, status,
      // threshold and value over threshold.
      super.getMetricTypes(metrics);
      delegate.getMetricTypes(metrics);
   }
   
   @Override
   public Set<Metric> getMetrics() {
      // Casts the node data to MetricData, so a summary whose data is another INodeData kind fails
      // here with ClassCastException.
      return getMetrics(this, (MetricData) getData());
   }
   
   @Override
   public Metric getMetricOfTypeForMetric(Metric.Type type, Metric metric) {
      return delegate.getMetricOfTypeForMetric(type, metric);
   }

   @Override
   public long getMetaDataFlagsForMetric(Metric metric) {
      return delegate.getMetaDataFlagsForMetric(metric);
   }

   @Override
   public INodeData getDataForMetric(Metric metric) {
      return delegate.getDataForMetric(metric);
   }

   @Override
   public void aggregate(IAggregateRecord record,
         IAggregationContext context) {
      // The base aggregates first, so the average the delegate reads through getAverage is taken
      // after the base has processed the record; the context is not passed on.
      super.aggregate(record, context);
      delegate.aggregate(this, record, null);
   }

   @Override
   public EntityKey getUniqueKey() {
      return delegate.getKey();
   }
   
   @Override
   public String getName() {
      return getData().getName();
   }
   
   @Override
   public INodeData getData() {
      return delegate.getData();
   }
   
   @Override
   public void setParentPath(ArrayList<INode> parentPath) {
      delegate.setParentPath(parentPath);
   }
   
   @Override
   public ArrayList<INodeData> getPath() {
      return delegate.getPath();
   }
   
   @Override
   public MetaDataFlags getMetaDataFlags() {
      return delegate.getMetaDataFlags();
   }
   
   @Override
   public void setMetaDataFlags(MetaDataFlags metaData) {
      delegate.setMetaDataFlags(metaData);
   }
   
   @Override
   public void updateContributionValues(
         ITimedRecord parentRecord,
         IAggregateRecord normalizeRecord,
         ITimedRecord parentChildrenRecord) {
     // Always throws; contribution values are never computed for this record type.
     throw new IllegalStateException("Normal summary does not support contribution");
   }
   
   @Override
   public void updateDurationBasedValues(long duration) {
   }

   /**
    * Builds one Metric per metric type of the summary through the node's MetricData; the HashSet
    * drops duplicates if two types map to equal metrics.
    */
   static Set<Metric> getMetrics(Summary summary, MetricData data) {
      Set<Metric> metrics = new HashSet<Metric>();
      Set<Metric.Type> metricTypes = summary.getMetricTypes();
      for (Metric.Type type : metricTypes) {
         metrics.add(data.getMetric(type));
      }
      return metrics;
   }

   @Override
   public void addChildTypes(long childTypes) {
      delegate.addChildTypes(childTypes);
   }

   @Override
   public long getChildTypes() {
      return delegate.getChildTypes();
   }
   
   /**
    * Holds the status state of one summary and serializes it in two ways: DataIn/DataOut through
    * write and the DataIn constructor, and Java serialization through readObject and writeObject.
    */
   static public class Delegate implements IWritable, JsonSerialization {
      static final long serialVersionUID = -5003857074013512243L;

      /**
       * -1 means no status yet; getValueForMetric, getThresholdForMetric and getMetricTypes report
       * nothing while it stays -1, and aggregate takes its first real value from a status record.
       */
      private byte status = -1;
      private Threshold threshold = Threshold.NO_THRESHOLD_VALUE;
      private NodeDataPathKey key;
      private MetaDataFlags metaDataFlags = MetaDataFlags.NO_META_DATA;
      /**
       * Starts at negative infinity so no real comparison result can be mistaken for the starting
       * value.
       */
      private double valueOverThreshold = Double.NEGATIVE_INFINITY;
      private long childTypes = 0;
      /**
       * Packs one status per threshold metric type, read and written by index through
       * IMetricStatusRecord.Util; the index is the metric type's position in the threshold.
       */
      private long bitMappedStatuses = Long.MAX_VALUE;

      public Delegate(INodeData data) {
         this(new NodeDataPathKey(data));
      }
      
      public Delegate(NodeDataPathKey key) {
         this.key = key;
      }
      
      /**
       * Field order here must match write; data with a version below 15 stores the threshold as a
       * critical value plus a type ordinal, and newer data lets ThresholdFactory read its own
       * layout.
       */
      public Delegate(DataIn in) throws IOException {
         byte version = in.readAndCheckVersion(this);
         status = in.readByte();
         if (version < 15) {
            double criticalValue = in.readDouble();
            int ordinal = in.readInt();
            // The stored ordinal indexes Threshold.Type.values(), so reordering that enum changes
            // how old data is read, and an ordinal out of range throws
            // ArrayIndexOutOfBoundsException.
            Threshold.Type type = Threshold.Type.values()[ordinal];
            threshold = ThresholdFactory.createFromTypeAndCriticalValue(type, criticalValue);
         } else {
            threshold = ThresholdFactory.createFromDataIn(in);
         }
         key = (NodeDataPathKey) WritableReader.read(in, null);
         metaDataFlags = new MetaDataFlags(in);
         valueOverThreshold = in.readDouble();
         childTypes = in.readLong();
         bitMappedStatuses = in.readLong();
      }

      /**
       * Java serialization hook; reads fields in exactly the order writeObject writes them, with
       * the same version-15 split for the threshold.
       */
      private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
         byte version = IWritable.Util.getAndCheckVersion(in, getClass());
         status = in.readByte();
         if (version < 15) {
            double criticalValue = in.readDouble();
            int ordinal = in.readInt();
            Threshold.Type type = Threshold.Type.values()[ordinal];
            threshold = ThresholdFactory.createFromTypeAndCriticalValue(type, criticalValue);
         } else {
            threshold = ThresholdFactory.createFromObjectStream(version, in);
         }
         key = (NodeDataPathKey) in.readObject();
         metaDataFlags = new MetaDataFlags(in);
         valueOverThreshold = in.readDouble();
         childTypes = in.readLong();
         bitMappedStatuses = in.readLong();
      }

      private void writeObject(ObjectOutputStream out) throws IOException {
         // Writes version 16, so readObject always takes the newer threshold branch for data
         // written here.
         out.writeByte(16);
         out.writeByte(status);
         threshold.write(out);
         out.writeObject(key);
         metaDataFlags.write(out);
         out.writeDouble(valueOverThreshold);
         out.writeLong(childTypes);
         out.writeLong(bitMappedStatuses);
      }

      @Override
      public Class<?> getWritableClass() {
         return getClass();
      }

      @Override
      public void write(DataOut out) throws IOException {
         out.writeCycloneVersion(1);
         out.writeByte(status, "status");
         threshold.write(out);
         WritableReader.write(out, key, "key");
         metaDataFlags.write(out);
         out.writeDouble(valueOverThreshold, "valueOverThreshold");
         out.writeLong(childTypes, "childTypes");
         out.writeLong(bitMappedStatuses, "bitMappedStatuses");
      }
      
      /**
       * Writes only name-value pairs without enclosing braces, so the caller opens and closes the
       * object; status and metadata are left out while unset or empty.
       */
      @Override
      public void writeJson(Writer out, Context context) throws IOException {
         key.writeJson(out, context);
         if (this.status != -1){
            out.write(",");
            out.write(JsonUtil.getJsonNameValuePair(Metric.Type.STATUS.getAbbreviation(), status));
         }
         if (!this.metaDataFlags.isEmpty()){
            out.write(",");
            this.metaDataFlags.writeJson(out, context);
         }
      }

      NodeDataPathKey getKey() {
         return key;
      }

      INodeData getData() {
         return key.getLast();
      }

      ArrayList<INodeData> getPath() {
         return key.getNodeDataPath();
      }
      
      void setParentPath(ArrayList<INode> parentPath) {
         key.setParentPath(parentPath);
      }

      MetaDataFlags getMetaDataFlags() {
         return metaDataFlags;
      }

      void setMetaDataFlags(MetaDataFlags metaDataFlags) {
         // Stores a new MetaDataFlags built from the argument rather than the argument object
         // itself.
         this.metaDataFlags = new MetaDataFlags(metaDataFlags);
      }

      public void addChildTypes(long childTypes) {
         // Bits accumulate with OR and are never cleared, so adding the same types twice changes
         // nothing.
         this.childTypes |= childTypes;
      }

      public long getChildTypes() {
         return childTypes;
      }

      /**
       * Returns -1 when there is no threshold or the metric type has no slot in it; otherwise
       * reads that type's slot from the bitmap.
       */
      public final byte getStatusForMetricType(Metric.Type metricType) {
         if (null != threshold) {
            int index = threshold.getIndexOf(metricType);
            if (0 <= index) {
               return IMetricStatusRecord.Util.getMetricTypeStatus(bitMappedStatuses, index);
            }
         }
         return -1;
      }
      
      /**
       * Returns boxed values only for the three status types and only after a status is set; a
       * null threshold reports 0 as its critical value.
       */
      Number getValueForMetric(Metric metric) {
         if (-1 == status) return null;
         switch (metric.getType()) {
         case STATUS:
            return new Byte(status);
         case THRESHOLD:
            if (threshold == null)
               return new Double(0);
            else
               return new Double(threshold.getCritVal());
         case VALUE_OVER_THRESHOLD:
            return new Double(valueOverThreshold);
         }
         return null;
      }

      Threshold getThresholdForMetric(Metric metric) {
         if (-1 == status) return null;
         switch (metric.getType()) {
         case THRESHOLD:
            return threshold;
         }
         return null;
      }

      INodeData getDataForMetric(Metric metric) {
         return getData();
      }

      void getMetricTypes(Set<Metric.Type> metrics) {
         if (-1 != status) {
            metrics.add(Metric.Type.STATUS);
            metrics.add(Metric.Type.THRESHOLD);
            metrics.add(Metric.Type.VALUE_OVER_THRESHOLD);
         }
      }
      
      /**
       * Returns a metric only when the type is one of the delegate's current types and the node's
       * metric for that type has the same name as the given metric. For example, with a status set
       * and type STATUS, it returns data.getMetric(STATUS) if the names match, else null.
       */
      Metric getMetricOfTypeForMetric(Metric.Type type, Metric metric) {
         String metricName = metric.getName();
         MetricData data = (MetricData) getData();
         Set<Metric.Type> metricTypes = new HashSet<Metric.Type>();
         this.getMetricTypes(metricTypes);
         
         for (Metric.Type currentType : metricTypes) {
            if (currentType != type)
               continue;
            Metric currentMetric = data.getMetric(type);
            if (currentMetric.getName().equals(metricName)) {
               return currentMetric;
            }
         }
         return null;
      }

      long getMetaDataFlagsForMetric(Metric metric) {
         return StatusRecordUtil.getMetaDataFlagsForMetric(getMetaDataFlags(), metric);
      }
      
      /**
       * Each call replaces threshold and bitmap from the record's status record, but status and
       * value over threshold come from it only on the first call. Later calls keep the worst
       * status seen and recompute value over threshold against the current average.
       */
      void aggregate(Summary summary,
            IRecord record, IAggregationContext context) {
         double average = summary.getAverage();
         IMetricStatusRecord statusRecord = StatusRecordUtil.getMetricStatusRecord(record.getNode());
         if (null != statusRecord) {
            // the summary holds the status and thresholds taken from the aggregated record
            threshold = statusRecord.getThreshold();
            bitMappedStatuses = statusRecord.getAllStatuses();
            if (status == -1) {
               status = statusRecord.getStatus();
               valueOverThreshold = statusRecord.compareToThreshold(average);
            }
         }
         // Without a status or a threshold there is nothing to compare the average against, so
         // value over threshold keeps its last value.
         if (-1 != status && null != threshold) { 
            if (record instanceof DelegateHolder) {
               Delegate delegate = ((DelegateHolder) record).getDelegate();
               // Takes the worse of this status and the aggregated summary's status, so the status
               // can only get worse across calls.
               status = StatusRecord.worst(status, delegate.status);
               // per-metric statuses are only merged when both thresholds are equal
               if (threshold.equals(delegate.threshold)) {
                  aggregateBitMappedStatus(delegate);
               }
            }
            // the warning value is only used for the warning status (3); otherwise the
            // critical value is used
            double warnVal = threshold.getWarnVal();
            // With status 3 and a warning value set, the average is compared to the warning value;
            // with status 3 and no warning value, or any other status, the critical value is used.
            double thresholdValue = (status == 3 &&
                  ThresholdValues.isSet(warnVal))
                  ? warnVal
                  : threshold.getCritVal();
            valueOverThreshold = StatusRecordUtil.compareToThreshold(average, thresholdValue);
         }

      }
      
      /**
       * Merges the other delegate's per-metric statuses into this one slot by slot, over the
       * threshold's metric-type count, keeping the worse of each pair. A slot is rewritten only
       * when the other delegate's status is the worse one; bits beyond that count are left as they
       * were.
       */
      private final void aggregateBitMappedStatus(Delegate aggregatingRecordSummaryDelegate) {
         long thisRecordStatus = this.bitMappedStatuses;
         long aggregatingRecordStatus = aggregatingRecordSummaryDelegate.bitMappedStatuses;
         int thresholdMetricTypeCount = threshold.getMetricTypeCount();
         long newBitMappedStatuses = thisRecordStatus;
         for (int i = 0; i < thresholdMetricTypeCount; i++) {
            byte recordStatus = IMetricStatusRecord.Util.getMetricTypeStatus(thisRecordStatus, i);
            byte aggregatingRecordStatus2 = IMetricStatusRecord.Util.getMetricTypeStatus(aggregatingRecordStatus, i);
            byte worst = StatusRecord.worst(recordStatus, aggregatingRecordStatus2);
            if (worst != recordStatus) {
               newBitMappedStatuses = 
                     IMetricStatusRecord.Util.setMetricTypeStatus(newBitMappedStatuses, i, worst);
            }
         }
         bitMappedStatuses = newBitMappedStatuses;
      }
   }

   /**
    * Lets a record expose its Delegate so aggregate can merge that record's status and per-metric
    * statuses.
    */
   public interface DelegateHolder {
      Delegate getDelegate();
      }
   
   /**
    * Writes ,"thrs":[...] only when the threshold has any threshold at all. Metric types whose
    * values are all unset are skipped, and commas go only between the entries that are written.
    */
   static final void writeThresholdsAsJson(Writer out, IRecord summaryRecord, Delegate delegate) throws IOException{
      if(delegate.threshold.hasAnyThreshold()){
		out.write(",");
		out.write("\"thrs\"");
		out.write(":");
		out.write("[");
	    boolean written = false;
        for(Metric.Type thrshdMetricType : delegate.threshold){
            ThresholdValues thValues = delegate.threshold.getValues(thrshdMetricType);
            Threshold.Type thType = delegate.threshold.getType(thrshdMetricType);
            if (thValues.anyValueIsSet()) {
				if (written)
					out.write(",");
				writeMetricThresholdsAsJson(out, summaryRecord, thrshdMetricType, thValues,
						thType, delegate);
				written = true;
			}
        }
		out.write("]");
      }
   }

   /**
    * 
    * Writes thresholds for a single metric as json
    * 
    * @throws IOException
    */
   private static final void writeMetricThresholdsAsJson(Writer out,
         IRecord summaryRecord, Metric.Type thrshdMetricType,
         ThresholdValues thValues, Threshold.Type thType, Delegate delegate) throws IOException {
      // Writes {"<type>":{"type":...,"<status>":...,<cr/wa entries>}}; the per-metric status is -1
      // when the type has no slot in the threshold.
      out.write("{");
      out.write("\"");
      out.write(thrshdMetricType.getAbbreviation());
      out.write("\"");
      out.write(":");
      out.write("{");
      out.write(JsonUtil.getJsonNameValuePair("type",
            thType.abbreviation()));
      out.write(",");
      out.write(JsonUtil.getJsonNameValuePair(Metric.Type.STATUS.getAbbreviation(),
            delegate.getStatusForMetricType(thrshdMetricType)));
      out.write(",");
      MetricValueHolder metricValueHolder = null;
      // With no summary record, no value holder is built, so only the threshold values are
      // written, without value over threshold or units. Otherwise the units come from the metric
      // type, given the node's default units when the data is MetricData.
      if (summaryRecord != null) {
		INodeData nodeData = summaryRecord.getData();
		Metric.Units units = (nodeData instanceof MetricData) ? ((MetricData) nodeData)
				.getUnits()
			: null;
		units = thrshdMetricType.getUnits(units);
		Number metricvalue = summaryRecord
				.getValueForMetric(Metric
						.getMetricForMetricType(thrshdMetricType));
		metricValueHolder = new SimpleMetricValueHolder(units, metricvalue
				.doubleValue());
	}
      writeCriticalAndWarningThresholdsAsJson(out, metricValueHolder, thValues,
            thrshdMetricType);
      out.write("}");
      out.write("}");
   }

   private static final void writeCriticalAndWarningThresholdsAsJson(Writer out,
      MetricValueHolder metricValueHolder, ThresholdValues values, Metric.Type metricType) throws IOException {
	// Writes "cr" before "wa"; the comma is written only when both are present.
	boolean criticalThresholdSet = ThresholdValues.isSet(values.criticalValue);
	if (criticalThresholdSet){
		writeThresholdAndValueOverThresholdAsJson(out, metricType, metricValueHolder, "cr", values.criticalValue);
	}
	if(ThresholdValues.isSet(values.warningValue)){
		if(criticalThresholdSet){
			out.write(",");
		}
		writeThresholdAndValueOverThresholdAsJson(out, metricType, metricValueHolder, "wa", values.warningValue);
	}
}

   /**
    * Writes "<key>":{"<threshold>":value,...}; value over threshold and the formatted pairs are
    * added only when a metric value holder is given.
    */
   private static final void writeThresholdAndValueOverThresholdAsJson(Writer out, Metric.Type metricType,
		   MetricValueHolder metricValueHolder, String thresold_key, 
		   double thresholdValue) throws IOException{
		   out.write("\"");
		   out.write(thresold_key);
		   out.write("\"");
		   out.write(":");
		   out.write("{");
		   //For throughput the threshold value is written as a raw number string
		   if(metricType.equals(Metric.Type.THROUGHPUT)){
			   out.write(JsonUtil.getJsonName(Metric.Type.THRESHOLD.getAbbreviation()));
			   out.write(Double.toString(thresholdValue));
		   }else{
			   out.write(JsonUtil.getJsonNameValuePair(Metric.Type.THRESHOLD.getAbbreviation(), thresholdValue));
		   }
		   // Value over threshold is computed here against this one threshold value, not read from
		   // the delegate. It is written only when JsonUtil.isNumberSupported accepts it, and the
		   // formatted pairs only when units are known.
		   if(metricValueHolder != null){
		double valueOverThreshold = StatusRecordUtil.compareToThreshold(
				metricValueHolder.getMetricValue(), thresholdValue);
		if (JsonUtil.isNumberSupported(valueOverThreshold)) {
			out.write(",");
			out.write(JsonUtil.getJsonNameValuePair(
					Metric.Type.VALUE_OVER_THRESHOLD.getAbbreviation(),
					valueOverThreshold));
		}
		Metric.Units units = metricValueHolder.getMetricUnits();
		if (units != null) {
			out.write(",");
			out.write(JsonUtil.getFormattedJsonNameValuePair(
					JsonUtil.getFormattedMetricTypeName(Metric.Type.THRESHOLD),
					thresholdValue, units));
			if (JsonUtil.isNumberSupported(valueOverThreshold)) {
				out.write(",");
				out.write(JsonUtil.getFormattedJsonNameValuePair(
						JsonUtil.getFormattedMetricTypeName(Metric.Type.VALUE_OVER_THRESHOLD),
						valueOverThreshold, Metric.Type.VALUE_OVER_THRESHOLD.getUnits(Metric.Units.FRACTION_PERCENT)));
			}
		}
	}
	out.write("}");
}
   
   /**
    * Lists each metric type that cannot carry a threshold or has no threshold for this summary
    * under "non-thr", with no leading comma. The return value is the number listed; when it is
    * zero nothing is written.
    */
   static final int writeNonThresholdableMetricsAsJson(Writer out,
         Summary summary, Delegate delegate) throws IOException {
      ArrayList<Metric.Type> nonThresholdable = new ArrayList<Metric.Type>();
      for(Metric metric : summary.getMetrics()) {
         if(!MetricData.isThresholdable(metric.getType())
               || StatusRecordUtil.getThresholdForSummaryAndMetric(summary, metric) == null){
            nonThresholdable.add(metric.getType());
         }
      }
      if(nonThresholdable.size() > 0){
          boolean written = false;
          out.write(JsonUtil.getJsonName("non-thr"));
          out.write("[");
          for(Metric.Type metricType : nonThresholdable){
              if (written) out.write(",");
              out.write("\"");
              out.write(metricType.getAbbreviation());
              out.write("\"");
              written = true;
          }
          out.write("]");
      }
      return nonThresholdable.size();
   }
   
   /**
    * Writes the default units, then a "type_units" object holding only metrics whose units differ
    * from the default.
    */
   static final int writeMetricUnitsAsJson(Writer out,
         Summary summary) throws IOException{
       Set<Metric> metrics = summary.getMetrics();
       MetricData data = (MetricData) summary.getData();
       Metric.Units defaultUnits = data.getUnits();
       out.write(JsonUtil.getJsonNameValuePair("units",defaultUnits.getAbbreviation()));
       out.write(",");
	   out.write(JsonUtil.getJsonName("type_units"));
       out.write("{");
	   boolean written = false;
	   boolean isLatencyMetric = MetricData.isLatencyMetric(data);
       for(Metric metric : metrics){
          Metric.Units metricUnits = Metric.getUnits(metric);
          // The check against the default runs before the latency override below, so throughput is
          // listed only when its own units differ from the default.
          if(metricUnits == defaultUnits) continue;
          if(written) out.write(",");
          Metric.Type metricType = metric.getType();
          //for latency metrics, report throughput per sec
          if(isLatencyMetric 
        		  && (metricType == Metric.Type.THROUGHPUT)){
        	  metricUnits = Metric.Units.PER_SECOND;
          }
          out.write(JsonUtil.getJsonNameValuePair(metricType.getAbbreviation(), metricUnits.getAbbreviation()));
          written = true;
       }
       out.write("}");
       // Returns the count of all the summary's metrics, including those skipped because their
       // units matched the default.
       return metrics.size();
   }
}
