package com.melsaro.diagnostics.common.data.graph.thresholds;

import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A common interface to the sets of threshold values and their auxiliary data, behaviors and metadata for
 * {@code Metric} {@code Type}s; use this in place of the discrete threshold objects in user code.
 */
public interface Threshold
   extends Iterable<Metric.Type>, Serializable, JsonSerialization {

   /**
    *
    * Enumerated type of data values of {@code Threshold} instances which indicate system-set,
    * user-set, fixed, and dynamic thresholds for {@code Metric} objects.
    */
   static enum Type {

      //--------- system-provided, dynamic, abbreviation, display name
      NONE_DEFAULT(true, false, "ND", "None"),
      /**
       * Columns: system-provided, dynamic, two-letter abbreviation, display name. Abbreviations
       * must stay unique for getType lookup.
       */
      NONE_CUSTOM(false, false, "NC", "None"),
      FIXED_DEFAULT(true, false, "FD", "Fixed (default)"),
      FIXED_CUSTOM(false, false, "FC", "Fixed (user-provided)"),
      DYNAMIC_DEFAULT(true, true, "DD", "Dynamic (default)"),
      DYNAMIC_CUSTOM(false, true, "DC", "Dynamic (user-provided)");

      private static final long serialVersionUID = -6674009723179817338L;

      private final boolean isSystemProvided;
      private final boolean isDynamic;
      private final String abbreviation;
      private final String displayName;

      Type(final boolean isSystemProvidedParam, final boolean isDynamicParam,
            final String abbreviationParam, final String displayNameParam) {
         isSystemProvided = isSystemProvidedParam;
         isDynamic = isDynamicParam;
         abbreviation = abbreviationParam;
         displayName = displayNameParam;
      }

      /**
       * Returns a {@code Threshold.Type} associated with the supplied string, which may be either
       * the abbreviation (e.g. "DD"), the full mnemonic (e.g. "DYNAMIC_DEFAULT"), or null/"empty",
       * in which case {@code Threshold.Type.NONE_DEFAULT} is returned.
       *
       * @param theTypeKey a String which should match either the abbreviation or mnemonic of a
       * threshold type; if the String is compliant but doesn't match a legitimate
       * {@code Threshold.Type} or is null or empty, {@code Threshold.Type.NONE_DEFAULT} is returned
       * @return the matching {@code Threshold.Type}, or {@code Threshold.Type.NONE_DEFAULT}
       */
      public static final Threshold.Type
         getType(final String theTypeKey) {
         if (StringHelper.isEmpty(theTypeKey)) {
            return Threshold.Type.NONE_DEFAULT;
         }
         // Two-character keys are tried as abbreviations first; any other key, or a two-character
         // key that matches none, goes to valueOf.
         if (theTypeKey.length() == 2) {
            // could be an abbreviation
            for (final Threshold.Type currType : values()) {
               if (currType.abbreviation.equals(theTypeKey)) {
                  return currType;
               }
            }
         }
         try {
            return Threshold.Type.valueOf(theTypeKey);
         } catch (final IllegalArgumentException iae) {
            // Unknown keys fall back to NONE_DEFAULT rather than failing.
            return Threshold.Type.NONE_DEFAULT;
         }
      }

      /**
       * Adds "_DEFAULT" to the key, e.g. "FIXED" gives FIXED_DEFAULT. Unlike getType, an unknown
       * key throws IllegalArgumentException from valueOf.
       */
      static final Threshold.Type
         getDefaultType(final String theTypeKey) {
         if (StringHelper.isEmpty(theTypeKey)) {
            return Threshold.Type.NONE_DEFAULT;
         }
         return Threshold.Type.valueOf(theTypeKey + "_DEFAULT");
      }

      /**
       * Both None types count here, so hasThreshold is false for either of them.
       */
      final boolean isNone() {
         return (this == NONE_CUSTOM || this == NONE_DEFAULT);
      }

      /**
       * @return a display name for the Type (e.g., "None", "Dynamic (user-provided)")
       */
      public final String displayName() {
         return displayName;
      }

      /**
       * @return a two-character abbreviation for the Type (e.g., "ND", "DC")
       */
      public final String abbreviation() {
         return abbreviation;
      }

      /**
       * @return true if the Type does not represent 'no threshold' (i.e. "None"), false otherwise
       */
      public final boolean hasThreshold() {
         return !isNone();
      }

      /**
       * @return true if the Type represents a user-set threshold, false otherwise
       */
      public final boolean isUserProvided() {
         return !isSystemProvided;
      }

      /**
       * @return true if the Type represents a dynamic (baselined) threshold, false otherwise
       */
      public final boolean isDynamic() {
         return isDynamic;
      }

   }

   public static class Utils {

      private static final String THRESHOLD_PACKAGE_NAME = Utils.class.getPackage().getName();

      private static final String TAB = "\n\t";
      private static final String TAB2 = TAB + '\t';

      /**
       * Writes the exception class, its message, the top stack frame, and then the first frame
       * whose class lies outside this package.
       */
      static void appendExceptionCauseInfo(final StringBuilder theStringBuffer,
                                           final Exception theException) {
         theStringBuffer.append(TAB).append("Caused by: ");
         theStringBuffer.append(TAB2).append("Exception: ").append(theException.getClass().getName());
         theStringBuffer.append(TAB2).append("Message: ").append(theException.getMessage());
         boolean firstTime = true;
         for (final StackTraceElement currElem : theException.getStackTrace()) {
            // The first frame is always written, even when it lies inside this package.
            if (firstTime) {
               theStringBuffer.append(TAB2).append("Exception Source: ");
               appendTraceInfo(theStringBuffer, currElem);
               firstTime = false;
            } else if (!currElem.getClassName().startsWith(THRESHOLD_PACKAGE_NAME)) {
               // first frame outside this package
               theStringBuffer.append(TAB2).append("Upstream Source: ");
               appendTraceInfo(theStringBuffer, currElem);
               break;
            }
         }
      }

      /**
       * Always writes the parameter; a null type gives ",threshType=''".
       */
      static final void appendActionParameters(final StringBuilder theSB, final Threshold.Type threshType) {
         theSB.append(',');
         theSB.append("threshType");
         theSB.append("='");
         if (threshType != null) {
            theSB.append(threshType.name());
         }
         theSB.append('\'');
      }

      private static final void appendTraceInfo(final StringBuilder theStringBuffer, final StackTraceElement theElem) {
         theStringBuffer.append(theElem.getClassName()).append('.').append(theElem.getMethodName()).append('(')
               .append(theElem.getFileName()).append(':').append(theElem.getLineNumber()).append(')');
      }

      /**
       * Neither argument may be null. None types need all values unset; every other type needs at
       * least one value set.
       */
      public static final boolean
         isValidThreshold(final Threshold.Type theThresholdType, final ThresholdValues theThresholdValues) {
         return theThresholdType.isNone() ? theThresholdValues.allValuesAreUnset()
                                          : theThresholdValues.anyValueIsSet();
      }

   }
   //-------------------- null instances --------------------
   static final UniThreshold NOT_FOUND = new UniThreshold(Type.NONE_DEFAULT, ThresholdValues.ALL_UNSET);
   /**
    * An alias of NOT_FOUND, so both names refer to one and the same instance.
    */
   static final UniThreshold NO_THRESHOLD_VALUE = Threshold.NOT_FOUND;
   /**
    * Differs from NOT_FOUND only in being NONE_CUSTOM, i.e. user-provided.
    */
   static final UniThreshold DELETED_THRESHOLD = new UniThreshold(Type.NONE_CUSTOM, ThresholdValues.ALL_UNSET);
   /**
    * Zero means unset, so an actual 0.0 threshold value reads as unset.
    */
   public static final double UNSET = 0.0;

   boolean containsDynamicOrCustomThresholdTypes();
   /**
    *
    * @return true if any of the contained {@code Threshold.Type} elements enable alerting, false if all of them
    * are {@code Threshold.Type.NONE_DEFAULT} or {@code Threshold.Type.NONE_CUSTOM}
    */
   public boolean hasAnyThreshold();
   public boolean hasThreshold(final Metric.Type theMetricType);
   /**
    * @param theMetricType the {@code Metric.Type} for which to check the {@code Threshold.Type}
    * @return true if the threshold type for the metric type is system-provided, false otherwise
    */
   public boolean isDefaultThreshold(final Metric.Type theMetricType);
   public boolean isDynamicThreshold(final Metric.Type theMetricType);
   public boolean isUserProvided(final Metric.Type theMetricType);
   public boolean isValid();
   public boolean isSet();

   /**
    * <p>Get the critical threshold {@code double} value for {@code Metric.Type.AVERAGE}.
    *
    * @return the critical threshold
    */
   public double getCritVal();

   /**
    * <p>Get the critical threshold {@code double} value for a {@code Metric.Type}.
    *
    * @param theMetricType the {@code Metric.Type} for which to get the threshold value
    * @return the critical threshold
    */
   public double getCritVal(Metric.Type theMetricType);
   /**
    * <p>Get the warning threshold {@code double} value for {@code Metric.Type.AVERAGE}.
    *
    * @return the warning threshold
    */
   public double getWarnVal();
   public Metric.Type getMetricType();
   public double getWarnVal(final Metric.Type theMetricType);
   /**
    * <p>Determine the index of the supplied metric type in this threshold.
    *
    * @param theMetricType the metric type to search for
    * @return the index of the metric type
    */
   public int getIndexOf(final Metric.Type theMetricType);
   /**
    * <p>Get the count of metric types associated with this
    * <code>Threshold</code>.
    */
   public int getMetricTypeCount();
   public String getActionParameters(Metric.Type theMetricType);
   public String getFormattedValues(INodeData theThresholdNI);
   public String getThresholdNIInfo();
   public Type getType();
   public Threshold.Type getType(Metric.Type theMetricType);
   public ThresholdValues getValues();
   public ThresholdValues getValues(Metric.Type theMetricType);

   public void mergeIntoThresholds(final MetricThresholdValues theExistingThresholds);
   /**
    * <p>Write this threshold to output stream: the version number followed by the threshold data.
    *
    * @param theOutput the stream to write to
    * @throws IOException if an I/O error occurs
    */
   public void write(final IWritable.DataOut theOutput)
         throws IOException;

   public void write(final ObjectOutputStream theOutput)
         throws IOException;

   public void writeSansVersion(final IWritable.DataOut theOutput)
         throws IOException;

}
