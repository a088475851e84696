package com.melsaro.diagnostics.common.data.graph.node;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.NodeIdentifier;
import com.melsaro.diagnostics.common.util.json.JsonUtil;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Represents types (kinds, names) of metrics, but does not hold
 * values for these metrics (these are represented by {@link Metric}
 * objects).
 */
public class MetricData extends AbstractNodeData<MetricData> {

	private static final long serialVersionUID = 2436822292688623569L;

	public static final String QUERY_PATH_KEY = "metric";

	private static final HashMap<String, String> collectorDefaultCategoryMap;

	private static final HashMap<String, String> systemMetricCategories;

    static {
        // set default category for string for monitor collectors
        collectorDefaultCategoryMap = new HashMap<String, String>();
        // Collectors listed here get no category in their identifier and fall back to this default
        // category when an older stream lacks one.
        collectorDefaultCategoryMap.put("JVM", "Probe");
        collectorDefaultCategoryMap.put("system", "System");
        collectorDefaultCategoryMap.put("ProbeMetrics", "Probe");
        collectorDefaultCategoryMap.put("R3Collector", "R3");
        collectorDefaultCategoryMap.put("Oracle", "Oracle");
        collectorDefaultCategoryMap.put("SqlServer", "SqlServer");

        // set up default category for well-known system metrics
        // net
        systemMetricCategories = new HashMap<String, String>();
        // Consulted only for the "system" collector, ahead of the collector default, when an older
        // stream carries no category.
        systemMetricCategories.put("NetworkBytesPerSec", "Network");
        systemMetricCategories.put("NetworkIOPerSec", "Network");

        // disk
        systemMetricCategories.put("DiskBytesPerSec", "Disk");
        systemMetricCategories.put("DiskIOPerSec", "Disk");
        systemMetricCategories.put("TotalDiskSpaceFree", "Disk");
        systemMetricCategories.put("DiskIdleTime", "Disk");
        systemMetricCategories.put("DiskReadTime", "Disk");
        systemMetricCategories.put("DiskWriteTime", "Disk");

        // memory
        systemMetricCategories.put("Bytes Used", ".NET");

        // asp metrics
        systemMetricCategories.put("Application Restarts", "ASP");
        systemMetricCategories.put("Requests Queued", "ASP");
        systemMetricCategories.put("Requests/Sec.", "ASP");
    }

	/**
	 * Convenience indication of whether this {@link INodeData} is
	 * an instance of {@link MetricData} specifically to hold the
	 * {@link #AVAILABILITY_METRIC}.
	 *
	 * @param data The {@link INodeData} to check
	 * @return <code>true</code> if the specified {@link INodeData} is
	 *         specifically {@link #AVAILABILITY_METRIC} holding {@link MetricData},
	 *         else <code>false</code>
	 */
	public static boolean isAvailabilityMetric(INodeData data) {
		// Relies on MetricData equality with the shared instance; the instanceof check keeps other
		// node data types from matching.
		return (data instanceof MetricData && AVAILABILITY_METRIC.equals(data));
	}

	/**
     * Metric specifying the units of latency
     */
    public static final MetricData LATENCY_METRIC
            = new MetricData(new Metric.Desc("latency","latency", Metric.Units.MICROSECONDS), (String)null, true);

    /**
     * MetricData specifying latency of current node exclusive of its children
     */
    public static final MetricData EXCLUSIVE_LATENCY_METRIC
            = new MetricData(new Metric.Desc("latency", "exclusive_latency", Metric.Units.MICROSECONDS), (String)null, true);

    /**
     * The name of the {@link MetricData} instance describing the degree of availability of
     * those elements that have / can have such an attribute (e.g., those elements
     * that are {@link com.melsaro.diagnostics.common.data.graph.node.ServerData}).
     * This name is used in the {@link MetricData} that contains the actual data
     * describing the degree of availability.
     */
    private static final String AVAILABILITY = "Availability";

    /**
     * System-wide defined metric for reporting on the degree of availability of
     * those elements that have / can have such an attribute (e.g., those elements
     * that are {@link com.melsaro.diagnostics.common.data.graph.node.ServerData}).
     */
    public static final MetricData AVAILABILITY_METRIC
            = new MetricData(new Metric.Desc("Probe", AVAILABILITY, Metric.Units.PERCENT), "Server");

    /**
     * Cache for getNodeDataType; zero means not yet computed, so a computed value must never be
     * zero.
     */
    private long nodeDataType = 0;
    /**
     * Metric specifying that tx has met some kind of status.
     */
    public static final MetricData STATUS_METRIC
	        = new MetricData(new Metric.Desc("status","status", Metric.Units.STATUS), (String)null, true);

    public static final MetricData CLIENT_BACK_END_METRIC
            = new MetricData(new Metric.Desc("ClientMonitor", "BackEndTime", Metric.Units.MICROSECONDS));

    public static final MetricData CLIENT_FRONT_END_METRIC
            = new MetricData(new Metric.Desc("ClientMonitor", "FrontEndTime", Metric.Units.MICROSECONDS));

    public static final MetricData CLIENT_TOTAL_TIME_METRIC
            = new MetricData(new Metric.Desc("ClientMonitor", "TotalTime", Metric.Units.MICROSECONDS));

    public static final MetricData SUCCESSFUL_LATENCY_METRIC
	        = new MetricData(new Metric.Desc("latency","successful_latency", Metric.Units.MICROSECONDS));

    public static final MetricData LATENCY_THRESHOLD_VIOLATIONS_METRIC
            = new MetricData(new Metric.Desc("latency","threshold_violations", Metric.Units.COUNT));

   public static final MetricData HTTP_STATUS_CODE_3XX_4XX_METRIC
        = new MetricData(new Metric.Desc("Http Status","3xx-4xx", Metric.Units.FRACTION_PERCENT));

    public static final MetricData HTTP_STATUS_CODE_5XX_6XX_METRIC
        = new MetricData(new Metric.Desc("Http Status","5xx-6xx", Metric.Units.FRACTION_PERCENT));

    public static final MetricData HTTP_STATUS_CODE_3XX_4XX_TOTAL_METRIC
        = new MetricData(new Metric.Desc("Http Status","3xx-4xx Incidents", Metric.Units.COUNT));

    public static final MetricData HTTP_STATUS_CODE_5XX_6XX_TOTAL_METRIC
        = new MetricData(new Metric.Desc("Http Status","5xx-6xx Violations", Metric.Units.COUNT));

    /**
     * Indicates whether specified {@link INodeData} is representing
     * {@link #LATENCY_METRIC}, {@link #EXCLUSIVE_LATENCY_METRIC}
     *
     * @param data The {@link INodeData} to check
     * @return <code>true</code> if the specified {@link INodeData} instantiates {@link MetricData}
     *         that represents either {@link #LATENCY_METRIC} or {@link #EXCLUSIVE_LATENCY_METRIC},
     *         else <code>false</code>
     */
    public static boolean isLatencyMetric(INodeData data) {
        // A null data argument fails here with a NullPointerException before the type check runs.
        String metricName = data.getName();
        return ((data instanceof MetricData) && isLatencyMetric(metricName));
    }

    public static boolean isLatencyMetric(String metricName){
        // Matches by name only, so any metric named "latency" or "exclusive_latency" counts,
        // whatever its collector or units.
        return (metricName.equals("latency") ||
                  metricName.equals("exclusive_latency"));
    }

    public static boolean is3xx4xxHttpStatusCodeCountMetric(String metricName){
        return (metricName.equals("3xx-4xx Incidents"));
    }

    public static boolean is5xx6xxHttpStatusCodeCountMetric(String metricName){
        return (metricName.equals("5xx-6xx Violations"));
    }

    /**
     * Indicates whether specified {@link IQueryPathElement} is representing
     * {@link #LATENCY_METRIC}
     *
     * @param qpe The {@link IQueryPathElement} to check
     * @return <code>true</code> if the specified {@link IQueryPathElement} instantiates {@link MetricData}
     *         that represents {@link #LATENCY_METRIC}, else <code>false</code>
     */
    public static boolean isLatencyQueryPathElement(IQueryPathElement qpe) {
        // Looks only at the query key and the name field; exclusive latency does not match here.
        return (MetricData.QUERY_PATH_KEY.equals(qpe.getQueryKey()) && "latency".equals(qpe.getFieldMatchValue("name")));
    }

    /**
     * Indicates whether specified {@link INodeData} is representing
     * {@link #STATUS_METRIC}.
     *
     * @param data The {@link INodeData} to check
     * @return <code>true</code> if the specified {@link INodeData} instantiates {@link MetricData}
     *         that represents {@link #STATUS_METRIC}, else <code>false</code>
     */
    public static boolean isStatusMetric(INodeData data) {
        return (data instanceof MetricData && data.getName().equals("status"));
    }

    /**
     * Indicates whether specified {@link INodeData} is representing
     * {@link #SUCCESSFUL_LATENCY_METRIC}.
     *
     * @param data The {@link INodeData} to check
     * @return <code>true</code> if the specified {@link INodeData} instantiates {@link MetricData}
     *         that represents {@link #SUCCESSFUL_LATENCY_METRIC}, else <code>false</code>
     */
    private static boolean isSuccessfulLatencyMetric(INodeData data) {
        return (data instanceof MetricData && data.getName().equals("successful_latency"));
    }

    /**
     * Indicates whether specified {@link INodeData} is representing a kind
     * of latency threshold violation metric.
     *
     * @param data The {@link INodeData} to check
     * @return <code>true</code> if the specified {@link INodeData} instantiates {@link MetricData}
     *         that represents a latency threshold violation metric, else <code>false</code>
     */
    public static boolean isThresholdViolationsMetric(INodeData data) {
        return (data instanceof MetricData && data.getName().equals("threshold_violations"));
    }

    public static boolean isThresholdable(Metric.Type metricType){
        boolean thresholdable = true;
        // Only latency contribution is excluded; every other type, including unknown ones, is
        // thresholdable.
        if(metricType.equals(Metric.Type.LATENCY_CONTRIBUTION)){
            thresholdable = false;
        }
        return thresholdable;
    }
    
    /**
     * Indicates whether specified {@link INodeData} is representing a SOAP Fault metric.
     *
     * @param data The {@link INodeData} to check
     * @return <code>true</code> if the specified {@link INodeData} instantiates {@link MetricData}
     *          with category "SOAP Fault"
     */
    public static boolean isSOAPFaultMetric(INodeData data){
        // Uses getCategoryId, which falls back to the description category and then to the name,
        // so a metric named "SOAP Fault" with no category also matches.
        return (data instanceof MetricData && ((MetricData) data).getCategoryId().equals("SOAP Fault"));
    }

    /**
     * Indicates whether specified {@link MetricData} is systemwide
     * timestamped metric 
     * @param data The metric data to check
     * @return <code>true</code> if collector field starts with "system", 
     *          else <code>false</code>
     */
    public static boolean isSystemMetric(MetricData data){
        String collector = data.getCollector();
        // Case-insensitive prefix test, so "System", "systemDisk" and similar collectors all count
        // as system metrics.
        return (collector != null && collector.toLowerCase().startsWith("system"));
    }

	protected final Metric.Desc desc;

	public static final long identifier = 29360256L;


	public Metric.Desc getDesc() {
		return this.desc;
	}


	public MetricData(String collector, Metric.Desc desc) {
		// Collectors with a default category drop the category from the identifier, so the same
		// metric from such a collector identifies equally whatever category it carries.
		this(desc, collector, mustIgnoreCategoryIdentifier(collector, desc));
	}

    public MetricData(IQueryPathElement element) {
        super(element);
        // Read before the null-name check so a described metric keeps the category given in the
        // query path.
        String category = nodeIdentifier.getValue(NodeIdentifier.METRIC_CATEGORY);
        if (null == this.getName()) {
            // we might be creating meta data instance for this class to search for metrics
            desc = null;
        } else {
            // Units come from the identifier string, so units absent from the path give a
            // description with null units.
            desc = new Metric.Desc(category, getName(), getUnitsString());
        }
    }

	public MetricData(Metric.Desc desc, String collector) {
		this(collector, desc);
	}

    protected MetricData(Metric.Desc desc, String collector, NodeIdentifier nid) {
        // Derived identifiers always keep the category, unlike the collector-based constructor.
        super(nid.derive(identifier, getIdentifier(desc, collector, false)));
        this.desc = desc;
    }

    public MetricData(Metric.Desc desc) {
		this((String)null, desc);
	}

	private MetricData(Metric.Desc desc, String collector, boolean ignoreCategory) {
		super(identifier, getIdentifier(desc, collector, ignoreCategory));
		this.desc = desc;
	}

    public Map<String, QueryField> getQueryKeyMap(){
        return queryKeys;
    }

	private static String[] getIdentifier(Metric.Desc desc, String collector, boolean ignoreCategory) {
		// Units are upper-cased with the English locale so the key does not vary with the default
		// locale; interning shares these short, repeated strings.
		String unitsValue = null == desc.units ? null : desc.units.getKey().toUpperCase(Locale.ENGLISH);
		// The order name, units, collector, category must match the field keys used by the getters
		// and query fields.
		return new String[]{
				// NAME_QK 
				desc.name,
				// UNITS_QK 
				unitsValue == null ? null : unitsValue.intern(),
				// COLLECTOR_QK 
				collector == null ? null : collector.intern(),
				// CATEGORY_ID_QK
				ignoreCategory ? null : desc.category
		};

	}

	/**
	 * Parses a metric description of the form nameId|units[|categoryId]
	 * @param desc metric description
	 * @return the parsed description
	 */
	static public Metric.Desc getDesc(String desc) throws InvalidDescriptionException {
		// StringTokenizer skips empty tokens, so "a||b" parses as name "a" and units "b".
		StringTokenizer st = new StringTokenizer(desc, "|");
		try {
			String nameId = st.nextToken();
			String units = st.nextToken();
            String categoryId = null;
            if (st.hasMoreTokens()) {
                categoryId = st.nextToken();
            }
		    // The description is built before the units check; nextToken never yields null, so
		    // that check does not fire for parsed input.
		    Metric.Desc metDesc = new Metric.Desc(categoryId, nameId, units);
			if (null == units)
				throw new InvalidDescriptionException(
						"Malformed metric description (no such units: " + units  + ")");

			return metDesc;
		} catch (NoSuchElementException nsee) {
			// Fewer than two tokens, including an empty string, ends here.
			throw new InvalidDescriptionException(
					"Malformed metric description (not all required elements: " + desc + ").  Required:  " +
					"nameId|units");
		}
	}


    /**
     * Parse category id from desc
     * @param desc metric description
     * @return category id specified in created desc
     */
    static public String getCategoryId(String desc) throws InvalidDescriptionException {
        // Same parsing rules as getDesc, but only the optional third token is returned; null when
        // absent.
        StringTokenizer st = new StringTokenizer(desc, "|");
        try {
            st.nextToken();
            String units = st.nextToken();
            String categoryId = null;
            if (st.hasMoreTokens()) {
                categoryId = st.nextToken();
            }
            if (null == units)
                throw new InvalidDescriptionException(
                        "Malformed metric description (no such units: " + units  + ")");

            return categoryId;
        } catch (NoSuchElementException nsee) {
            throw new InvalidDescriptionException(
                    "Malformed metric description (not all required elements: " + desc + ").  Required:  " +
                    "nameId|units");
        }
    }


    public static class InvalidDescriptionException extends Exception{
		public InvalidDescriptionException(String msg) {
			super(msg);
		}
	}


	public static Properties getQueryProperties(Metric metric) {
		Properties properties = new Properties();
		properties.setProperty("name", metric.getName());
		properties.setProperty("type", metric.type.getKey());
		// Latency metrics leave units out so every latency series matches regardless of its units.
		if (metric.getUnits() != null && !Metric.isLatencyMetric(metric)) {
			properties.setProperty("units", metric.getUnits().name());
		}
		return properties;
	}

    public MetricData(IWritable.DataIn input) throws IOException {
        this(input, false);
    }

    public MetricData(IWritable.DataIn input, boolean intern) throws IOException {
        super(input, intern);
        // Streams older than version 7 may have no category; it is restored from the collector and
        // name tables, and the description is read with it.
        if (version < 7) {
            String category = nodeIdentifier.getValue(NodeIdentifier.METRIC_CATEGORY);
            if (null == category) {
                String name = nodeIdentifier.getValue(NodeIdentifier.METRIC_NAME);
                category = getMissingCategoryForMetric(name, getCollector());
            }
            this.desc = new Metric.Desc(input, category);
        } else {
            this.desc = new Metric.Desc(input, null);
        }
        // When the stream did not intern, units and collector are interned here because these
        // instances live long.
        if (!intern) {
            // got to intern things we know to be long-lived
            nodeIdentifier.intern(NodeIdentifier.METRIC_UNITS);
            nodeIdentifier.intern(NodeIdentifier.METRIC_COLLECTOR);
            // Throws a NullPointerException if the stream carries no name.
            if (nodeIdentifier.getValue(NodeIdentifier.METRIC_NAME).equals(LATENCY_METRIC.getName())) {
                // this is a latency metric, make sure that we actually have STRING 
                // instance resolved for name instead of the STRING_REF
                nodeIdentifier.intern(NodeIdentifier.METRIC_NAME);
            }
        }
    }


    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        this.desc.write(output);
    }

   public void writeJson(Writer output, JsonSerialization.Context context) throws IOException {
       super.writeJson(output, context);
       output.write(",");
       output.write(JsonUtil.getJsonNameValuePair("categoryId", getCategoryId()));
   }

   public Metric.Units getUnits() {
       return this.desc.units;
   }


    public String getUnitsString() {
        return nodeIdentifier.getValue(NodeIdentifier.METRIC_UNITS);
    }


    public String getCollector() {
        return nodeIdentifier.getValue(NodeIdentifier.METRIC_COLLECTOR);
    }


   public Metric getMetric(Metric.Type type) {
       Metric.Units typedUnits = desc.units;
       if (type != null) {
           // The metric type may map the description's units to different ones, such as a latency
           // type asking for other units.
           typedUnits = type.getUnits(desc.units);
       }
       Metric.Desc metricDesc = desc;
       // Reference comparison is enough because units are enum constants; a new description is
       // built only when they differ.
       if (typedUnits != desc.units) {
           // Uses the resolved category so the new description keeps the identifier's category,
           // not just desc.category.
           metricDesc = new Metric.Desc(getCategoryId(), desc.name, typedUnits);
       }
       return Metric.getMetric(type, metricDesc);
   }


   @Override
   public String toString() {
	   return getName() + " (" + this.desc.units + ")";
   }


    @Override
    public String getDefaultDisplayName() {
        return this.desc.name;
    }


   public String getName() {
       return nodeIdentifier.getValue(NodeIdentifier.METRIC_NAME);
   }

    public String getCategoryId() {
        // Order: identifier category, then description category, then the name, so the result is
        // null only when all three are null.
        String category = nodeIdentifier.getValue(NodeIdentifier.METRIC_CATEGORY);
        if (null == category) {
            category = desc.category;
            if (null == category) {
                category = getName();
            }
        }
        return category;
    }

    /**
     * gets or creates appropriate for arguments metric data
     * @param factory factory to use
     * @param name metric name to use
     * @param collector metric collector to use
     * @param displayName full metric descrption as create it
     * @return metric data instance
     * @throws InvalidDescriptionException
     */
    public static MetricData getData(NodeDataFactory factory, String name, String collector, String displayName) throws InvalidDescriptionException {
        StringBuilder tmpKey = new StringBuilder();
        // The key includes collector, name and the full description, so the same description under
        // another collector is cached separately.
        tmpKey.append(collector);
        tmpKey.append('/');
        tmpKey.append(name);
        tmpKey.append('=');
        tmpKey.append(displayName);
        String key = tmpKey.toString();
        MetricData ret = (MetricData) factory.getDataByKey(MetricData.class, key);
        if (null == ret) {
            Metric.Desc desc = getDesc(displayName);
            ret = new MetricData(collector, desc);
            // Check and add are separate steps; two callers may both build an instance, and the
            // factory decides which one is kept.
            factory.addDataByKey(MetricData.class, key, ret);
        }
        return ret;

    }

    /**
     * Used by unit test
     */
    public static MetricData createUTData() {
        return new MetricData(new Metric.Desc("ut_metricdata", "ut_metricdata", Metric.Units.MICROSECONDS));
    }


    public long getIdentifier() {
        return identifier;
    }


    public String getQueryPathKey() {
        return QUERY_PATH_KEY;
    }


     @Override
    public void writeXML(HierarchicalStreamWriter writer) {
        super.writeXML(writer);
        if (null != this.getUnitsString()) {
            writer.startNode("units");
            writer.setValue(this.getUnitsString());
            writer.endNode();
        }
    }


    @Override
    public long getNodeDataType() {
        long ndt = 0;
        // Classified once and cached; order matters because a metric matching several tests takes
        // the first, for example latency before system.
        if(nodeDataType == 0){
             if (isLatencyMetric(this)) {
                ndt =  LATENCY_METRIC_TYPE;
            } else if (isAvailabilityMetric(this)) {
                ndt =  AVAILABILITY_METRIC_TYPE;
            } else if (isStatusMetric(this)) {
                ndt =  STATUS_METRIC_TYPE;
            } else if(isSystemMetric(this)) {
                ndt =  SYSTEM_METRIC_TYPE;
            } else if(isThresholdViolationsMetric(this)) {
                ndt =  THRESHOLD_VOLATIONS_METRIC_TYPE;
            } else if(isSuccessfulLatencyMetric(this)) {
                ndt =  SUCCESSFUL_LATENCY_METRIC_TYPE;
            } else {
                ndt =  UNDEFINED_METRIC_TYPE;
            }
            this.nodeDataType = ndt;
            return ndt;
        }
        return nodeDataType;
    }

    @Override
    public int getStatusNodeType(){
        return METRIC_STATUS_NODE;
    }


    @Override
    public int getServerCacheRecordType() {
        // Only latency metrics use the latency trend record; every other metric uses the metric one.
        if(getNodeDataType() == LATENCY_METRIC_TYPE) {
            return SERVER_LATENCY_TREND_RECORD;
        } else {
            return SERVER_METRIC_TREND_RECORD;
        }
    }

    @Override
    public int getTrendFields(INodeData parentNodeData) {
        if(parentNodeData instanceof LayerData) return 3;
        else return super.getTrendFields(parentNodeData);
    }

    public static Map<String, QueryField> queryKeys = new HashMap<String, QueryField>();
    static {
        queryKeys.put("name",new QueryField.IdentifyingQueryField<MetricData>("name",NodeIdentifier.METRIC_NAME));
        queryKeys.put("units",new QueryField.IdentifyingQueryField<MetricData>("units",NodeIdentifier.METRIC_UNITS) {

            @Override
            public String getValue(MetricData nodeData, long pathKey) {
                // Maps the stored upper-case key back to the enum name, or null if the units are
                // not known.
                Metric.Units units =  Metric.Units.get(super.getValue(nodeData, pathKey));
                return null != units ? units.name() : null;
            }

        });
        queryKeys.put("categoryId",new QueryField.IdentifyingQueryField<MetricData>("categoryId",NodeIdentifier.METRIC_CATEGORY));
        queryKeys.put("collector", new QueryField.IdentifyingQueryField<MetricData>("collector",NodeIdentifier.METRIC_COLLECTOR));
    }

    static {
        // static data to avoid gc
        StaticNodeData.registerStaticData(Arrays.asList(new MetricData[]{LATENCY_METRIC, EXCLUSIVE_LATENCY_METRIC, AVAILABILITY_METRIC, STATUS_METRIC, CLIENT_BACK_END_METRIC, CLIENT_FRONT_END_METRIC, CLIENT_TOTAL_TIME_METRIC, SUCCESSFUL_LATENCY_METRIC, LATENCY_THRESHOLD_VIOLATIONS_METRIC, LATENCY_THRESHOLD_VIOLATIONS_METRIC, HTTP_STATUS_CODE_3XX_4XX_METRIC, HTTP_STATUS_CODE_5XX_6XX_METRIC, HTTP_STATUS_CODE_3XX_4XX_TOTAL_METRIC, HTTP_STATUS_CODE_5XX_6XX_TOTAL_METRIC}));
    }

   @Override
   public boolean isMetaCapable() {
       return true;
   }

    /**
     * Meta instance used for searching; its empty collector is not in the default map, so its
     * identifier keeps the category.
     */
    public static MetricData META = new MetricData("", Metric.Desc.META) {
        protected boolean allowInspectionOfNII() {
            return true;
        }

        protected void getIdentifyingQueryProperties(Properties properties) {
            // properties not relevant to meta data instance
        }
    };


    @Override
    protected void getIdentifyingQueryProperties(Properties properties) {
        super.getIdentifyingQueryProperties(properties);
        // Units are dropped so latency queries match all units, consistent with
        // getQueryProperties.
        if (isLatencyMetric(this)) {
            // remove units for latency metric
            properties.remove("units");
        }
    }

    private static boolean mustIgnoreCategoryIdentifier(String collector, Metric.Desc desc) {
        // Unused desc parameter; only the collector decides.
        return null != collector && collectorDefaultCategoryMap.containsKey(collector);
    }


    private static String getMissingCategoryForMetric(String name, String collector) {
        String category = null;
        if (null != collector) {
            // System metrics look up a per-name category first and fall back to the "system"
            // default when the name is not listed.
            if ("system".equals(collector)) {
                category = systemMetricCategories.get(name);
                if (null != category) {
                    return category;
                }
            }
            category = collectorDefaultCategoryMap.get(collector);
        }
        return category;
    }

}
