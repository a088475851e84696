/*
 * Builds Threshold objects from four inputs: binary DataIn streams, Java object streams,
 * default-policy configuration strings and NII info strings. It also offers lower-level creators
 * that work from types and values. Each input is parsed either into one threshold type plus
 * ThresholdValues (uni) or into a MetricThresholdValues map keyed by metric (multi). Both paths
 * then go through createFromThresholds or createFromTypeAndValues, which choose between the shared
 * NOT_FOUND, DELETED_THRESHOLD and NO_THRESHOLD_VALUE constants, a UniThreshold or a
 * MultiThreshold. Both stream formats share one encoding: an int below 10000 is a threshold-type
 * ordinal, and otherwise it is 10000 plus the count of per-metric entries that follow.
 */
package com.melsaro.diagnostics.common.data.graph.thresholds;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * This factory is utilized for accessing the proper cached Threshold instance or instantiating a new instance when
 * one isn't cached.
 */
public final class ThresholdFactory
{
    /**
     * Cached enum values() arrays that are indexed directly by ordinals read from streams, so
     * stream contents depend on the enums' declaration order. An ordinal outside an array's range
     * raises ArrayIndexOutOfBoundsException.
     */
    private static final Metric.Type[]    metricTypes    = Metric.Type.values();
    private static final Threshold.Type[] thresholdTypes = Threshold.Type.values();




//  ========  DataIn Creation  ======================================================================================



    /** Create and return the proper threshold instance initialized from dataIn. */
    public static final Threshold createFromDataIn(IWritable.DataIn dataIn) throws IOException
    {
        // The version tag is read and checked before the payload; the version then decides whether
        // each ThresholdValues carries a warning double (version 15 and up) or only a critical
        // one.
        byte version = dataIn.readAndCheckVersion(ThresholdFactory.class);
        return createFromDataIn(version, dataIn);
    }



    /**
     * Create and return the proper threshold instance for the specified version, initialized from dataIn.
     * If the value read is 10000 or more, it is 10000 plus the number of metric thresholds in the dataIn stream.
     */
    public static final Threshold createFromDataIn(byte version, IWritable.DataIn dataIn) throws IOException
    {
        // Worked cases: 2 selects thresholdTypes[2] with one set of values; -1 selects
        // FIXED_DEFAULT; 10003 means three per-metric entries follow.
        int ordinal = dataIn.readInt();
        if (ordinal < 10000) {
            return createUniThresholdFromDataIn(version, ordinal, dataIn);
        }
        int count = ordinal - 10000;
        return createMultiThresholdFromDataIn(version, count, dataIn);
    }




//  ------  DataIn Creator Helper Methods  ----------------------------------------------------------------------------



    private static final Threshold createUniThresholdFromDataIn(byte version, int ordinal, IWritable.DataIn dataIn)
        throws IOException
    {
        // The values come right after the ordinal in the stream, so they are read whatever type
        // the ordinal names.
        ThresholdValues values = new ThresholdValues(version, dataIn);
        Threshold.Type thresholdType;
        if (ordinal == -1) {
            // An ordinal of -1 stands for FIXED_DEFAULT.
            thresholdType = Threshold.Type.FIXED_DEFAULT;
        }
        else {
            // Any ordinal other than -1 indexes the cached array directly, so other negative
            // values fail with an index exception.
            thresholdType = thresholdTypes[ordinal];
        }
        return createFromTypeAndValues(thresholdType, values);
    }



    private static final Threshold createMultiThresholdFromDataIn(byte version, int count, IWritable.DataIn dataIn)
        throws IOException
    {
        MetricThresholdValues thresholds = new MetricThresholdValues();
        for (int i = 0; i < count; i++) {
            // Each entry is laid out as a metric-type byte, a threshold-type byte, then the values
            // for the stream version.
            byte metricOrdinal    = dataIn.readByte();
            byte threshOrdinal    = dataIn.readByte();
            Metric.Type metricType = ThresholdFactory.metricTypes[metricOrdinal];
            Threshold.Type threshType = ThresholdFactory.thresholdTypes[threshOrdinal];
            ThresholdValues values    = new ThresholdValues(version, dataIn);
            thresholds.put(metricType, threshType, values);
        }
        // A map holding only an AVERAGE entry collapses back into a uni threshold here. A count of
        // 0 yields NO_THRESHOLD_VALUE.
        return createFromThresholds(thresholds);
    }




//  ========  Default Policy Creation  ==============================================================================



    /**
     * Create and return a Threshold instance using the string value that comes from a default policy.
     *
     * Uni-threshold entries have the form "critical, warning : type", where the type part is optional.
     * Multi-metric entries have the form "[metric: critical, warning; metric: critical, warning]".
     */
    public static final Threshold createFromDefaultPolicy(String value)
    {
        // Null or empty text means no threshold. A leading '[' marks the multi-metric syntax and
        // anything else is a uni entry.
        if (StringHelper.isEmpty(value)) {
            return Threshold.NO_THRESHOLD_VALUE;
        }
        if (value.charAt(0) != '[') {
            return createUniThresholdFromDefaultPolicy(value);
        }
        return createMultiThresholdFromDefaultPolicy(value);
    }




//  ------  Default Policy Creation Helper Methods  ------------------------------------------------------------------



    private static final Threshold createUniThresholdFromDefaultPolicy(String value)
    {
        Threshold.Type type = Threshold.Type.FIXED_DEFAULT;
        String typeStr = "";
        // split drops trailing empty strings, so "90, 80:" gives one part and keeps FIXED_DEFAULT.
        // A value made only of colons, such as ":", gives zero parts.
        String[] colonSplit = value.split(":");
        switch (colonSplit.length) {
            case 0 :
                return Threshold.NO_THRESHOLD_VALUE;
            case 1 :
                break;
            case 2 :
                // Only non-blank type text is mapped through getDefaultType; a blank suffix leaves
                // FIXED_DEFAULT.
                typeStr = colonSplit[1].trim();
                if (!StringHelper.isEmpty(typeStr)) {
                    type = Threshold.Type.getDefaultType(typeStr);
                }
                break;
            default :
                throw new IllegalArgumentException("Configuration file default threshold entry \""+value+
                                                   "\" contains too many colons.");
        }
        ThresholdValues values;
        try {
            // The part before the colon is parsed as "critical, warning", where empty pieces are
            // unset: "90, 80" gives 90 and 80, and ", 80" gives an unset critical value. Parse
            // failures are rethrown with the whole entry in the message.
            values = new ThresholdValues(colonSplit[0]);
        }
        catch (Exception ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("Configuration file default threshold entry \"").append(value);
            msg.append("\" contains bad values.");
            Threshold.Utils.appendExceptionCauseInfo(msg, ex);
            throw new IllegalArgumentException(msg.toString());
        }
        // UNSET is 0, so "0" or "," with no type means no threshold. An entry with an explicit
        // type keeps its unset values.
        if (StringHelper.isEmpty(typeStr) && values.allValuesAreUnset()) {
            return Threshold.NO_THRESHOLD_VALUE;
        }
        // The result is built directly and skips the validity check that createFromTypeAndValues
        // applies.
        return new UniThreshold(type, values);
    }



    private static final Threshold createMultiThresholdFromDefaultPolicy(String value)
    {
        int length = value.length();
        // The caller checked only the leading '[', so the closing ']' is verified here.
        if (value.charAt(0) != '[' || value.charAt(length - 1) != ']') {
            throw new IllegalArgumentException("Configuration file default threshold entry \"" + value +
                                               "\" is badly formatted.");
        }
        // The text between the brackets is split on ';', so "[a: 90, 80; b: 95]" yields two parts.
        // "[;]" yields no parts and so ends as NO_THRESHOLD_VALUE, while "[]" yields one empty
        // part, which fails the colon check.
        String[] parts = value.substring(1, length - 1).split(";");
        MetricThresholdValues thresholds = new MetricThresholdValues();
        for (String part : parts) {
            processMetricTypeThresholdValues(value, part, thresholds);
        }
        if (thresholds.isEmpty()) {
            return Threshold.NO_THRESHOLD_VALUE;
        }
        return createFromThresholds(thresholds);
    }



    /**
     * Parses one "metric: critical, warning" part of a default-policy entry and adds it to
     * thresholds; value is passed only so error messages show the full entry.
     */
    private static final void processMetricTypeThresholdValues(String value, String part, MetricThresholdValues thresholds)
    {
        // Exactly one colon is required. A part with no colon, or with a second colon for a type,
        // is rejected.
        String[] colonSplit = part.split(":");
        if (colonSplit.length != 2) {
            throw new IllegalArgumentException("Configuration file default threshold entry \"" + value +
                                               "\" contains a badly formatted part: \"" + part + '"');
        }
        // The metric name is trimmed and lowercased before lookup, and a name that maps to no
        // enumerated type is an error.
        String metricTypeStr = colonSplit[0].trim().toLowerCase();
        Metric.Type metricType = Metric.Type.get(metricTypeStr);
        if (metricType == null) {
            // Don't allow anything but enumerated metric types.
            throw new IllegalArgumentException("Configuration file default threshold entry \"" + value +
                                               "\" contains an invalid metric type: \"" + metricTypeStr + '"');
        }
        ThresholdValues values;
        try {
            values = new ThresholdValues(colonSplit[1]);
        }
        catch (Exception ex) {
            StringBuilder msg = new StringBuilder();
            msg.append("Configuration file default threshold entry \"").append(value);
            msg.append("\" contains a part that contains only bad values: \"").append(part).append('"');
            Threshold.Utils.appendExceptionCauseInfo(msg, ex);
            throw new IllegalArgumentException(msg.toString());
        }
        // Unlike a uni entry, a per-metric part whose values are all unset is an error rather than
        // being silently dropped.
        if (values.allValuesAreUnset()) {
            throw new IllegalArgumentException("Configuration file default threshold entry \"" + value +
                                               "\" contains a part that contains only unset values: \"" + part + '"');
        }
        // This syntax has no way to name a per-metric threshold type, so each part is stored as
        // FIXED_DEFAULT.
        thresholds.put(metricType, Threshold.Type.FIXED_DEFAULT, values);
    }




//  ========  NII Info Creation  ====================================================================================



    /**
     * Create and return the proper threshold instance from data in the resource's NII INFO.
     *
     * Uni-threshold: niiThreshold holds "critical,warning" and niiThresholdType holds the threshold type name.
     * Multi-metric: niiThreshold starts with ';' and holds ';'-separated entries of the form
     * "metricOrdinal:thresholdType:critical,warning".
     */
    public static final Threshold createFromNIInfo(String niiThreshold, String niiThresholdType)
    {
        // A leading ';' marks the multi-metric form. Empty text takes the uni path, which can then
        // fall back to NOT_FOUND.
        if (StringHelper.isEmpty(niiThreshold) || niiThreshold.charAt(0) != ';') {
            return createUniThresholdFromNIInfo(niiThreshold, niiThresholdType);
        }
        return createMultiThresholdFromNIInfo(niiThreshold, niiThresholdType);
    }




//  ------  NII Info Creation Helper Methods  -------------------------------------------------------------------------



    private static final Threshold createUniThresholdFromNIInfo(String niiThreshold, String niiThresholdType)
    {
        // values stays null when niiThreshold is empty, and the type check below decides what that
        // means.
        ThresholdValues values = null;
        if (!StringHelper.isEmpty(niiThreshold)) {
            try {
                values = new ThresholdValues(niiThreshold);
            }
            catch (Exception ex) {
                StringBuilder msg = new StringBuilder();
                msg.append("NII Internal Error: 'threshold' is badly formatted: \"").append(niiThreshold).append('"');
                Threshold.Utils.appendExceptionCauseInfo(msg, ex);
                throw new IllegalArgumentException(msg.toString());
            }
        }
        // With no type name, missing or all-unset values mean NOT_FOUND, while set values are
        // treated as FIXED_CUSTOM.
        if (StringHelper.isEmpty(niiThresholdType)) {
            if (values == null || values.allValuesAreUnset()) {
                return Threshold.NOT_FOUND;
            }
            else {
                return new UniThreshold(Threshold.Type.FIXED_CUSTOM, values);
            }
        }
        Threshold.Type type = getNiiType(niiThresholdType);
        return new UniThreshold(type, values);
    }



    private static final Threshold.Type getNiiType(String niiThresholdType)
    {
        Threshold.Type type;
        // getType returns null for an unknown name; that case and an empty name both end in the
        // exception below.
        if (!StringHelper.isEmpty(niiThresholdType) && (null != (type = Threshold.Type.getType(niiThresholdType)))) {
            return type;
        }
        throw new IllegalArgumentException("NII Internal Error: 'threshold_type' contains a string that doesn't " +
                                           "map to a valid Threshold.Type: \"" + niiThresholdType + '"');
    }


    private static final Threshold createMultiThresholdFromNIInfo(String niiThreshold, String niiThresholdType)
    {
        // The leading ';' produces an empty first element, which the isEmpty check skips along
        // with any empty entries between doubled separators.
        String[] metricEntries = niiThreshold.split(";");
        MetricThresholdValues thresholds = new MetricThresholdValues();
        for (String metricEntry : metricEntries) {
            if (!StringHelper.isEmpty(metricEntry)) {
                processMetricTypeThresholdValues(metricEntry, thresholds, niiThresholdType);
            }
        }
        if (thresholds.isEmpty()) {
            return Threshold.NO_THRESHOLD_VALUE;
        }
        return createFromThresholds(thresholds);
    }



    /**
     * Parses one "metricOrdinal:thresholdType:critical,warning" NII entry and adds it to
     * thresholds under the metric ordinal's type.
     */
    private static final void processMetricTypeThresholdValues(
            String metricEntry, MetricThresholdValues thresholds, String niiThresholdType)
    {
        String[] colonSplit;
        // A trailing ':' such as "1:<type>:" would split into only two parts because split drops
        // trailing empties. Appending ',' keeps a third part, "," which parses to both values
        // unset.
        if (metricEntry.endsWith(":")) {
            colonSplit = (metricEntry+",").split(":");
        }
        else {
            colonSplit = metricEntry.split(":");
        }
        // Exactly three parts are accepted: metric ordinal, threshold type name and values.
        if (colonSplit.length != 3) {
            throw new IllegalArgumentException("NII Internal Error: 'threshold' contains a bad metric entry: \"" +
                                               metricEntry + '"');
        }
        String metricTypeStr = colonSplit[0].trim();
        Metric.Type metricType;
        try {
            // Here the metric is a numeric ordinal rather than a name. A non-numeric or
            // out-of-range ordinal is caught and reported as a bad metric type.
            int mtOrdinal = Integer.parseInt(metricTypeStr);
            metricType    = Metric.Type.values()[mtOrdinal];
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("NII Internal Error: 'threshold' contains a bad metric type in " +
                                               "the metric entry: \"" + metricEntry + '"');
        }
        final String threshTypeString;
        final String valuesString;
        if (colonSplit.length == 2) {
            threshTypeString = niiThresholdType;
            valuesString     = colonSplit[1].trim();
        }
        else {
            threshTypeString = colonSplit[1].trim();
            valuesString     = colonSplit[2].trim();
        }
        Threshold.Type threshType;
        try {
            // An unknown type name comes back as null and is rejected by the null check below;
            // exceptions from the lookup are reported separately.
            threshType = Threshold.Type.getType(threshTypeString);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("NII Internal Error: 'threshold' contains a bad threshold type in " +
                                               "the metric entry: \"" + metricEntry + '"');
        }
        if (metricType == null || threshType == null) {
            throw new IllegalArgumentException("NII Internal Error: 'threshold' contains a badly formatted " +
                                               "metric entry: \"" + metricEntry + '"');
        }
        ThresholdValues values;
        try {
            values = new ThresholdValues(valuesString);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("NII Internal Error: 'threshold' contains a metric entry containing " +
                                               "invalid values: \"" + metricEntry + '"');
        }
        // Unlike default-policy parts, each NII entry keeps its own threshold type.
        thresholds.put(metricType, threshType, values);
    }




//  ========  ObjectInput Creator  ==================================================================================



    /**
     * Create and return the proper threshold instance for the specified version, initialized from ois.
     * If version < 15, only the metric value and threshold type need be restored.
     */
    public static final Threshold createFromObjectStream(byte version, ObjectInputStream ois) throws IOException
    {
        // Streams older than version 15 hold only a critical double and a type-ordinal int, with
        // no nested version tag. The warning becomes 0.0, which equals UNSET.
        if (version < 15) {
            double value          = ois.readDouble();
            int thresholdOrdinal  = ois.readInt();
            Threshold.Type type = ThresholdFactory.thresholdTypes[thresholdOrdinal];
            return createFromTypeAndCriticalValue(type, value);
        }
        // From version 15 on, a second version tag is read and checked against UniThreshold. It
        // replaces the passed version for decoding the values.
        version = IWritable.Util.getAndCheckVersion(ois, UniThreshold.class);
        int ordinal = ois.readInt();
        // Same ordinal/count encoding as the DataIn path: below 10000 is a type ordinal, otherwise
        // 10000 plus the entry count.
        if (ordinal < 10000) {
            return createUniThresholdFromObjectStream(version, ordinal, ois);
        }
        int count = ordinal - 10000;
        return createMultiThresholdFromObjectStream(version, count, ois);
    }




//  ------  ObjectInput Creator Helper Methods  -----------------------------------------------------------------------



    private static final Threshold createUniThresholdFromObjectStream(byte version, int ordinal, ObjectInputStream ois)
        throws IOException
    {
        Threshold.Type  thresholdType = getType(ordinal);
        ThresholdValues values        = new ThresholdValues(version, ois);
        return createFromTypeAndValues(thresholdType, values);
    }



    /**
     * Maps a stream ordinal to a threshold type, treating -1 as FIXED_DEFAULT and indexing the
     * cached array otherwise.
     */
    private static final Threshold.Type getType(int ordinal)
    {
        if (ordinal == -1) {
            // An ordinal of -1 stands for FIXED_DEFAULT.
            return Threshold.Type.FIXED_DEFAULT;
        }
        return ThresholdFactory.thresholdTypes[ordinal];
    }



    private static final Threshold createMultiThresholdFromObjectStream(byte version, int count, ObjectInputStream ois)
        throws IOException
    {
        MetricThresholdValues thresholds = new MetricThresholdValues();
        // Per-entry layout matches the DataIn format: metric byte, threshold byte, then the
        // version-dependent values.
        for (int i = 0; i < count; i++) {
            byte metricOrdinal    = ois.readByte();
            byte threshOrdinal    = ois.readByte();
            Metric.Type metricType = ThresholdFactory.metricTypes[metricOrdinal];
            Threshold.Type threshType = ThresholdFactory.thresholdTypes[threshOrdinal];
            ThresholdValues values    = new ThresholdValues(version, ois);
            thresholds.put(metricType, threshType, values);
        }
        return createFromThresholds(thresholds);
    }




//  ========  Lower Level Creators  =================================================================================



    /**
     * Create and return a threshold instance based on the contents of thresholds.
     * If thresholds only has a single entry for the AVERAGE metric type, the result is created from that entry's
     * threshold type and values.
     */
    public static final Threshold createFromThresholds(MetricThresholdValues thresholds)
    {
        // A null or empty map means NO_THRESHOLD_VALUE.
        if (thresholds != null && thresholds.size() != 0) {
            // A lone AVERAGE entry goes through createFromTypeAndValues, so it can become a
            // sentinel constant, a UniThreshold or, if invalid, a MultiThreshold.
            if (thresholds.size() == 1 && thresholds.getMetricTypeAt(0).equals(Metric.Type.AVERAGE)) {

                Threshold.Type threshType   = thresholds.getThresholdTypeAt(0);
                ThresholdValues   values = thresholds.getThresholdValuesAt(0);
                return createFromTypeAndValues(threshType, values);
            }
            else {
                // Every other map, including a single entry for a non-AVERAGE metric, stays
                // multi-metric.
                return new MultiThreshold(thresholds);
            }
        }
        return Threshold.NO_THRESHOLD_VALUE;
    }




//  ========  Mid Level Creators  ===================================================================================



    /**
     * Create and return a threshold instance for the threshold type and values.
     * If the type is not valid with the values, then a MultiThreshold will be created.
     */
    public static final Threshold createFromTypeAndValues(Threshold.Type threshType, ThresholdValues values)
    {
        // Null values are treated as ALL_UNSET, that is critical and warning both 0.
        if (values == null) {
            values = ThresholdValues.ALL_UNSET;
        }
        // A type and values matching a shared sentinel return that constant, so callers get the
        // sentinel itself rather than an equal copy.
        if (Threshold.NOT_FOUND.getType() == threshType && Threshold.NOT_FOUND.valuesAreEqual(values)) {
            return Threshold.NOT_FOUND;
        }
        else if (Threshold.DELETED_THRESHOLD.getType() == threshType && Threshold.DELETED_THRESHOLD.valuesAreEqual(values)) {
            return Threshold.DELETED_THRESHOLD;

        }
        else if (Threshold.Utils.isValidThreshold(threshType, values)) {
            // A type and values combination accepted by isValidThreshold becomes a plain
            // UniThreshold.
            return new UniThreshold(threshType, values);
        }
        else {
            // A combination isValidThreshold rejects is kept, wrapped as a single AVERAGE entry of
            // a MultiThreshold.
            return new MultiThreshold(Metric.Type.AVERAGE, threshType, values);
        }
    }



    /** Create a threshold instance for the specified values. */
    public static final Threshold createFromTypeAndCriticalValue(Threshold.Type threshType, double critVal)
    {
        // The warning is passed as 0.0, which equals UNSET, so only the critical value is set.
        return new UniThreshold(threshType, critVal, 0.0d);
    }



    /** Create a threshold instance for the specified values. */
    public static final Threshold createFromTypeAndValues(Threshold.Type threshType, double critVal, double warnVal)
    {
        return new UniThreshold(threshType, critVal, warnVal);
    }



    /** Create and return Threshold instance for the passed metrics values. */
    public static final Threshold createFromTypesAndValues(Metric.Type metricType, Threshold.Type threshType, ThresholdValues values)
    {
        // Only AVERAGE with a valid combination can become uni or a sentinel. Every other metric,
        // or an invalid combination, becomes a MultiThreshold.
        if (metricType == Metric.Type.AVERAGE && Threshold.Utils.isValidThreshold(threshType, values)) {

            return createFromTypeAndValues(threshType, values);
        }
        return new MultiThreshold(metricType, threshType, values);
    }



    /**
     * Create and return a Threshold for the specified type and metric that has unset critical and warning values.
     */
    public static final Threshold createUnsetThreshold(Metric.Type metricType, Threshold.Type threshType)
    {
        // A null metric defaults to AVERAGE, but the result is a MultiThreshold even then, unlike
        // createFromTypesAndValues.
        if (metricType == null) {
            metricType = Metric.Type.AVERAGE;
        }
        return new MultiThreshold(metricType, threshType, ThresholdValues.ALL_UNSET);
    }



    /** Create a new threshold from the specified old and new threshold. */
    public static final Threshold createModifiedThreshold(Threshold oldThreshold, Threshold newThreshold)
    {
        // When both are uni thresholds, the new one replaces the old outright with no merging.
        if (oldThreshold instanceof UniThreshold && newThreshold instanceof UniThreshold) {
            return newThreshold;
        }
        // The old threshold's entries are merged first and the new one's second, so the new
        // threshold's contributions are applied last.
        MetricThresholdValues thresholds = new MetricThresholdValues();
        oldThreshold.mergeIntoThresholds(thresholds);
        newThreshold.mergeIntoThresholds(thresholds);
        // A merged result with one entry for AVERAGE is returned as a uni threshold.
        if (thresholds.size() == 1) {
            ThresholdValues values = thresholds.getThresholdValues(Metric.Type.AVERAGE);
            if (values != null) {
                return values instanceof UniThreshold ? (UniThreshold) values
                                                      : new UniThreshold(thresholds.getThresholdType(Metric.Type.AVERAGE), values);
            }
        }
        // If the new MultiThreshold already holds exactly the merged values, it is returned as is
        // instead of building an equal instance.
        if (newThreshold instanceof MultiThreshold && ((MultiThreshold) newThreshold).valuesAreEqual(thresholds)) {
            return newThreshold;
        }
        // Otherwise the merged map goes through the usual collapsing rules.
        return createFromThresholds(thresholds);
    }


}
