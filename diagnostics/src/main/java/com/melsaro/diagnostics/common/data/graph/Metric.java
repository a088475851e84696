package com.melsaro.diagnostics.common.data.graph;

import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Global definition of a metric which is a tuple of its {@link com.melsaro.diagnostics.common.data.graph.Metric.Type Type} type and
 * {@link com.melsaro.diagnostics.common.data.graph.Metric.Desc Desc}.  Metrics record measures of some kind.  For example, average latency
 * (type = average, desc = "latency") (e.g. {@link #getMetric(com.melsaro.diagnostics.common.data.graph.Metric.Type, Desc) getMetric})
 * Metrics are thought of simply in terms of their name and units.  A metric is uniquely identified by its type and name
 *  (see <code>Metric.equals()</code>).
 */
public class Metric implements IWritable, Comparable<Metric>, JsonSerialization
{
    static final long serialVersionUID = 2436822292688623569L;

    public static final String METRIC_TYPE_ARG = "type";
    /**
     * Collector names used as values in metrics
     */
    public static final String SYSTEM_COLLECTOR = "system";
    public static final String JVM_COLLECTOR = "JVM";
    public static final String R3_COLLECTOR = "R3Collector";
    public static final String ORACLE_COLLECTOR = "Oracle";
    public static final String SQLSERVER_COLLECTOR = "SqlServer";
    public static final String MQ_COLLECTOR = "MQ";
    public static final String EMS_COLLECTOR = "EMS";
    public static final String WEBMETHODS_BROKER_COLLECTOR = "WMBroker";
    public static final String PROBE_METRICS_COLLECTOR = "ProbeMetrics";
    public static final String PROCESS_METRICS_COLLECTOR = "ProcessMetrics";

    /**
     * Collector categories used as values in metrics
     */
    public static final String SYSTEM = "System";
    public static final String JAVA_PLATFORM_COLLECTOR = "Java Platform";
    public static final String SITE_SCOPE = "SiteScope";
    /**
     *  Category of metrics reported by the probe
     */
    public static final String PROBE = "Probe";


    /**
     * Metric name categories used as values in metrics
     */
    public static final String R3 = "R3";
    public static final String ORACLE = "Oracle";
    public static final String SQLSERVER = "SqlServer";

    /**
     * Predefined metric names and categories
     */
    public static final String LATENCY = "latency";
    public static final String EXCLUSIVE_LATENCY = "exclusive_latency";
    public static final String SUCCESSFUL_LATENCY = "successful_latency";
    public static final String STATUS = "status";
    public static final String THRESHOLD = "threshold";
    public static final String THRESHOLD_VIOLATIONS = "threshold_violations";
    public static final String CPU_TIME = "CPUTime";
    public static final String HOST_CPU = "CPU";
    private static final String HEAP = "Heap";

    public static final String SOAP_FAULT = "SOAP Fault";
    public static final String SOAP_FAULT_BREAKDOWN = "SOAP Fault Breakdown";

    public static final String ALLOCATION_POINT = "Allocation Point";

    public static final String RESOURCE = "Resource";
    public static final String COLLECTION_LEAK = "Collection Leak";
    public static final String CLIENT_MONITOR = "ClientMonitor";

    public static final String BACK_END_TIME = "BackEndTime";
    public static final String FRONT_END_TIME = "FrontEndTime";
    public static final String TOTAL_TIME = "TotalTime";

    public static final String HTTP_STATUS_CODE = "Http Status";
    public static final String HTTP_STATUS_CODE_3XX_4XX = "3xx-4xx";
    public static final String HTTP_STATUS_CODE_3XX_4XX_TOTAL = "3xx-4xx Incidents";
    public static final String HTTP_STATUS_CODE_5XX_6XX = "5xx-6xx";
    public static final String HTTP_STATUS_CODE_5XX_6XX_TOTAL = "5xx-6xx Violations";

    private static final String META_METRIC = "meta_metric";
    
    /**
     * Declared before the TYPE_TO_METRIC static block, so it is built before that table exists;
     * getMetric does not use the table.
     */
    public static final Metric PRIMARY_STATUS_METRIC = Metric.getMetric(Metric.Type.STATUS, new Desc(
            Metric.STATUS, Metric.STATUS, Metric.Units.STATUS));

    
    public static enum Type
    {
        MIN ("min", "m", true, null),
        MAX ("max", "ma", true, null),
        TOTAL ("total", "t", true, null),
        EXCLUSIVE_TOTAL("exclusive_total", "et", true, null),
        AVERAGE ("average", "a", true, null),
        EXCLUSIVE_AVERAGE ("exclusive_average", "ea", true, null),
        COUNT ("count", "c", false, Units.COUNT),
        THROUGHPUT ("throughput", "th", false, Units.COUNT),
        STD_DEV ("std_dev", "sd", true, null),
        SUM_OF_SQUARES ("sum_of_squares", "sos", true, null),
        STATUS ("status", "s", true, Units.STATUS),
        THRESHOLD ("threshold", "thr", true, null),
        VALUE_OVER_THRESHOLD ("value_over_threshold", "vot", true, Units.FRACTION_PERCENT),
        LATENCY_CONTRIBUTION ("latency_contribution", "lc", true, null),
        PERCENT_CONTRIBUTION ("percent_contribution", "pc", true, Units.FRACTION_PERCENT),
        LOAD ("load", "l", true, Units.LOAD),
        EXCEPTION_COUNT ("exception_count", "ec", false, Units.COUNT),
        TIMEOUT_COUNT("timeout_count", "tc", false, Units.COUNT),
        TAGGED_TREE ("tagged_tree", "tt", true, null),
        AVERAGE_CPU ("cpu", "cpu", true, null),
        TOTAL_CPU ("total_cpu", "tcpu", true, null),
        EXCLUSIVE_TOTAL_CPU ("exclusive_total_cpu", "etcpu", true, null),
        EXCLUSIVE_AVERAGE_CPU ("exclusive_cpu", "ecpu", true, null),
        PERCENT_CONTRIBUTION_BREAKDOWN_TOTAL ("percent_contribution_breakdown_total", "pcbt", true, null),
        SOAP_FAULT_RECEIVER_TREE ("Receiver", "sfr", true, null, true),
        SOAP_FAULT_SENDER_TREE ("Sender", "sfs", true, null, true),
        SOAP_FAULT_VERSION_MISMATCH_TREE ("VersionMismatch", "sfvm", true, null, true),
        SOAP_FAULT_MUST_UNDERSTAND_TREE ("MustUnderstand", "sfmu", true, null, true),
        SOAP_FAULT_DATA_ENCODING_UNKNOWN_TREE ("DataEncodingUnknown", "sfdeu", true, null, true),
        CPU_COUNT ("cpu_count", "cpuc", false, Units.COUNT),
        META_METRIC(Metric.META_METRIC, "mm", true, null),
        RELATIVE_STD_DEV("rel_std_dev", "rsd", true, Units.FRACTION_PERCENT),
        TYPE("", "", true, Units.COUNT),
        EXCEPTION_TREE("exception_tree", "etr", true, null),
        ON_DEMAND_TREE("user_tagged_tree", "uttr", true, null),
        NUMBER_OF_SAMPLES("number_of_samples", "nos", true, Units.COUNT),
        SAMPLING_INTERVAL("sampling_interval", "si", true, Units.MILLISECONDS),
        TOTAL_GC("total_gc", "tgc", true, Units.MILLISECONDS),
        TOTAL_BLOCKED("total_blocked", "tb", true, Units.MILLISECONDS),
        TOTAL_IO("total_io", "tio", true, Units.MILLISECONDS),
        TOTAL_WAIT("total_wait", "tw", true, Units.MILLISECONDS),
        ERROR_TREE("error_tree", "etr", true, null),
        SYNTHETIC_TREE("synthetic_tree", "syt", true, null);
        ;


        final String type;
        final String abbreviation;
        final Units units;
        final boolean fillNameCategory;
        final transient boolean  isSoapFaultTreeType;

        public static Type get(int ordinal)
        {
            // Checks only the upper bound; a negative ordinal raises
            // ArrayIndexOutOfBoundsException from the array access.
            if(values().length <= ordinal)
            {
                throw new IllegalArgumentException("Unknown metric type " + ordinal);
            }
            return values()[ordinal];
        }

        public static Type get(String type)
        {
            // Matches the key exactly, with case; a null argument raises IllegalArgumentException.
            for(Type t : Type.values())
            {
                if(t.getKey().equals(type))
                {
                    return t;
                }
            }
            throw new IllegalArgumentException("Unknown type " + type);
        }

        Type(String type, String abbreviation, boolean fillNameCategory, Units units)
        {
            this.type = type;
            this.abbreviation = abbreviation;
            this.units =  units;
            this.fillNameCategory = fillNameCategory;
            this.isSoapFaultTreeType = false;
        }


        Type(String type, String abbreviation, boolean fillNameCategory, Units units, boolean isSoapFaultTreeType)
        {
            this.type = type;
            this.abbreviation = abbreviation;
            this.units =  units;
            this.fillNameCategory = fillNameCategory;
            this.isSoapFaultTreeType = isSoapFaultTreeType;
        }

        public String getKey()
        {
            return type;
        }

        /**
         * Answers the Units specified for this type if any were specified otherwise answers <code>defaultUnits</code>
         * @param defaultUnits
         * @return units referenced by this or <code>defaultUnits</code>
         */
        public Units getUnits(Units defaultUnits)
        {
            return null == units? defaultUnits: units;
        }

        public boolean isSoapFaultTreeType()
        {
            return isSoapFaultTreeType;
        }

        public String getAbbreviation()
        {
            return abbreviation;
        }

        public static String getKeyToAbbreviationMapAsJson()
        {
            StringBuilder result = new StringBuilder();
            result.append("\"types\"");
            result.append(":");
            result.append("{");
            boolean first = true;
            for(Type type: values())
            {
                // Skips only TYPE, whose key and abbreviation are empty. Types whose abbreviations
                // coincide, such as EXCEPTION_TREE and ERROR_TREE, both get entries.
                if(type.getAbbreviation().length() > 0)
                {
                    if (!first)
                    {
                        result.append(",");
                    }
                    result.append(JsonUtil.getJsonNameValuePair(type.getKey(), type.getAbbreviation()));
                    first = false;
                    // every type also gets an "f-" prefixed entry
                    result.append(",");
                    result.append(JsonUtil.getJsonNameValuePair("f-" + type.getKey(), "f-" + type.getAbbreviation()));
                }
            }
            result.append("}");
            return result.toString();
        }
    }

    /**
     * <a> <code>PromotedUnits</code> </a> is a simple struct that holds
     * the result of a promoted unit conversion
     */
    public static class PromotedUnits
    {
        public final double value;

        public final Units units;

        public PromotedUnits(double value, Units units)
        {
            this.value = value;
            this.units = units;
        }

        /**
         * Answers a new result with a higher promoted unit of measure
         * @return null if promotion not possible else answer with promoted {@link PromotedUnits}
         */
        public PromotedUnits promote()
        {
            PromotedUnits promotedUnits = null;
            if(!Double.isNaN(units.factor))
            {
                // Reached only when this unit has a factor, which only non-last members of a group
                // have, so the next ordinal always exists; the group check is kept to stop at a
                // group boundary. E.g. 1500 MILLISECONDS promotes to 1.5 SECONDS.
                Units nextUnits = Units.values()[1 + units.ordinal()];
                if(nextUnits.group == units.group)
                {
                    promotedUnits = new PromotedUnits(value/units.factor, nextUnits);
                }
            }
            return promotedUnits;
        }

        @Override
        public String toString()
        {
            return "value: " + value + ", units: " + units;
        }
    }

    /**
     * Enumeration of units of measure.  Has support for converting between
     * units in a {@link Group}
     *
     */
    public static enum Units
    {
        /**
         * Declaration order matters: convert, promote and getPromotedUnits step to the next
         * ordinal, and each factor converts this unit into the one declared right after it. Within
         * a group units must run smallest to largest, and the last unit of a group has no factor.
         */
        MICROSECONDS("microseconds", "us", Group.TIME, 1000.0D),
        MILLISECONDS("milliseconds", "ms", Group.TIME, 1000.0D),
        SECONDS("seconds", "sec", Group.TIME, 60.0D),
        MINUTES("minutes", "m", Group.TIME, 60.0D),
        HOURS("hours", "h", Group.TIME, 24.0D),
        DAYS("days", "d", Group.TIME),

        /**
         * BYTES directly follows DAYS, so the group check is what stops promotion from DAYS into
         * BYTES.
         */
        BYTES("bytes", "b", Group.SIZE, 1024.0D),
        KILOBYTES("kilobytes", "kb", Group.SIZE, 1024.0D),
        MEGABYTES("megabytes", "mb", Group.SIZE, 1024.0D),
        GIGABYTES("gigabytes", "gb", Group.SIZE),

        /**
         * These units have Group.NONE and no factor, so they are never converted or promoted.
         */
        COUNT("count", "c"),
        PERCENT("percent", "p"),
        FRACTION_PERCENT("fraction_percent", "fp"),
        LOAD("load", "l"),
        STATUS("status", "s"),
        PER_SECOND("per_second", "ps"),
        ERROR_TREE("tree", "t"),;

        private static final long serialVersionUID = -1480364856198350587L;
        private static final transient Units[] values = Units.values();
        private static Map<String, Units>unitsMap = new HashMap<String, Units>();
        static
        {
            Units [] units = Units.values();
            for(int i = 0; i < units.length; ++i)
            {
                // Keys are the upper-cased constant names under Locale.ENGLISH, so lookup does not
                // depend on the default locale; the keys are constant names, not getKey() values.
                unitsMap.put(units[i].toString().toUpperCase(Locale.ENGLISH), units[i]);
            }

        }

        /**
         * Answers the units whose name is <code>units</code> or <code>null</code> if such a type
         * doesn't exist.
         * @param units
         * @return Units matching <code>units</code> or null if it doesn't exist
         */
        public static Units get(String units)
        {
            if (null == units)
            {
                return null;
            }
            Units unit = unitsMap.get(units.toUpperCase(Locale.ENGLISH));
            if (unit != null)
            {
                return unit;
            }
            try
            {
                // Keys match constant names, so this second lookup answers what the map already
                // holds; unknown names end as null rather than an exception.
                return Units.valueOf(units.toUpperCase(Locale.ENGLISH));
            } catch (IllegalArgumentException iae)
            {
                return null;
            }
        }

        final String units;
        final double factor;
        final Group group;
        private final String abbreviation;

        Units(String units, String abbreviation)
        {
            this(units, abbreviation, Group.NONE, Double.NaN);
        }

        Units(String units, String abbreviation, Group group)
        {
            this(units, abbreviation, group, Double.NaN);
        }

        Units(String units, String abbreviation, Group group, double factor)
        {
            this.units = units;
            this.abbreviation = abbreviation;
            this.group = group;
            this.factor = factor;
        }

        /**
         *
         * @param value original value
         * @param desired desired units
         * @return <code>value</code> as a <code>double</code> converted to <code>desired</code> units.
         */
        public double convert(double value, Units desired)
        {
            if(group == Group.NONE)
            {
                return value;
            }
            if (group == desired.group)
            {
                // Converting upward divides by each factor between the two units and converting
                // downward multiplies, e.g. 2 MINUTES to MILLISECONDS is 2 * 60 * 1000 = 120000.
                // Units in different groups return value unchanged.
                int start = this.ordinal();
                int to = desired.ordinal();
                if(to > start)
                {
                    for(int i = start; i < to; ++i)
                    {
                        double factor = Units.values()[i].factor;
                        if(!Double.isNaN(factor))
                        {
                            value = value/factor;
                        }

                    }
                }
                else
                {
                    // Starts one below this unit because the factor of unit i converts i into i +
                    // 1.
                    for(int i = start - 1; i>=to; --i)
                    {
                        double factor = Units.values()[i].factor;
                        if(!Double.isNaN(factor))
                        {
                            value = value * factor;
                        }

                    }
                }
            }
            return value;
        }

        /**
         * Answers the conversion factor specific to this <code>Unit</code> to take something in
         * this units to the next higher one.
         * @return conversion factor converting this to the next higher unit
         */
        public double getFactor()
        {
            return factor;
        }

        /**
         * Answers the conversion {@link Group} for this <code>Unit</code>.
         * @return group for this <code>Unit</code>
         */
        public Group getGroup()
        {
            return group;
        }

        public String getKey()
        {
            return units;
        }

        public String getAbbreviation()
        {
            return abbreviation;
        }

        /**
         * Answers next a next larger units in the same group as <code>this</code>.  If the
         * next (one whose ordinal is one greater than the measure for <code>this</code>)
         * belongs to a different group or doesn't exist, then answer is <code>null</code>.  E.G. the next larger units than SECONDS is
         * MINUTES, the next larger units than MICROSECONDS is MILLISECONDS the next larger units than BYTES is KILOBYTES.
         * However the next larger units than GIGABYTES is nothing as well as the next larger units than DAYS.
         * @return next largest <code>Units</code> in <code>Group</code> else null
         */
        public Units getPromotedUnits()
        {
            // The bounds check matters only for the last constant; any other unit answers null
            // only when the next one is in another group.
            if(this.ordinal() + 1 >= Units.values().length)
            {
                return null;
            }
            Units units = Units.values()[this.ordinal() + 1 ];
            if(units.group != this.group)
            {
                return null;
            }
            return units;
        }

        /**
         * Answers a non-empty LinkedList expressing <code>value</code>, given in <code>this</code> units, in the largest
         * units of the same {@link Group} that it reaches.  When the result is in minutes, hours or days, the rounded
         * remainder in the next smaller units follows it in the list.  E.g. if <code>this</code> is SECONDS and
         * <code>value</code> is 90, the answer holds 1 MINUTES followed by 30 SECONDS.
         *<p/>Units without a conversion factor answer <code>value</code> in <code>this</code> units.
         * @param value value
         * @return non-empty LinkedList of {@link PromotedUnits} which represent <code>value</code> in
         * an appropriate set of promoted units.
         */
        public List<PromotedUnits> promote(double value)
        {
            LinkedList<PromotedUnits> parts = new LinkedList<PromotedUnits>();
            Units units = this;
            // Loops while value reaches at least one whole next unit. E.g. 3700 SECONDS: 3700 / 60
            // = 61.67 MINUTES with a remainder of 40 SECONDS, then 61 MINUTES / 60 = 1.017 HOURS
            // with a remainder of 1 MINUTES, giving [1 HOURS, 1 MINUTES, 40 SECONDS].
            while(!Double.isNaN(units.factor) && value >= units.factor)
            {
                Units previousUnits = units;
                units = Units.values()[units.ordinal() + 1];
                if (units.group != this.group)
                {
                    units = previousUnits;
                    break;
                }
                /**
                 * TODO It would be nice to fold in general rounding of values to prevent such ugliness as
                 * "sorry, it looks like I committed 158323675136649990000 bytes of 8429583548416"
                 */
                double newPromotion = value/previousUnits.factor; 
                switch (units.group)
                {
                    case TIME:
                        switch (units)
                        {
                            case MINUTES:
                            case HOURS:
                            case DAYS:
                                // Only promotion into minutes, hours or days splits off a whole
                                // part with a remainder; size units keep the fraction, as in
                                // 1.5625 KILOBYTES.
                                double remainder = Math.round(
                                (newPromotion - Math.floor(newPromotion))*previousUnits.factor);
                                // A zero remainder is not added and the fraction is kept; a
                                // sub-half remainder rounds to zero here.
                                if (remainder > 0.0D)
                                {
                                    parts.addFirst(new PromotedUnits(remainder, previousUnits));
                                    newPromotion = Math.floor(newPromotion);
                                }
                        }
                    // Falls through into an empty default on purpose; the switch only matters for
                    // TIME.
                    default:
                }
                value = newPromotion;
            }
            parts.addFirst(new PromotedUnits(value, units));
            return  parts;
        }

        /**
         * Answers {@link SimpleMetricValueHolder} holding <code>value</code>, given in <code>this</code> units,
         * expressed in the largest units of the same group that it reaches.  For example
         * <code>MICROSECONDS.simplePromote(1000000)</code> answers 1 {@link #SECONDS} and
         * <code>BYTES.simplePromote(1600)</code> answers 1.5625 {@link #KILOBYTES}.
         * @param value value to promote
         * @return a {@link SimpleMetricValueHolder}
         * @see #wholePromote(double)
         */
        public SimpleMetricValueHolder simplePromote(double value)
        {
            Units units = this;
            while(!Double.isNaN(units.factor) && value >= units.factor)
            {
                Units previousUnits = units;
                units = Units.values()[units.ordinal() + 1];
                if (units.group != this.group)
                {
                    units = previousUnits;
                    break;
                }
                // Keeps the fraction, e.g. 1600 BYTES / 1024 = 1.5625 KILOBYTES.
                value /= previousUnits.factor;
            }
            return new SimpleMetricValueHolder(units, value);
        }

        /**
         * Answers unit, promoted, if perfectly or lower,
         * that captures <code>value</code> if it represented in <code>this</code> units (no fractional rounding)
         * @param value
         * @return a {@link SimpleMetricValueHolder}
         * @see #simplePromote(double) examples
         */
        public SimpleMetricValueHolder wholePromote(double value)
        {
            Units units = this;
            while(!Double.isNaN(units.factor) && value >= units.factor)
            {
                Units previousUnits = units;
                units = Units.values()[units.ordinal() + 1];
                if (units.group != this.group)
                {
                    units = previousUnits;
                    break;
                }
                // Stops before a promotion that would leave a fraction, e.g. 2048 BYTES becomes 2
                // KILOBYTES but 1600 BYTES stays 1600 BYTES.
                if(value % previousUnits.factor != 0)
                {
                    units = previousUnits;
                    break;
                }
                value /= previousUnits.factor;
            }
            return new SimpleMetricValueHolder(units, value);
        }

        public static String getKeyToAbbreviationMapAsJson()
        {
            StringBuilder result = new StringBuilder();
            result.append("\"units\"");
            result.append(":");
            result.append("{");
            boolean first = true;
            for(Units units: values())
            {
                if(!first)
                {
                    result.append(",");
                }
                result.append(JsonUtil.getJsonNameValuePair(units.getKey(), units.getAbbreviation()));
                first = false;
            }
            result.append("}");
            return result.toString();
        }
    }

    public static enum  Group
    {
        NONE,
        TIME,
        SIZE;
        private static final long serialVersionUID = 6276481281409471207L;
    }

    /**
     * Reads a Metric, its type and <code>Desc</code>, from <code>input</code>
     * @param input
     * @return the metric read
     * @throws IOException
     */
    public static Metric getMetric(DataIn input) throws IOException
    {
        input.readAndCheckVersion(Metric.class);
        // The type is stored as its ordinal, so the order of the Type constants is part of the
        // serialized form; reordering or inserting constants changes what old streams decode to.
        // An ordinal past the end throws ArrayIndexOutOfBoundsException here rather than the
        // IllegalArgumentException of Type.get(int).
        Type type = Type.values()[input.readInt()];
        Desc desc = new Desc(input);
        return Metric.getMetric(type, desc);
    }

    public static Metric getMetric(String type, Desc desc)
    {
        return getMetric(Type.get(type), desc);
    }

    public static Metric getMetric(Type type, Desc desc)
    {
        return new Metric(type, desc);
    }

    public static Metric getMetric(Metric.Type type, String name)
    {
        return getMetric(type, name, type.units);
    }

    public static Metric getMetric(Metric.Type type, String name, Metric.Units units)
    {
        return Metric.getMetric(type, new Desc(name, name, units));
    }

    private static final Metric[] TYPE_TO_METRIC;
    static
    {
        Type[] metricTypes = Type.values();
        int numberOfMetricTypes = metricTypes.length;
        TYPE_TO_METRIC = new Metric[numberOfMetricTypes];
        for(int i = 0; i < numberOfMetricTypes; ++i)
        {
            // One shared metric per type with Desc.ANY, indexed by ordinal for
            // getMetricForMetricType.
            TYPE_TO_METRIC[i] = new Metric(metricTypes[i], Desc.ANY);
        }
    }

    public static Metric getMetricForMetricType(Type metricType)
    {
        return TYPE_TO_METRIC[metricType.ordinal()];
    }

    /**
     * Answers metric associated with <code>property</code> which is of the form &lt;type&gt; &lt;name&gt; or
     * &lt;type&gt; &lt;name&gt;:&lt;units&gt;.  The units are optional; units that aren't known are treated as none.  For example,
     * <ul>
     *   <li> average latency - will produce an average metric named latency,
     *   <li> average latency:milliseconds - will produce an average metric named latency with units milliseconds
     * </ul>
     * @param property a String of the form &lt;type&gt; &lt;name&gt; or &lt;type&gt; &lt;name&gt;:&lt;units&gt;
     * @return the metric referenced by <code>property</code>
     * @throws IllegalArgumentException if <code>property</code> is mal-formed or names an unknown type
     */
    public static Metric getMetricFromProperty(String property)
    {
        int indx = property.indexOf(" ");
        int unitIndex = property.indexOf(":");
        // Needs a space, and any colon must follow the first space, so "average latency:ms" is
        // accepted and "a:b c" is rejected.
        if((indx >= 0) && (unitIndex < 0 || unitIndex >= indx))
        {
            String type = property.substring(0, indx);
            String name = property.substring(indx + 1);
            String units = null;

            if(unitIndex > indx)
            {
                // Cuts the units off the name; the offset is relative to the substring after the
                // space. E.g. "average latency:milliseconds" gives name "latency" and units
                // "milliseconds".
                name = name.substring(0, unitIndex - indx - 1);
                units = property.substring(unitIndex + 1);
            }
            // The name is also used as the category; an unknown type string raises
            // IllegalArgumentException from Type.get.
            return getMetric(type, new Desc(name,name,units));
        }
        else
        {
            throw new IllegalArgumentException("Mal-formed metric property '"  + property + "', must be of the form 'type name' or 'type name:units'" +
                "(example:  'average latency' or 'average latency:milliseconds').  The specification of units is optional");
        }
    }


    public static Set<Metric>getMetricsFromPropertyList(List<String>propertyList)
    {
        // Keeps input order and drops entries equal under Metric.equals, that is the same type and
        // name.
        LinkedHashSet<Metric>returnSet = new LinkedHashSet<Metric>();
        for(String string : propertyList)
        {
            returnSet.add(getMetricFromProperty(string));
        }
        return returnSet;
    }

    public static String getPropertyFromMetric(Metric metric)
    {
        return getPropertyFromMetric(metric, true);
    }

    /**
     * Answers property string from <code>metric</code> which is of the form &lt;type&gt; &lt;name&gt; or &lt;type&gt;
     * &lt;name&gt;:&lt;units&gt;, the units only being appended when <code>includeUnits</code> is set and the
     * metric has units.
     * @param metric metric to describe, may be <code>null</code>
     * @param includeUnits whether to append the units
     * @return the property string or <code>null</code> if <code>metric</code> is <code>null</code>
     */
    public final static String getPropertyFromMetric(Metric metric, boolean includeUnits)
    {
        String result = null;
        if(null != metric)
        {
            result = metric.type.getKey() + " " + metric.getName();
            if (includeUnits && metric.getUnits() != null)
            {
                result += ":" + metric.getUnits().getKey();
            }
        }
        return result;

    }

    public static String  getPropertyListfromMetrics(Set<Metric>metricSet)
    {
        String propList = "";
        for(Metric metric: metricSet)
        {
            if(propList.length() > 0)
            {
                propList += ",";
            }
            propList += Metric.getPropertyFromMetric(metric);
        }
        return propList;
    }

    /**
     * Answers the <code>Metric.Units</code> associated with <code>this</code> starting first with the metric explicitly associated with
     * this metric if any, then next with the units associated with the metric's type and finally with <code>null</code> if neither are present.
     * @param metric metric
     * @return the Units associated with <code>metrics</code> or <code>null</code>
     * @throws NullPointerException if metric is <code>null</code>
     */
    public static Units getUnits(Metric metric)
    {
        Units units = metric.getUnits();
        if(units != null)
        {
            return units;
        }
        // Reached only when the metric's units are null, so the type's units or null are answered.
        return  metric.getType().getUnits(units);
    }

    public static boolean isAvailabilityMetric(Metric metric)
    {
        return (PROBE.equals(metric.getNameCategory()) &&
            "Availability".equals(metric.getName()));
    }

    public static boolean isCpuMetric(Metric metric)
    {
        return Type.AVERAGE_CPU.equals(metric.getType()) || Type.CPU_COUNT.equals(
                metric.getType()) || Type.EXCLUSIVE_AVERAGE_CPU.equals(metric.getType()) || Type.EXCLUSIVE_TOTAL_CPU.equals(
                metric.getType())
                || Type.TOTAL_CPU.equals(metric.getType());
    }

    public static boolean isHeapMetric(Metric metric)
    {
        // Substring match on the name, so any name containing "Heap" counts.
        return metric.desc.name.indexOf(HEAP) > -1;
    }

    public static boolean isLatencyMetric(Metric metric)
    {
        return LATENCY.equals(metric.getName());
    }

    public static boolean isMetaMetric(Metric metric)
    {
        // Compares the type key, so only Type.META_METRIC matches.
        return Metric.META_METRIC.equals(metric.getType().type);
    }

    public static boolean isPercentOverThresholdMetric(Metric metric)
    {
        return Type.VALUE_OVER_THRESHOLD.equals(metric.getType()) && Units.FRACTION_PERCENT.equals(metric.getUnits());
    }

    public static boolean isProbeMetric(Metric metric)
    {
        return PROBE.equals(metric.desc.category);
    }

    public static boolean isSOAPFaultMetric(Metric metric)
    {
        return SOAP_FAULT.equals(metric.desc.category);
    }

    private static boolean isSOAPFaultRelatedMetric(Metric metric)
    {
        return isSOAPFaultMetric(metric) || SOAP_FAULT_BREAKDOWN.equals(metric.desc.category);
    }

    public static boolean isStatusMetric(Metric metric)
    {
        return STATUS.equals(metric.getName());
    }

    public static boolean isThresholdViolationsMetric(Metric metric)
    {
        return THRESHOLD_VIOLATIONS.equals(metric.getName());
    }

    public static boolean isHttpStatusCodeCountMetric(Metric metric)
    {
        return HTTP_STATUS_CODE_3XX_4XX_TOTAL.equals(metric.getName()) ||
                HTTP_STATUS_CODE_5XX_6XX_TOTAL.equals(metric.getName());
    }

    public static String stripCategoryFromName(String name, String category)
    {
        if (null != category)
        {
            // A suffix is stripped in preference to a prefix; at most one is removed.
            if (name.endsWith(category))
            {
                name = name.substring(0, name.length() - category.length());
            }
            else if (name.startsWith(category))
            {
                name = name.substring(category.length());
            }
        }
        name = name.trim();
        if (name.startsWith("-") || name.startsWith("/"))
        {
            name = name.substring(1).trim();
        }
        // Parentheses are removed only when they wrap the whole remaining name.
        if (name.startsWith("(") && name.endsWith(")"))
        {
            name = name.substring(1, name.length() - 1).trim();
        }
        return name;
    }

    public static boolean trendAsTotal(Metric metric)
    {
        return Metric.isThresholdViolationsMetric(metric) || Metric.isSOAPFaultRelatedMetric(metric) ||
                Metric.isHttpStatusCodeCountMetric(metric);
    }

    public static class Desc implements IWritable, JsonSerialization
    {
        static final long serialVersionUID = 3317718552554777770L;

        public static final Desc META = new Desc("", "", Units.COUNT);

        public static final Desc ANY = new Desc("any", "any", Units.COUNT);

        public String name;

        public Units units;
        public String category;

        public Desc(Desc original)
        {
            // Copies a snapshot of the fields; later changes to either Desc are not shared.
            this(original.category, original.name, original.units);
        }

        public Desc(DataIn input, String fixupCategory) throws IOException
        {
            byte release = input.readAndCheckVersion(this);
            // Older releases carry no category; it then falls back to fixupCategory or the name.
            if(release >= 7)
            {
                this.category = input.readAnyString();
            }
            if(release >= 12)
            {
                this.name = input.readAnyString();
            }
            else
            {
                this.name = input.readUTF();
            }

            if(null == category)
            {
                category = null != fixupCategory ? fixupCategory: name;
            }
            if(input.readBoolean())
            {
                // Uses the cached values array to avoid cloning Units.values() per read.
                this.units =  Units.values[input.readInt()];
            }
            else
            {
                this.units = null;
            }
        }

        public Desc(String name)
        {
            this(name, name, (Units)null);
        }

        public Desc(String category, String name, String units)
        {
            this(category, name, Units.get(units));
        }

        public Desc(String category, String name, Units units)
        {
            // Name is required because hashCode and Metric.equals rely on it.
            if (null == name)
            {
                throw new NullPointerException("Metric.Desc must have a name");
            }
            if(null == category)
            {
                category = name;
            }
            this.category = category;
            this.name = name;
            this.units = units;
        }

        private Desc(DataIn input) throws IOException
        {
            this(input, null);
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof Desc))
            {
                return false;
            }
            Desc other = (Desc) o;

            // Category is ignored, so descs that differ only in category are equal and hash alike.
            if (name != null ? !name.equals(other.name) : other.name != null)
            {
                return false;
            }

            if (units != null ? !units.equals(other.units) : other.units != null)
            {
                return false;
            }

            return true;

        }

        @Override
        public Class<?> getWritableClass()
        {
            return getClass();
        }

        @Override
        public int hashCode()
        {
            return name.hashCode();
        }

        @Override
        public String toString()
        {
            return category + " / " + name + (units == null? "" : " (" + units + ")");
        }

        public void write(DataOut output) throws IOException
        {
            output.writeCycloneVersion(1);
            if(output.getTargetRelease() >= 7)
            {
                output.writeAnyString(category, "category");
            }
            if(output.getTargetRelease() >= 12)
            {
                output.writeAnyString(this.name, "name");
            }
            else
            {
                output.writeUTF(this.name, "name");
            }
            output.writeBoolean(null != this.units, "hasUnits");
            if(null != this.units)
            {
                // Units are stored by ordinal, so the order of the Units constants must stay fixed
                // for data already written.
                output.writeInt(this.units.ordinal(), "unitsOrdinal");
            }
        }

        public void writeJson(Writer output, Context context) throws IOException
        {
        }

        private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
        {
            // Java serialization always writes the category with writeUTF; the release check lets
            // streams without a category still be read.
            byte release = IWritable.Util.getAndCheckVersion(stream, getClass());
            if(release >= 7)
            {
                this.category = stream.readUTF();
            }
            this.name = stream.readUTF();
            if(stream.readBoolean())
            {
                this.units =  Units.values()[stream.readInt()];
            }
            else
            {
                this.units = null;
            }
            if(null == category)
            {
                category = name;
            }
        }

        private void writeObject(ObjectOutputStream stream) throws IOException
        {
            // Version byte read back by IWritable.Util.getAndCheckVersion in readObject.
            stream.writeByte(16);
            // writeUTF throws NullPointerException on null; category is filled from the name by
            // every constructor and reader, but the public field may be reset.
            stream.writeUTF(this.category);
            stream.writeUTF(this.name);
            stream.writeBoolean(null != this.units);
            if(null != this.units)
            {
                stream.writeInt(this.units.ordinal());
            }
        }
    }


////// Begin Metric definition implementation

    public Type type;

    private Desc desc;
    private transient int hash;

    private Metric(Type type, Desc desc)
    {
        if (null == type)
        {
            throw new NullPointerException("Metric type required");
        }
        if (null == desc)
        {
            throw new NullPointerException("Metric description required");
        }
        this.type = type;
        this.desc = desc;
    }

    /**
     * Orders by name first, then by type declaration order.
     */
    public int compareTo(Metric other)
    {
        int ret = getName().compareTo(other.getName());
        if (0 == ret)
        {
            ret = type.compareTo(other.type);
        }
        return ret;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Metric))
        {
            return false;
        }

        Metric other = (Metric) o;

        // Identity is type plus name; units and category are ignored, consistent with hashCode.
        if (type != null ? !type.equals(other.type) : other.type != null)
        {
            return false;
        }

        if (desc.name != null ? !desc.name.equals(other.desc.name) : other.desc.name != null)
        {
            return false;
        }

        return true;
    }

    public Desc getDesc()
    {
        return desc;
    }

    public String getName()
    {
        return desc.name;
    }

    public String getNameCategory()
    {
        // Only types with fillNameCategory set have a category; a blank category falls back to the
        // name.
        if (type.fillNameCategory)
        {
            if (null == desc.category || 0 == desc.category.trim().length())
            {
                return getName();
            }
            return desc.category;
        }
        return null;
    }
    
    public Type getType()
    {
        return type;
    }

    public Units getUnits()
    {
        return desc.units;
    }

    public Class<?> getWritableClass()
    {
        return getClass();
    }

    @Override
    public int hashCode()
    {
        // Caches lazily; a computed hash of zero is recomputed each call, which gives the same
        // result. Desc.name is a public field, so changing it after hashing leaves a stale hash.
        if (hash == 0)
        {
            hash = hash * 31 + (null == desc.name ? 0 : desc.name.hashCode());
            hash = hash * 31 + type.hashCode();
        }
        return hash;
    }

    @Override
    public String toString()
    {
        return type.type + " " + desc;
    }

    public void write(DataOut output) throws IOException
    {
        output.writeCycloneVersion(1);
        // Written as an ordinal and read back by getMetric(DataIn) and readObject, so new Type
        // constants must only be appended.
        output.writeInt(type.ordinal(), "typeOrdinal");
        desc.write(output);
    }

    public void writeJson(Writer output, Context context) throws IOException
    {
        desc.writeJson(output, context);
    }

    public boolean zeroForNaN() {
        // True only for types whose own units are COUNT; units on the Desc are not consulted.
        return type.units != null && type.units.ordinal() == Units.COUNT.ordinal();
    }

    private void readObject(java.io.ObjectInputStream stream) 
        throws IOException, ClassNotFoundException 
    { 
        IWritable.Util.getAndCheckVersion(stream, getClass());  
        // Ordinal-based like write; the type order must stay stable.
        this.type = Type.values()[stream.readInt()];
        this.desc = (Desc)stream.readObject();
    } 

    private void writeObject(ObjectOutputStream stream) throws IOException
    {
        // Version byte checked by readObject through IWritable.Util.getAndCheckVersion.
        stream.writeByte(16);  
        stream.writeInt(type.ordinal());
        stream.writeObject(desc);
    }

}
