/*
 * An immutable Threshold over one or more metric-type entries held by MetricThresholdValues. Each
 * constructor lets the superclass store the entries, then validates them, and every inherited
 * mutator is overridden to throw, so the checked state cannot change afterwards. Per-metric
 * queries look up the entry for a Metric.Type; the no-argument forms use Metric.Type.AVERAGE, and
 * a missing entry yields false, null or Threshold.UNSET. The three writers emit a count offset by
 * DIVIDER before the superclass's entry data, and iteration walks the metric types by index.
 */
package com.melsaro.diagnostics.common.data.graph.thresholds;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A {@code Threshold} holding threshold types and values for one or more {@code Metric.Type}s;
 * its contents cannot be changed after construction.
 */
public class MultiThreshold extends MetricThresholdValues implements Threshold {

   private static final long serialVersionUID = 2752124116461618600L;

   /**
    * Added to size() in every count this class writes (binary, versionless and JSON), so three
    * entries are written as 10003.
    */
   static final int DIVIDER = 10000;

   MultiThreshold(final Metric.Type theMetricType, final Threshold.Type theThresholdType,
                  final ThresholdValues theValues) {
      super(theMetricType, theThresholdType, theValues);
      // Runs after super() has stored the entries; throwing here means no instance with empty or
      // inconsistent entries is ever returned.
      checkPostConditions();
   }

   MultiThreshold(final MetricThresholdValues theMetricThresholdValues) {
      super(theMetricThresholdValues);
      checkPostConditions();
   }

   /**
    * At least one entry is required. With two or more entries, each must pass
    * Threshold.Utils.isValidThreshold: a NONE type needs all values unset, any other type needs at
    * least one value set. For example, a FIXED_CUSTOM entry with all values unset beside any
    * second entry is rejected, but the same entry alone is accepted.
    */
   private final void checkPostConditions() throws IllegalArgumentException {
      if (isEmpty()) {
         throw new IllegalArgumentException("Violates MultiThreshold non-empty postcondition.");
      }
      // a single entry is not checked for type/values consistency
      if (size() != 1) {
         for (int i = 0; i < size(); i++) {
            final Threshold.Type currThresholdType = getThresholdTypeAt(i);
            final ThresholdValues currThresholdValues = getThresholdValuesAt(i);
            if (!Threshold.Utils.isValidThreshold(currThresholdType, currThresholdValues)) {
               throw new IllegalArgumentException("Violates MultiThreshold threshold type/values postcondition.");
            }
         }
      }
   }

   // +--- Threshold interface implementation methods
   /**
    * {@inheritDoc}
    */
   public boolean containsDynamicOrCustomThresholdTypes() {
      // Returns on the first entry whose type is dynamic or user-provided; a lone FIXED_DEFAULT
      // entry gives false, while any DYNAMIC_DEFAULT or *_CUSTOM entry gives true.
      for (int i = 0; i < size(); i++) {
         final Threshold.Type currThresholdType = getThresholdTypeAt(i);
         if (currThresholdType.isDynamic() || currThresholdType.isUserProvided()) {
            return true;
         }
      }
      return false;
   }

   /**
    * {@inheritDoc}
    */
   public final boolean hasAnyThreshold() {
      for (int i = 0; i < size(); i++) {
         final Threshold.Type currThresholdType = getThresholdTypeAt(i);
         if (currThresholdType.hasThreshold()) {
            return true;
         }
      }
      return false;
   }

   /**
    * {@inheritDoc}
    */
   public final boolean hasThreshold(final Metric.Type theMetricType) {
      // A null type means there is no entry for that metric type, so this and the similar lookups
      // below answer false rather than throwing.
      final Threshold.Type threshType = getThresholdType(theMetricType);
      return (threshType != null && threshType.hasThreshold());
   }

   /**
    * {@inheritDoc}
    */
   public final boolean isDefaultThreshold(final Metric.Type theMetricType) {
      final Threshold.Type threshType = getThresholdType(theMetricType);
      return (threshType != null && !threshType.isUserProvided());
   }

   /**
    * {@inheritDoc}
    */
   public final boolean isDynamicThreshold(final Metric.Type theMetricType) {
      final Threshold.Type threshType = getThresholdType(theMetricType);
      return (threshType != null && threshType.isDynamic());
   }

   /**
    * {@inheritDoc}
    */
   public final boolean isSet() {
      return anyValueIsSet();
   }

   /**
    * {@inheritDoc}
    */
   public final boolean isUserProvided(final Metric.Type theMetricType) {
      final Threshold.Type threshType = getThresholdType(theMetricType);
      return (threshType != null && threshType.isUserProvided());
   }

   /**
    * {@inheritDoc}
    */
   public final boolean isValid() {
      // Also false when any single entry has all its values unset, even if other entries are set.
      return (!isEmpty() && doesNotContainAnyFullyUnsetValues());
   }

   /**
    * {@inheritDoc}
    */
   public double getCritVal() {
      return getCritVal(Metric.Type.AVERAGE);
   }

   /**
    * {@inheritDoc}
    */
   public double getCritVal(final Metric.Type theMetricType) {
      final ThresholdValues thresholdValues = getThresholdValues(theMetricType);
      // A missing entry returns UNSET (0.0), so callers cannot tell it apart from a stored
      // critical value of 0.0.
      return (thresholdValues == null) ? Threshold.UNSET : thresholdValues.criticalValue;
   }

   /**
    * {@inheritDoc}
    */
   public double getWarnVal() {
      return getWarnVal(Metric.Type.AVERAGE);
   }
   public Metric.Type getMetricType() {
      // only defined when exactly one metric type is contained
      if (size() != 1) {
         // Only a single-entry instance has one metric type; with more, this throws and includes
         // the size and the superclass text to aid diagnosis.
         throw new IllegalStateException("DEBUG INFO: size() = " + size()
                                        + ", super.toString() = [" + super.toString() + ']');
      }
      return getMetricTypeAt(0);
   }

   /**
    * {@inheritDoc}
    */
   public double getWarnVal(final Metric.Type theMetricType) {
      final ThresholdValues thresholdValues = getThresholdValues(theMetricType);
      return (thresholdValues == null) ? Threshold.UNSET : thresholdValues.warningValue;
   }

   public int getIndexOf(final Metric.Type theMetricType) {
      // The lookup key is the enum ordinal narrowed to a byte, the same keying the byte-based put
      // and remove use.
      return getIndexOfOrdinal((byte) theMetricType.ordinal());
   }

   /**
    * {@inheritDoc}
    */
   public int getMetricTypeCount() {
      return size();
   }

   /**
    * {@inheritDoc}
    */
   public String getActionParameters(final Metric.Type theMetricType) {
      // A null metric type is treated as AVERAGE. For AVERAGE with a FIXED_CUSTOM entry, the
      // result is that entry's value parameters followed by ,threshType='FIXED_CUSTOM' with no
      // type part; a missing entry gives the ALL_UNSET parameters and threshType=''.
      final Metric.Type currMT = (theMetricType == null) ? Metric.Type.AVERAGE : theMetricType;
      final Threshold.Type threshType = getThresholdType(currMT);
      final StringBuilder buf = new StringBuilder();
      final ThresholdValues currValues = getThresholdValues(currMT);
      (currValues == null ? ThresholdValues.ALL_UNSET: currValues).appendActionParameters(buf);
      Threshold.Utils.appendActionParameters(buf, threshType);
      // The type parameter is appended only for non-AVERAGE types, so AVERAGE is the implied
      // default when the string is parsed.
      if (currMT != Metric.Type.AVERAGE) {
         buf.append(',');
         buf.append("type");
         buf.append('=');
         buf.append('\'');
         buf.append(currMT.getKey());
         buf.append('\'');
      }
      return buf.toString();
   }
   /**
    * {@inheritDoc}
    */
   public String getFormattedValues(final INodeData theNI) {
      final StringBuilder buf = new StringBuilder();
      buf.append('{');
      appendFormattedValues(buf, theNI);
      buf.append('}');
      return buf.toString();
   }

   /**
    * {@inheritDoc}
    */
   public String getThresholdNIInfo() {
      // Initial capacity guesses about 16 characters per entry.
      final StringBuilder buf = new StringBuilder(16 * size());
      addThresholdNIInfo(buf);
      return buf.toString();
   }

   /**
    * {@inheritDoc}
    */
   public Threshold.Type getType() {
      return getType(Metric.Type.AVERAGE);
   }

   /**
    * {@inheritDoc}
    */
   public Threshold.Type getType(final Metric.Type theMetricType) {
      return getThresholdType(theMetricType);
   }

   /**
    * {@inheritDoc}
    */
   public ThresholdValues getValues() {
      return getValues(Metric.Type.AVERAGE);
   }

   /**
    * {@inheritDoc}
    */
   public ThresholdValues getValues(final Metric.Type theMetricType) {
      return getThresholdValues(theMetricType);
   }

   public void mergeIntoThresholds(final MetricThresholdValues theThresholds) {
      // Copies this instance's entries into the target, so the target's putAll must be usable;
      // passing another MultiThreshold throws UnsupportedOperationException.
      theThresholds.putAll(this);
   }

   public void write(final IWritable.DataOut theOutput) throws java.io.IOException {
      // The version must precede the body; writeSansVersion exists for callers that write the
      // version themselves.
      theOutput.writeVersion();
      writeSansVersion(theOutput);
   }

   public void write(final ObjectOutputStream theOutput) throws java.io.IOException {
      // This stream form starts with the fixed byte 16, then the same DIVIDER-offset count as
      // writeSansVersion.
      theOutput.writeByte(16);
      theOutput.writeInt(DIVIDER + size());
      writeToObjectStream(theOutput);
   }

   public void writeSansVersion(final IWritable.DataOut theOutput) throws java.io.IOException {
      theOutput.writeInt(DIVIDER + size(), "threshold_count");
      writeToDataOut(theOutput);
   }

   @Override
   public void writeJson(final Writer theOutput,
                         final JsonSerialization.Context theSerializationContext)
          throws IOException {
      super.writeJson(theOutput, theSerializationContext);
      // The offset count goes after the superclass's JSON fields, e.g. two entries write
      // threshold_count 10002.
      theOutput.write(JsonUtil.getJsonNameValuePair("threshold_count", DIVIDER + size()));
   }

   // +--- MetricThresholdValues methods
   @Override
   void put(final Metric.Type theMetricType, final Threshold.Type theThresholdType,
            final ThresholdValues theThresholdValues) {
      // Each mutator throws so the non-empty, type/value-consistent state checked by
      // checkPostConditions holds for the object's lifetime.
      throw new UnsupportedOperationException("MultiThreshold.put()");
   }

   @Override
   protected void put(final byte theMetricTypeOrdinal, final byte theThresholdTypeOrdinal,
                      final ThresholdValues theThresholdValues) {
      throw new UnsupportedOperationException("MultiThreshold.put()");
   }
   @Override
   protected void putAll(final MetricThresholdValues theOther) {
      throw new UnsupportedOperationException("MultiThreshold.putAll()");
   }
   @Override
   protected void remove(final byte theOrdinal) {
      throw new UnsupportedOperationException("MultiThreshold.remove()");
   }
   // *--- MetricThresholdValues methods

   // +--- MetricThresholdValues.iterator()

   /**
    * @return an iterator of the {@code Metric.Type} values contained in this MultiThreshold
    */
   public Iterator<Metric.Type> iterator() {
      return new MultiIterator(this);
   }

   /**
    * Reads size() on every hasNext and returns types in stored index order; because the contents
    * never change, the index cannot drift during iteration.
    */
   public static class MultiIterator implements Iterator<Metric.Type> {

      private final MultiThreshold multiThresh;
      private int index;

      MultiIterator(final MultiThreshold theMultiThreshold) {
         multiThresh = theMultiThreshold;
         index = 0;
      }

      public boolean hasNext() {
         return index < multiThresh.size();
      }

      public Metric.Type next() {
         // Past the last entry this throws NoSuchElementException, as the Iterator contract
         // requires.
         if (hasNext()) {
            final Metric.Type currMetricType = multiThresh.getMetricTypeAt(index);
            index++;
            return currMetricType;
         } else {
            throw new NoSuchElementException();
         }
      }

      /**
       *
       * @throws UnsupportedOperationException in all cases
       */
      public void remove() {
         throw new UnsupportedOperationException();
      }

   }
   // *--- MetricThresholdValues.iterator()

}
