/*
 * Turns live transaction instance trees into aggregate trees for the online cache, and also
 * records collection-size samples from LWMD data. aggregateProbes walks each probe and its
 * fragments. fragmentAggregation builds or reuses the chain parent → probe group → probe →
 * fragment, rolls in the method layers that a LayerVisitor traversal gathers, and adds caller,
 * consumer, remote-call and web-service arcs. Subclasses supply transaction keys, SQL handling,
 * metric attachment and the fragment filter. Property listeners keep trim limits and a web-service
 * flag snapshot current, and aggregation reads that snapshot once per fragment.
 */
package com.melsaro.diagnostics.ec.aggregaterollup;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.data.captureevents.FragmentIdentifiers;
import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;
import com.melsaro.diagnostics.common.data.graph.IAggregateNode;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.LatencyRecordUtil;
import com.melsaro.diagnostics.common.data.graph.impl_oo.MetricStatusRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.TxnInstanceAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData;
import com.melsaro.diagnostics.common.data.graph.node.CollectionData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.InboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.OutboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundWSServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupOutboundArcFragmentData;
import com.melsaro.diagnostics.common.data.graph.node.RemoteMethodData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.graph.node.TxnInstanceData;
import com.melsaro.diagnostics.common.data.graph.node.WSServiceData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.SOAPFaultData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.onlinecache.BaseAggregateRollup;
import com.melsaro.diagnostics.common.properties.config.AggregationPolicy;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.collections.MRUHashMap;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.ec.api.IAggregator;
import com.melsaro.diagnostics.ec.api.IFragmentManager;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.lwmd.LWMDData;
import com.melsaro.diagnostics.ec.lwmd.LWMDSampleData;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;
import com.melsaro.diagnostics.ec.tree.MethodInstanceNode;
import com.melsaro.diagnostics.ec.tree.ProbeNode;
import com.melsaro.diagnostics.ec.tree.RemoteMethodInstanceNode;
import com.melsaro.diagnostics.ec.tree.TreeIteratorElement;
import com.melsaro.diagnostics.ec.tree.TreeTraversal;
import com.melsaro.diagnostics.ec.tree.TxnInstanceNode;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.neptune.capture.callprofile.CPManagerFactory;
import com.melsaro.neptune.capture.callprofile.ICallProfileRawData;
import com.melsaro.neptune.capture.correlation.ServerRequestMetricsCache;
import com.melsaro.neptune.capture.metrics.IMetricsRawData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Base class for aggregating instance trees into an aggregate tree and saving
 * the aggregates into the online cache.
 *
 */
public abstract class BaseInstanceTreeAggregator implements IMetricProvider, DynamicPropertiesUtil.Listener {

    /**
     * Shared rollup context passed to the BaseAggregateRollup helpers and to arc node creation;
     * one static instance serves every aggregator object.
     */
    protected static final BaseAggregateRollup.Context CONTEXT = new BaseAggregateRollup.Context();

    /**
     * Context for building the standalone LWMD tree in aggregateLWMD; the group-by, probe group
     * and probe nodes are all created with it.
     */
    protected static final IAggregationContext AGGREGATION_CONTEXT = new AggregateTreeNode.MetricDataAwareAggregationContext();
    /**
     * Separate context of the same type, used only when creating the collection-size metric node
     * in addMetric.
     */
    private static final IAggregationContext CACHE_CONTEXT = new AggregateTreeNode.MetricDataAwareAggregationContext();

    public static final String COLLECTION_SIZE = "collection_size";
    
    /**
     * Metric descriptor for LWMD collection sizes, counted in Metric.Units.COUNT under "Allocation
     * Point"; every collection node gets a child keyed by this one shared instance.
     */
    private static MetricData collectionSizeMetric = new MetricData(new Metric.Desc("Allocation Point",COLLECTION_SIZE,Metric.Units.COUNT));

    public static final String MONITOR_NAME = "BaseInstanceTreeAggregator";
    /**
     * These two keys are read only from the trimming properties file; propertiesChanged does not
     * look for them in the main properties.
     */
    private static final String PROP_MIN_SR_LATENCY = "onlinecache.minimum_sr_latency";
    private static final String PROP_MIN_SR_LATENCY_RESET_DURATION = "onlinecache.minimum_sr_latency_reset_duration";
    /**
     * Read from the main properties; propertiesChanged caps values at or above 1800000 to 1800000.
     */
    private static final String PROP_SQL_LATENCY_TRIM = "sql.latency.trim";

    // divisor from captured time units to latency units
    private static final int TIME_DIVISOR = 1;

    /**
     * These four flags feed the EnableWebServicesProps snapshot; propertiesChanged makes topology
     * imply outbound calls and outbound calls imply services.
     */
    private static final String ENABLE_SERVICES_PROPERTY = "soa.services.enable";
    private static final String ENABLE_SERVICES_BY_CONSUMER_ID_PROPERTY = "soa.services.by_consumer_id.enable";
    private static final String ENABLE_SERVICES_OUTBOUND_CALLS_PROPERTY = "soa.services.outbound_calls.enable";
    private static final String ENABLE_SERVICES_TOPOLOGY_PROPERTY = "soa.services.topology.enable";
    /**
     * Read directly by the fragment and consumer arc code, not through the snapshot, to decide
     * whether service nodes join instance tree tracking.
     */
    public static final String ENABLE_SERVICES_TREES_PROPERTY = "soa.services.trees.enable";
    public static final String ENABLE_SERVICES_BY_CONSUMER_ID_TREES_PROPERTY = "soa.services.by_consumer_id.trees.enable";
    public static final String INCLUDE_DEFAULT_WEB_SERVICE_THRESHOLDS_IN_VIOLATION =
            "threshold.violations.metric.for.web.service.include_default_violations";
    /**
     * Passed to the BaseAggregateRollup http status helpers as create3xx4xxMetrics.
     */
    private static final String ENABLE_3XX_4XX_METRICS_PROPERTY = "3xx_4xx.metrics.enable";
    /**
     * When set, every fragment is also rolled up under a TopLevel inbound arc keyed by its start
     * identifiers.
     */
    private static final String ENABLE_COMPOUND_FRAGMENT_TRACING_PROPERTY = "aggregate.fragments.by.top_level";

    /**
     * Injected collaborators: the URI aggregator helps turn fragment nodes into FragmentData, the
     * availability calculator hears of every aggregated fragment, and the online cache supplies
     * the symbol manager and receives LWMD buckets.
     */
    @PicoReference protected final IURIAggregator uriAggregator;
    @PicoReference protected final IAvailabilityCalculationListener availabilityCalculator;
    @PicoReference protected final DynamicPropertiesUtil properties;
    @PicoReference protected final IOnlineCacheAdapter onlineCache;
    @PicoReference protected final CPManagerFactory cpManagerFactory;
    @PicoReference protected final ServerRequestMetricsCache srMetricsCache;

    /**
     * Client name for group-by nodes without a run id; it is "Default Client" when the property is
     * absent.
     */
    private String customerName;
    /**
     * These flags are read once in the constructor; unlike the _Dynamic flags, they do not follow
     * later property changes.
     */
    private boolean createConsumerInboundProbeArcs = true;
    private boolean createThresholdViolationMetricForWebServiceConsumerFragments = true;
    protected boolean includeDefaultWebServiceThresholdsInViolations = false;
    protected boolean createThresholdViolationMetricForAllFragments = false;
    private boolean createDatabaseFragmentArcs = false;
    
    protected class EnableWebServicesProps {
        public boolean enableServices;
        public boolean enableServicesByConsumerId;
        public boolean enableServicesOutboundCalls;
        public boolean enableServicesTopology;
        
        /**
         * Takes the four flags by position in the order services, by consumer id, outbound calls,
         * topology; propertiesChanged builds a new instance on each change rather than updating
         * one in place.
         */
        EnableWebServicesProps(boolean Services, boolean ServicesByConsumerId, boolean ServicesOutboundCalls, boolean ServicesTopology) {
            enableServices              = Services; 
            enableServicesByConsumerId  = ServicesByConsumerId;
            enableServicesOutboundCalls = ServicesOutboundCalls;
            enableServicesTopology      = ServicesTopology;
        }
   }
    
    /**
     * Raw flags recomputed in propertiesChanged; only the two Trees flags are read outside it, and
     * the rest reach aggregation through webServicesProps_dynamic.
     */
    private boolean enableServices_Dynamic          = true;
    private boolean enableServicesByConsumerId_Dynamic      = true;
    private boolean enableServicesOutboundCalls_Dynamic     = true;
    private boolean enableServicesTopology_Dynamic          = true;
    private boolean enableServicesTrees_Dynamic             = true;
    private boolean enableServicesByConsumerIdTrees_Dynamic = true;
    /**
     * Snapshot read once at the start of fragmentAggregation; the constructor's propertiesChanged
     * call first assigns it before any aggregation, and later property changes replace it as a
     * whole.
     */
    private volatile EnableWebServicesProps webServicesProps_dynamic = null;
    
    private boolean create3xx4xxMetrics = false;
    public boolean enableAggregationByTopLevelFragment = false;
    
    // cache of parsed layer data; cache key is built from the layer name, argument and layer type
    private Map<String, ArrayList<LayerData>> layerCache;
    /**
     * Second dynamic properties source, loaded from the trimming file; propertiesChanged tells it
     * apart from the main source by reference.
     */
    private DynamicPropertiesUtil trimmingProperties;
    /**
     * Set from the trimming file, with defaults Long.MIN_VALUE and 3600000; volatile, so updates
     * made from property listener callbacks are visible to other threads reading them.
     */
    protected volatile long minSRLatency;
    protected volatile long minSRLatencyResetDuration;
    /**
     * SQL latency trim in the unit getTimeDurationProperty returns; it is 1000 until the main
     * properties set it.
     */
    protected int sqlTrim = 1000;

    @PicoReference private final IFragmentManager fragmentManager;

    /**
     * When true, arc data objects are built with the constructors that lack the extra null
     * argument; when false, the null-taking variants are used.
     */
    protected boolean useLocalKeys = true;
    
    /**
     * Gates the rollup of each fragment record under the probe group's ROLLUP_FRAGMENT_INDEX.
     */
    protected boolean enableRollupFragments = true;
    
    /**
     * Built from the sql.aggregation.policy property in the constructor; it is final, so later
     * property changes do not alter it.
     */
    protected final AggregationPolicy sqlAggregationPolicy;

    /**
     * Record factory for transaction nodes: TxnData nodes get a TxnInstanceAggregateTimedRecord,
     * which txnAggregation casts to, and every other node falls back to the default record.
     */
    private static final IAggregationContext TXN_INSTANCE_RECORD_CREATOR = new AggregateTreeNode.DefaultAggregationContext()
    {
        public IAggregateRecord createRecord(IAggregateNode node, INode parent)
        {
            if (node.getData() instanceof TxnData) {
                return new TxnInstanceAggregateTimedRecord(node);
            } else {
                return super.createRecord(node, parent);
            }
        }
    };

    /**
     * The metric context used by the instance tree aggregator when creating metric
     * nodes in the aggregated tree.
     */
    public static final IAggregationContext METRIC_CONTEXT = new AggregateTreeNode.DefaultAggregationContext()
    {
        // Every node created with this context gets an AggregateMetricRecord, whatever its data
        // type.
        public IAggregateRecord createRecord(IAggregateNode node, INode parent)
        {
            return new AggregateMetricRecord(node);
        }  //createRecord
    };  //new IAggregationContext

    /**
     * Registers with the online cache, then runs propertiesChanged on the main properties before
     * subscribing. This ensures webServicesProps_dynamic and sqlTrim exist before any listener
     * callback or aggregation.
     */
    @PicoConstructor
    public BaseInstanceTreeAggregator(PropertiesUtil properties,
                                      IOnlineCacheAdapter onlineCache,
                                      IAggregator aggregator,
                                      IAvailabilityCalculationListener availabilityCalculator,
                                      IFragmentManager fragmentManager,
                                      IURIAggregator uriAggregator,
                                      CPManagerFactory cpManagerFactory,
                                      ServerRequestMetricsCache srMetricsCache)
    {
        this.onlineCache = onlineCache;
        this.availabilityCalculator = availabilityCalculator;
        this.fragmentManager = fragmentManager;
        this.uriAggregator = uriAggregator;

        onlineCache.setInstanceTreeAggregator(this);

        this.properties = (DynamicPropertiesUtil)properties;
        // trimmingProperties is still null at this point, so only the main-properties branch of
        // propertiesChanged can run.
        propertiesChanged(this.properties);
        this.properties.addListener(this, 30);

        customerName = properties.getProperty_nolog("customername", "Default Client");
        createConsumerInboundProbeArcs = properties.getProperty("create.consumer.inbound.probearcs", true);
        createThresholdViolationMetricForWebServiceConsumerFragments =
            properties.getProperty("threshold.violations.metric.for.web.service.consumer.fragments", true);
        includeDefaultWebServiceThresholdsInViolations =
                properties.getProperty(INCLUDE_DEFAULT_WEB_SERVICE_THRESHOLDS_IN_VIOLATION, false);
        createThresholdViolationMetricForAllFragments =
                properties.getProperty("threshold.violations.metric.for.all.fragments", false);
        create3xx4xxMetrics = properties.getProperty(ENABLE_3XX_4XX_METRICS_PROPERTY, false);
        enableAggregationByTopLevelFragment = properties.getProperty(ENABLE_COMPOUND_FRAGMENT_TRACING_PROPERTY, false);
        createDatabaseFragmentArcs = properties.getProperty("create.database.fragmentArcs",false);

        // Resolved path of the trimming file; it defaults to etc/trimming.properties under the
        // server directory.
        String trimmingPropertiesFilename =
            properties.getResolvedProperty("onlinecache.trimming_properties",
                                           "${server.dir}/etc/trimming.properties");

        sqlAggregationPolicy = new AggregationPolicy(properties.getProperty("sql.aggregation.policy"));
        
        try
        {
            // load the properties from the file into its own DynamicPropertiesUtil
            // and make sure we stay in sync with it.
            this.trimmingProperties = DynamicPropertiesUtil.createDynamicPropertiesUtil(new File(trimmingPropertiesFilename));
            // The listener is added before the first propertiesChanged call on this source, so
            // later edits to the file are followed too.
            trimmingProperties.addListener(this, 30);

            // Defaults are assigned before propertiesChanged because it passes the current values
            // as fallbacks to getTimeDurationProperty; absent keys therefore keep these numbers.
            minSRLatency = Long.MIN_VALUE;
            minSRLatencyResetDuration = 3600000L;
            // This call also pushes the trim.fragment filter set to the fragment manager.
            propertiesChanged(trimmingProperties);
        }
        catch (IOException ioe)
        {
            // trimming properties unavailable; keep the defaults
            minSRLatency = Long.MIN_VALUE;
            minSRLatencyResetDuration = 3600000L;
        }

        // simple mru cache for layer data
        layerCache = new MRUHashMap(1000);
        this.cpManagerFactory = cpManagerFactory;
        this.srMetricsCache = srMetricsCache;
    }

    /**
     * Aggregates every probe of one transaction instance under groupBy and returns a data-source
     * label. When txnInfo is null, no transaction node is made and fragments hang directly from
     * groupBy; then only web-service fragments and those accepted by shouldAggregateFragment are
     * kept. The label joins the probe names with spaces and ends in "tree instance": probes A and
     * B give "A B tree instance", and no probes give just "tree instance".
     */
    protected String aggregateProbes(IAggregateTreeNode groupBy, TxnInstanceNode txn, String[] txnInfo, AggregationListenerParameters listenerParams)
    {
        // first find a pre-existing TxnData with the passed params or create one if
        // none exists
        IAggregateTreeNode transaction = null;
        if (null != txnInfo) {
            transaction = txnAggregation(groupBy, txn, txnInfo);
        }

        StringBuilder dataSource = new StringBuilder();
        Iterator<ProbeNode> probeNodes = txn.childIterator();
        while (probeNodes.hasNext())
        {
            ProbeNode probeNode = probeNodes.next();
            ProbeInfo probeInfo = probeNode.getProbeInfo();
            String probeName = probeInfo.getProbeName();

            // Probe data is built from the probe info with the symbol manager, and the probe
            // info's belongs-to-application flag is then copied onto it.
            ProbeData probeData = probeInfo.createProbeData(onlineCache.getSymbolManager());

            probeData.updateBelongsToApplication(probeInfo.getBelongsToApplication());

            //check if the data is from EC or from RE.
            Boolean fromEC = (Boolean) probeData.getInfoValue(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NIIKey.data_from_ec.toString());
            // A missing or false marker is set to true, so every probe aggregated here carries
            // data_from_ec = true.
            if (null == fromEC || fromEC == false) {
                probeData.setInfoValue(0, NIIKey.data_from_ec.toString(), Boolean.TRUE);
            }
            
            // run through the fragments of the probe
            Iterator fragments = probeNode.childIterator();
            try
            {
                while (fragments.hasNext())
                {
                    FragmentInstanceNode fragmentNode = (FragmentInstanceNode)fragments.next();

                    // drop empty fragments
                    if (0 < fragmentNode.childCount())
                    {
                        // The fragment data is swapped for the symbol manager's reference copy, so
                        // the id assignment and all aggregation below use that instance.
                        FragmentData fragmentData = fragmentNode.getFragmentData(probeInfo, uriAggregator);
                        fragmentData = onlineCache.getSymbolManager().getReferenceNodeData(fragmentData);
                        if (null == fragmentNode.getSrId())
                        {
                            // An absent server request id is filled from the reference fragment
                            // data's longHashCode; an id already present is left alone.
                            fragmentNode.setSrId(fragmentData.longHashCode());
                        }

                        // Latency is divided by 1000 only for the filter call, so 2500000 becomes
                        // 2500; fragmentAggregation reads the undivided latency from the node
                        // itself.
                        if (txnInfo != null || fragmentData instanceof WebServiceData ||
                            shouldAggregateFragment(groupBy, fragmentData, fragmentNode.getLatency() / 1000L)) {
                            fragmentAggregation(groupBy,
                                                transaction,
                                                probeInfo,
                                                probeData,
                                                fragmentNode,
                                                fragmentData,
                                                listenerParams);
                        }
                    }
                    else
                    {
                        // A fragment with no child nodes is skipped and reported through an
                        // infrequent logger built from this message with a 3600000 interval.
                        String msg = "dropping fragment from probe " + probeName + " with no methods";
                        InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE, msg, null, 3600000L).warning(msg);
                    }
                }
            }
            catch (RuntimeException e)
            {
                // A failure is logged and printed to standard out, then rethrown, so the remaining
                // probes of this transaction are not aggregated and no label is returned.
                Loggers.ONLINECACHE.severe("Exception aggregating fragments for probe [" + probeName + "]", e);
                System.out.println("EcInstanceTreeAggregator: Exception aggregating fragments for probe [" + probeName + "]: " + e);
                throw e;
            }
            dataSource.append(probeName).append(" ");
        }
        dataSource.append("tree instance");
        return dataSource.toString();
    }

    /**
     * Subclass filter consulted only when aggregating without a transaction and for fragments that
     * are not WebServiceData; latency arrives already divided by 1000.
     */
    protected abstract boolean shouldAggregateFragment(IAggregateTreeNode groupBy, FragmentData fragmentData, long latency);
    
    /**
     * Asks the symbol manager for the local key of nodeData, passing true as the second argument.
     */
    protected long getKey(INodeData nodeData) {
        return onlineCache.getSymbolManager().getLocalKey(nodeData, true);
    }

    /**
     * Get the node data to use for the transaction in the aggregate tree.  Derived classes
     * must provide this implementation.
     *
     * @param txnName txnName derived from the transaction being aggregated
     * @param txnInfo The extracted transaction data
     * @param txnInstanceId the id of the transaction instance
     */
    protected abstract INodeData getNodeDataForTransaction(String txnName,
                                                           String[] txnInfo,
                                                           long txnInstanceId);

    /**
     * Creates or reuses the transaction node under groupBy and folds this instance into it.
     * txnInfo must be non-null with at least one element, since txnInfo[0] is read. When
     * getPublishedTxnName returns null, nothing is created and null is returned, which makes the
     * caller attach fragments to the group-by.
     */
    protected IAggregateTreeNode txnAggregation(IAggregateTreeNode groupBy, TxnInstanceNode sourceTxn, String[] txnInfo)
    {
        IAggregateTreeNode transaction = null;

        String txnName = TxnInstanceData.getPublishedTxnName(txnInfo[0]);
        if (null != txnName)
        {
            INodeData txnKey = getNodeDataForTransaction(txnName, txnInfo, sourceTxn.txnInstanceId);

            // get or create the transaction node
            transaction = (IAggregateTreeNode) groupBy.createChildNode(txnKey, TXN_INSTANCE_RECORD_CREATOR);
            // The cast needs getNodeDataForTransaction to return TxnData, the only type for which
            // TXN_INSTANCE_RECORD_CREATOR builds this record; the record is fed the child count
            // and the longest child latency.
            TxnInstanceAggregateTimedRecord record = ((TxnInstanceAggregateTimedRecord) transaction.getRecord());
            record.aggregate(sourceTxn.childCount(), sourceTxn.calculateMaximumChildLatency());

            // create the timed record
            long latency = sourceTxn.calculateTxnTime() / TIME_DIVISOR;
            // The summary record gets the long latency, a count of 1 and a timeout of 1 when the
            // instance timed out. It also gets the latency capped at Integer.MAX_VALUE in two int
            // slots and the square as a double. For example, 3000000000 becomes 2147483647 in the
            // int slots, while the long slot and the square keep the full value.
            int latencyAsInt = (int)Math.min(latency, Integer.MAX_VALUE);
            AggregateTimedRecord txnSummaryRecord = new AggregateTimedRecord(
                    transaction,
                    latency, 1, 0, (sourceTxn.timedOut ? 1 : 0),
                    latencyAsInt, latencyAsInt, (double)latency * latency);
            Structure.rollupLatency(transaction, txnSummaryRecord);
        }

        return transaction;
    }  //txnAggregation

    /**
     * Folds one fragment instance into the aggregate tree; every result is a side effect on tree
     * nodes, listenerParams and srMetricsCache. Nodes are made or reused along parent → probe
     * group → probe → fragment, where parent is the transaction or, without one, groupBy. One
     * temporary fragment record is then rolled into that chain and into optional service,
     * consumer, biz-txn, top-level and caller arc nodes, with attachMetrics run on most of them.
     */
    private void fragmentAggregation(IAggregateTreeNode groupBy,
                                     IAggregateTreeNode transaction,
                                     ProbeInfo probeInfo,
                                     ProbeData probeData,
                                     FragmentInstanceNode fragmentNode,
                                     FragmentData fragmentData,
                                     AggregationListenerParameters listenerParams)
    {
        // Get a data-consistent view of web service props.
        EnableWebServicesProps currentWebServiceProperties = webServicesProps_dynamic;
        
        // if the fragmentNode is empty, drop it
        if (0 >= fragmentNode.getNodeCount().longValue())
        {
            // A fragment whose node count is zero or less is dropped before any aggregate node is
            // created, so nothing is recorded for it.
            Loggers.ONLINECACHE.warning("Received empty fragmentNode for conversion. Dropping fragmentNode. Please contact HP Software Support");
            return;
        }

        if (fragmentNode.getLatency() < 0) // ignore this fragment with -ve latency.
        {
            // Negative latency drops the fragment before any node exists, so the probe group,
            // probe and availability calculator see nothing of it.
            String msg = "Dropping fragment " + fragmentData + " from " + probeInfo.getProbeName() + " because it has negative latency.";
            InfrequentLogger.getOnceAndOnlyOnceLogger(Loggers.ONLINECACHE, msg) // avoid logging the same fragment repeatedly.
                    .warning(msg);
            return;
        }

        // get or create the fragment node and aggregate the fragment instance latency
        IAggregateTreeNode parent = (null == transaction) ?
                                    groupBy :
                                    transaction;

        // set soapFaultData attribute to NULL if not a WEB_SERVICE fragment type
        if (fragmentNode.soapFaultData != null && !(TechnologyTypes.WEB_SERVICE.name.equals(fragmentNode.getType()))) {
            // Clearing this on the instance node itself means later readers of the node, including
            // the FragmentInstanceData wrappers, also see no SOAP fault for types other than web
            // service.
            fragmentNode.soapFaultData = null;
        }
        
        // Availability is reported for every fragment that gets this far, using the group-by data
        // of the top node and the new probe group data.
        ProbeGroupData probeGroupData = probeInfo.createProbeGroupData();
        IAggregateTreeNode probeGroup = (IAggregateTreeNode) parent.createChildNode(probeGroupData);
        availabilityCalculator.dataReceived((GroupBy)groupBy.getData(), probeGroupData, probeData);

        IAggregateTreeNode probe = (IAggregateTreeNode) probeGroup.createChildNode(probeData);
        IAggregateTreeNode fragment = (IAggregateTreeNode) probe.createChildNode(fragmentData);

        // get the existing fragment list for this node or create a new one.
        List<FragmentInstanceData> fragmentList= listenerParams.instanceTreeFragments.get(fragment);
        // The list is kept per aggregate fragment node within one listenerParams, so a second
        // instance with the same reference fragment data appends to it instead of replacing it.
        if (null == fragmentList)
        {
            fragmentList = new ArrayList<FragmentInstanceData>(1);
            listenerParams.instanceTreeFragments.put(fragment, fragmentList);
        }
        fragmentList.add(new FragmentInstanceData(fragmentNode, probeInfo));
        // The skip list is rebuilt from the whole current list on every call; each entry is a copy
        // with skipInstanceTreeTracing set to true, sharing the same node and probe info.
        List<FragmentInstanceData> skipXVMInstanceList = new ArrayList<FragmentInstanceData>(fragmentList.size());
        for(FragmentInstanceData instance : fragmentList)
        {
             // Need this to roll up all metrics etc. but not compute for Cross VM trace instances.
            skipXVMInstanceList.add(new FragmentInstanceData(instance, true));
        }
        
        // Create a temp fragment record to aggregate upstream.
        IAggregateTimedRecord tmpFragmentRecord = new AggregateTimedRecord();
        // latency holds the fragment latency as an int and cpuTime holds the cpu time as a long;
        // tmpFragmentRecord starts as one sample of these two.
        int latency = (int)(fragmentNode.getLatency() / TIME_DIVISOR);
        long cpuTime = fragmentNode.getCpuTime() / TIME_DIVISOR;
        
        tmpFragmentRecord.aggregateInstance(latency,
                                            0,
                                            0,
                                            cpuTime,
                                            1);    /* this represents exactly one sample of the above */

        if (enableRollupFragments) {
            // This rollup happens here, before the layer pass below adds exception and timeout
            // counts to tmpFragmentRecord.
            Structure.rollupLatency(probeGroup.createChildNode(IndexData.ROLLUP_FRAGMENT_INDEX).createChildNode(fragmentData),
                                    tmpFragmentRecord);
        }

        MetricData soapFaultMetrics[] = null;
        boolean excludedSoapFault = false;
        // SOAP fault metrics can only exist for web-service fragments, because fault data on other
        // types was cleared above; an excluded fault still gets its metrics but sets
        // excludedSoapFault.
        if (null != fragmentNode.soapFaultData) {
        	String soapFaultCode = fragmentNode.soapFaultData.getFaultCode(probeInfo.symbolTable);
            soapFaultMetrics = BaseAggregateRollup.createSOAPFaultMetrics(fragmentNode.soapFaultData.getMetricDescs(soapFaultCode));
            // Will exclude some captured user defined exceptions from computation.
            excludedSoapFault = SOAPFaultData.isExcludedFault(soapFaultCode);
        }
        
        // Traverses the fragment's method tree once; the returned map holds one record per
        // distinct layer list, and the traversal also creates trended, SQL and remote-call nodes
        // as side effects.
        Map<ArrayList<LayerData>, AggregateTimedRecord> layers = buildLayerSubtree(fragmentNode,
                                                                                   probeInfo,
                                                                                   probeGroup,
                                                                                   probe,
                                                                                   probeData,
                                                                                   fragmentData,
                                                                                   currentWebServiceProperties);

        // roll the application version up into the fragment as a version layer
        if (fragmentNode.applicationVersionToken >= 0) {
            // A token of zero or more that resolves to a non-empty string becomes a single
            // "version" layer carrying the fragment's latency and cpu time; it is rolled only into
            // the fragment, not into the probe or above.
            String versionString = probeInfo.symbolTable.getString(fragmentNode.applicationVersionToken);
            if (null != versionString && versionString.length() > 0)
            {
                AggregateTimedRecord versionRecord = new AggregateTimedRecord();
                versionRecord.aggregateInstance(latency, 0, 0, cpuTime, 1);

                LayerData versionData = new LayerData(versionString, "version");
                ArrayList<LayerData> list = new ArrayList<LayerData>();
                list.add(versionData);
                IAggregateTreeNode newLayerNode = createLayerNodes(list, versionRecord);
                Structure.rollupLayer(newLayerNode, fragment);
            }
        }

        // transform each layer into a series of layer nodes & rollup the methods
        // the method rolled up into the layer contribute to the method node rollup
        // under the fragment.
        // rollup the finished layer into the fragment and probe
        boolean fragmentTimeout = false;
        long fragmentExceptionCount = 0;
        // Every layer chain is rolled into the probe, the probe group and the transaction or
        // group-by, but only method layers go into the fragment and add to its exceptions and
        // timeouts. For example, two method layers with 2 and 1 exceptions give
        // fragmentExceptionCount 3, and a timeout in either sets fragmentTimeout.
        for (Map.Entry<ArrayList<LayerData>, AggregateTimedRecord> entry : layers.entrySet())
        {
            ArrayList<LayerData> layerDataList = entry.getKey();
            AggregateTimedRecord layerRecord = entry.getValue();

            // transform the list of layer data elements into a series of layer nodes
            IAggregateTreeNode newLayerNode = createLayerNodes(layerDataList, layerRecord);

            // if this is a method layer, then it's an inclusive layer record and
            // needs to be rolled up into the fragment
            LayerData layerData = (LayerData)newLayerNode.getData();
            // A new detached chain is built for each entry, and only its head node's data decides
            // whether it counts as a method layer.
            boolean isMethodLayer = LayerData.isMethodLayer(layerData);
            if (isMethodLayer)
            {
                fragmentExceptionCount += layerRecord.getExceptionCount();
                if (layerRecord.getTotalTimeouts() > 0)
                {
                    fragmentTimeout = true;
                }
                Structure.rollupLayer(newLayerNode, fragment);
            }

            // the layers are also rolled up directly into the probe, the probe group
            // and the transaction (or the group by).
            Structure.rollupLayer(newLayerNode, probe);
            Structure.rollupLayer(newLayerNode, probeGroup);

            if (null != transaction) {
                Structure.rollupLayer(newLayerNode, transaction);
            } else {
                Structure.rollupLayer(newLayerNode, groupBy);
            }
        }
        if (fragmentExceptionCount > 0) {
            // Stored as text on the instance node and read back by
            // FragmentInstanceData.getExceptionCount; it is left unset when zero, which that
            // method also reads as 0.
            fragmentNode.setFragmentLocalValue("fexc+", Long.toString(fragmentExceptionCount));
        }

    	// Adds the layer-derived exception total, plus a timeout of 1 if any method layer timed
    	// out, with zero latency and cpu, to the same record before its main rollups below.
    	tmpFragmentRecord.aggregate(0,    // no latency
                0,    // no cpu time
                fragmentExceptionCount,
                (fragmentTimeout ? 1 : 0),
                Integer.MAX_VALUE,
                Integer.MIN_VALUE,
                0.0D,
                -1, 0);
        
        // Add it to the transactions, rolled up node.
        Structure.rollupLatency(probeGroup, tmpFragmentRecord);
        // The probe group, probe and fragment get the combined record; the transaction instead
        // gets only the exception count and cpu time through its own latency record, since
        // txnAggregation already rolled its latency in.
        Structure.rollupLatency(probe, tmpFragmentRecord);
        Structure.rollupLatency(fragment, tmpFragmentRecord);
        if (transaction != null) {
            IAggregateTimedRecord latencyRecord  = LatencyRecordUtil.getLatencyRecord(transaction,
                                                                                       INode.RecordContext.Default);
            if (latencyRecord != null) {
            	// Skipped when the transaction node has no default latency record.
            	latencyRecord.aggregate(0, 0, tmpFragmentRecord.getExceptionCount(), 0,
                        Integer.MAX_VALUE,
                        Integer.MIN_VALUE,
                        0.0D,
                        cpuTime,
                        1 /*count*/);
            }
        }
        
        // get the http status code for the fragment; it decides which status codes
        // count toward the error rate metric.
        String status = fragmentNode.getFragmentLocalValue("HTTP_status_code");

        // isHttp is true only when the fragment type cache equals 10; the collected status derived
        // with it feeds the fragment's attachMetrics, the top-level node's attachMetrics and the
        // probe's http status rollup.
        boolean isHttp = fragmentData.getFragmentTypeCache() == 10;
        int httpCollectedStatus =
                BaseAggregateRollup.collectedHttpStatus(status, isHttp, create3xx4xxMetrics);
        
        // The threshold test runs once and is reused for every node this fragment attaches metrics
        // to; the consumer arc further clears it when SOAP fault metrics exist.
        boolean latencyViolatesThreshold = MetricStatusRecord.violatesThreshold(latency, fragmentData.getThreshold());
        attachMetrics(fragment, fragmentData, latency, listenerParams, fragmentList, createThresholdViolationMetricForAllFragments, 
        		latencyViolatesThreshold, soapFaultMetrics, excludedSoapFault, httpCollectedStatus);

        // if this is a webservice fragment, create and track another node under the index
        IAggregateTreeNode wsServiceNode = null;
        // Requires both the snapshot's services flag and WebServiceData; when this branch is
        // skipped, wsServiceNode stays null for the caller arc below.
        if ((currentWebServiceProperties.enableServices) &&
            (fragmentData instanceof WebServiceData))
        {
            IAggregateTreeNode indexService = (IAggregateTreeNode)probe.createChildNode(IndexData.SERVICE_INDEX);
            WSServiceData wsServiceData = new WSServiceData((WebServiceData)fragmentData);
            wsServiceNode = (IAggregateTreeNode)indexService.createChildNode(wsServiceData);
            Structure.rollupLatency(wsServiceNode, tmpFragmentRecord);
            Structure.rollupLatency(indexService, tmpFragmentRecord);
            attachMetrics(wsServiceNode, fragmentData, latency, listenerParams,fragmentList, true, 
            		latencyViolatesThreshold, soapFaultMetrics, excludedSoapFault, -1);
            // Read live from the field rather than from the snapshot; when on, the service node
            // maps to the skip list, so its instances roll up without cross-VM tracing.
            if (enableServicesTrees_Dynamic) {
                // Creates a tree instance under '@' sign.
                listenerParams.instanceTreeFragments.put(wsServiceNode, skipXVMInstanceList);
            }
        }

        // create or update the http status code node for the http_status histogram and gp&ratio table.
        BaseAggregateRollup.rollupHttpStatus(probe, httpCollectedStatus, CONTEXT, create3xx4xxMetrics);


        // add an inbound arc for the web service consumer, if it is known
        if ((fragmentData instanceof WebServiceData))
        {
            // A web-service fragment with a WS_consumer_id gets a Web Service Consumer arc here.
            // If it also lacks a callerProbeTarget, the branch further down adds a separate
            // Consumer arc for the same id when createConsumerInboundProbeArcs is on.
            String consumerId = fragmentNode.getFragmentLocalValue("WS_consumer_id");
            if (consumerId != null)
            {
                createWebServiceConsumerInboundArc(probeGroup, probeInfo, probeData, fragmentData, fragment, tmpFragmentRecord,
                                                   listenerParams, consumerId, soapFaultMetrics, excludedSoapFault,
                                                   latencyViolatesThreshold, currentWebServiceProperties,
                                                   fragmentList, skipXVMInstanceList);
            }
        }

        // Now create the biz-txn path, as necessary.
        // We may have topology for this that comes from either origin data or targeting info introduced
        // locally.
        String topologyIdentifyingFields = fragmentNode.topologyIdentifiers;
        // Start identifiers fall back to topology identifiers, so a biz-txn path is built when
        // either one is present.
        String bizTxnStartIdentifyingFields = fragmentNode.bizTxnStartIdentifiers;
        if (bizTxnStartIdentifyingFields == null)
            bizTxnStartIdentifyingFields = topologyIdentifyingFields;
        if (bizTxnStartIdentifyingFields != null) {
            boolean wasExceptionThrown = fragmentNode.getFirstExceptionType() != null;
            // cpuTimeCount is 1 for a cpu time of zero or more and 0 for a negative one.
            long cpuTimeCount = fragmentNode.getCpuTime() >= 0 ? 1 : 0;
            IAggregateTreeNode btpNode = BaseAggregateRollup.createBizTxnPath(bizTxnStartIdentifyingFields, fragment, CONTEXT, wasExceptionThrown,
                                                                              fragmentNode.getCpuTime(), cpuTimeCount, fragmentNode.adjustedEndTime);
            attachMetrics(btpNode, fragmentData, latency, listenerParams, fragmentList, true, latencyViolatesThreshold, soapFaultMetrics, excludedSoapFault, -1);
        }
        if (enableAggregationByTopLevelFragment) {
           // Without start identifiers, all such fragments share the "-- top-level --" start
           // point; otherwise the identifiers are turned into their identifying string.
           String startPoint = bizTxnStartIdentifyingFields == null ? 
                                 "-- top-level --" :
                                 new FragmentIdentifiers(bizTxnStartIdentifyingFields).constructIdentifyingString();

           // The compound arc is keyed by the probe data, the probe name and the start point, with
           // type TopLevel, and the fragment is repeated beneath it.
           InboundProbeArcData compoundArcData = new InboundProbeArcData(probeData, probeData.getName(), startPoint, "TopLevel");
           IAggregateTreeNode compoundArcNode = (IAggregateTreeNode)probeGroup.createChildNode(compoundArcData, CONTEXT);
           IAggregateTreeNode fragmentNodeUnderCompound = (IAggregateTreeNode)compoundArcNode.createChildNode(fragmentData);
           
           Structure.rollupLatency(fragmentNodeUnderCompound, tmpFragmentRecord);
           Structure.rollupLatency(compoundArcNode, tmpFragmentRecord);
           attachMetrics(fragmentNodeUnderCompound, fragmentData, latency, listenerParams, fragmentList, true, latencyViolatesThreshold,
        		   soapFaultMetrics, excludedSoapFault, httpCollectedStatus);
        }
        
        if (null != fragmentNode.callerProbeTarget)
        {
            // A known caller target takes precedence: the consumer-id Consumer arc in the else
            // branch is built only when there is none.
            createInboundProbeArc(probeGroup, probeData, wsServiceNode, fragment, tmpFragmentRecord,
                                  fragmentNode.callerProbeTarget, currentWebServiceProperties, topologyIdentifyingFields);
        } else {
            if (createConsumerInboundProbeArcs)
            {
                String consumerId = fragmentNode.getFragmentLocalValue("WS_consumer_id");
                if (null != consumerId)
                {
                    // The consumer id is mapped once to its tracked form, which serves as both the
                    // probe-level and the service-level target.
                    String trackedConsumer = probeInfo.convertToTrackedConsumer(consumerId);
                    getKey(probeData);
                    BaseAggregateRollup.createInboundProbeArc(tmpFragmentRecord, probeGroup, probeData,
                            trackedConsumer,
                            wsServiceNode, trackedConsumer, "Consumer",
                            CONTEXT, null, null, useLocalKeys, null);
                }
            }
        }
        // Add instance of fragment's data into individual fragments tree.
        for (FragmentInstanceData instanceData : fragmentList) {            
            // Every entry of the shared list goes to the server request metrics cache, including
            // entries added by earlier calls for the same aggregate fragment node in this
            // listenerParams.
            srMetricsCache.aggregateInstance(instanceData);
        }
    }

    /**
     * Create the web service consumer inbound probe  arc.
     *
     * @param probeGroup the probe group to which the arc is to be attached
     * @param probeInfo the probe info
     * @param probeData the probe data for the arc
     * @param fragmentData the fragment data
     * @param fragmentNode the node for the fragment in the aggregate tree
     * @param fragmentRecord the average that represents an individual fragment
     * @param consumerIP the consumer that was not local to the probe
     */
    private void createWebServiceConsumerInboundArc(IAggregateTreeNode probeGroup,
                                                    ProbeInfo probeInfo,
                                                    ProbeData probeData,
                                                    FragmentData fragmentData,
                                                    IAggregateTreeNode fragmentNode,
                                                    IAggregateTimedRecord fragmentRecord,
                                                    AggregationListenerParameters listenerParams,
                                                    String consumerIP,
                                                    MetricData[] soapFaultMetricData,
                                                    boolean excludedSoapFault,
                                                    boolean latencyViolatesThreshold,
                                                    EnableWebServicesProps webServicesProps,
                                                    List<FragmentInstanceData> fragmentInstanceList,
                                                    List<FragmentInstanceData> skipXVMInstanceList)
    {
        // The latency handed to attachMetrics is read back from the record's total time rather
        // than passed in by the caller.
        long latency = fragmentRecord.getTotalTime();

        String trackedConsumer = probeInfo.convertToTrackedConsumer(consumerIP);
        getKey(probeData);

        // With local keys, the arc data omits the null argument; both forms carry the tracked
        // consumer and the type label "Web Service Consumer".
        InboundProbeArcData inboundProbeArcData;
        if (useLocalKeys) {
            inboundProbeArcData = new InboundProbeArcData(probeData, trackedConsumer,
                                                          "Web Service Consumer");
        } else {
            inboundProbeArcData = new InboundProbeArcData(probeData, null, trackedConsumer,
                                                          "Web Service Consumer");
        }
        ITreeNode inboundProbeArcNode = probeGroup.createChildNode(inboundProbeArcData);
        // The fragment is repeated under the arc node, keyed by the same data as the main fragment
        // node.
        IAggregateTreeNode fragmentNodeUnderIPAD = (IAggregateTreeNode)inboundProbeArcNode.createChildNode(fragmentNode.getData());

        Structure.rollupLatency(fragmentNodeUnderIPAD, fragmentRecord);
        Structure.rollupLatency(inboundProbeArcNode, fragmentRecord);
        // A threshold violation is reported here only when there are no SOAP fault metrics.
        boolean violatesThreshold = (null == soapFaultMetricData && latencyViolatesThreshold);
        attachMetrics(fragmentNodeUnderIPAD, fragmentData, latency, listenerParams, fragmentInstanceList, createThresholdViolationMetricForWebServiceConsumerFragments, 
        		violatesThreshold, soapFaultMetricData, excludedSoapFault, -1);

        IAggregateTreeNode indexNode = null;
        IAggregateTreeNode wsServiceDataNodeUnderProbeArc = null;
        // With services by consumer id on, a service index and a service node are also built under
        // the arc; the cast to WebServiceData holds because fragmentAggregation calls this only
        // for WebServiceData fragments.
        if (webServicesProps.enableServicesByConsumerId) {
            indexNode = (IAggregateTreeNode)inboundProbeArcNode.createChildNode(IndexData.SERVICE_INDEX);
            wsServiceDataNodeUnderProbeArc =
                    (IAggregateTreeNode) indexNode.createChildNode(new WSServiceData((WebServiceData) fragmentNode.getData()));
            Structure.rollupLatency(indexNode, fragmentRecord);
            Structure.rollupLatency(wsServiceDataNodeUnderProbeArc, fragmentRecord);
            attachMetrics(wsServiceDataNodeUnderProbeArc, fragmentData, latency, listenerParams, fragmentInstanceList, 
            		createThresholdViolationMetricForWebServiceConsumerFragments, violatesThreshold, soapFaultMetricData, excludedSoapFault, -1);
         }
       
        // We provide 'SkipXVMInstance' version to get metrics and rollup.
        listenerParams.instanceTreeFragments.put(fragmentNodeUnderIPAD, skipXVMInstanceList);
        // wsServiceDataNodeUnderProbeArc is non-null here because this test repeats the
        // by-consumer-id condition that created it.
        if (webServicesProps.enableServicesByConsumerId && enableServicesByConsumerIdTrees_Dynamic) {
            listenerParams.instanceTreeFragments.put(wsServiceDataNodeUnderProbeArc, skipXVMInstanceList);
        }
    }

    /*
     * Create inbound probe arc
     */
    private void createInboundProbeArc(IAggregateTreeNode probeGroup,
                                       ProbeData probeData,
                                       IAggregateTreeNode wsServiceNode,  // may be null
                                       IAggregateTreeNode fragmentNode,
                                       IAggregateTimedRecord fragmentRecord,
                                       String callerProbeTarget,
                                       EnableWebServicesProps webServicesProps,
                                       String incomingTopologyFragmentIdentifiers)
    {
        // Creates the caller-side arc for a fragment whose caller target is known; a null fragment
        // type stops it after a warning from an infrequent logger. The probe-level target is the
        // host and port for web-service and remoting types only. A service-level target exists
        // only for web-service fragments with topology on, so a remoting fragment gets a host-port
        // target and a null service target.
        FragmentData fragmentData = (FragmentData)fragmentNode.getData();
        String type = fragmentData.getFragmentType();
        if (null == type) {
            String message = "Can not create inbound probe arc due to missing fragment type";
            InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE, message, null, 3600000L).warning(
                    message + " [" + fragmentData.getName() + "]");
            return;
        }

        String probeLevelTarget = null;
        String serviceLevelTarget = null;
        if (TechnologyTypes.WEB_SERVICE.name.equals(type) || TechnologyTypes.REMOTING.name.equals(type)) {
            probeLevelTarget = MethodArgs.getHostPort(callerProbeTarget);
        }
        if (TechnologyTypes.WEB_SERVICE.name.equals(type) && webServicesProps.enableServicesTopology)
        {
            serviceLevelTarget = ServiceArcData.createWebServiceTargetName(callerProbeTarget);
        }
        getKey(probeData);
        BaseAggregateRollup.createInboundProbeArc(fragmentRecord, probeGroup, probeData,
                                                  probeLevelTarget, wsServiceNode, serviceLevelTarget,
                                                  type, CONTEXT, fragmentData,
                                                  incomingTopologyFragmentIdentifiers,
                                                  useLocalKeys, null);
    }

    /**
     * Aggregate a remote call, that is a remote method.
     *
     * @param remoteNode the remote method node we're aggregating
     * @param targetInfo the target call data for the remote call
     * @param probeGroup the probe group to which the node should be attached
     * @param probeData the probe data
     * @param fragmentData the fragmentData for the remote call
     */
    private void remoteCallAggregation(RemoteMethodInstanceNode remoteNode,
                                       MethodArgs.RemoteMethodTargetInfo targetInfo,
                                       IAggregateTreeNode probeGroup,
                                       ProbeData probeData,
                                       FragmentData fragmentData,
                                       EnableWebServicesProps webServicesProps)
    {
        // track the node for the call arc
        getKey(probeData);

        // Records one outgoing remote call under the probe group. It builds a probe arc, a
        // preaggregated group arc under ROLLUP_ARC_INDEX and, depending on call type and flags,
        // service and fragment arcs. All of them are fed from one record built from the remote
        // node.
        String targetName = targetInfo.probeLevelTarget;
        String targetType = targetInfo.callType;
        String targetDisplayName = targetInfo.probeDisplayTarget;
        String vendor = targetInfo.vendor;
        String connString = targetInfo.connString;
        OutboundProbeArcData probeArcData;
        
        if (useLocalKeys) {
            probeArcData = new OutboundProbeArcData(probeData, targetName, targetType, targetDisplayName, vendor, connString);
        } else {
            probeArcData = new OutboundProbeArcData(probeData, null, targetName, targetType, targetDisplayName, vendor, connString);
        }
        // Target info is refreshed through the symbol manager before the arc data becomes a node
        // key, so the group arc below uses the refreshed tech target and target type.
        probeArcData = OutboundProbeArcData.updateTargetInfo(probeArcData, onlineCache.getSymbolManager(), 0);
        ITreeNode rollupArcNode = probeGroup.createChildNode(IndexData.ROLLUP_ARC_INDEX).createChildNode(
                new ProbeGroupOutboundArcData(probeArcData.getTechTarget(), probeArcData.getTargetType()));
        ITreeNode probeArcNode = probeGroup.createChildNode(probeArcData);

        // create the AverageRecord
        int latency = (int) (remoteNode.getLatency() / TIME_DIVISOR);
        long timeoutCount = 0;

        // A negative latency marks a timeout: -1500 becomes latency 1500 with timeoutCount 1. The
        // exception count is 1 whenever the node has an exception type.
        if (latency < 0) {  // convert -ve value to timeout count.
            latency = Math.abs(latency);
            timeoutCount = 1;
        }

        IAggregateTimedRecord fragmentArcRecord = new AggregateTimedRecord();
        fragmentArcRecord.aggregateInstance(latency, (remoteNode.exceptionType == null) ? 0 : 1,
                                            timeoutCount, remoteNode.getCpuTime(), 1);
        Structure.rollupLatency(probeArcNode, fragmentArcRecord);
        Structure.rollupLatency(rollupArcNode, fragmentArcRecord);

        // handle web service outs
        if (webServicesProps.enableServicesOutboundCalls) {
            // Only web-service call types get the service arc, and only when the snapshot's
            // outbound-calls flag is on.
            if (TechnologyTypes.WEB_SERVICE.name.equals(targetInfo.callType))
            {
                // create the service name under probe arc
                INodeData data = (fragmentData instanceof WebServiceData) ?
                        new WSServiceData((WebServiceData) fragmentData)
                      : probeData;

                // data is the service data when the fragment is a web service, and otherwise the
                // probe data already passed to getKey above.
                if (data != probeData) {
                    getKey(data);
                }

                ITreeNode indexServiceNode = probeArcNode.createChildNode(IndexData.SERVICE_INDEX);
                OutboundWSServiceArcData outWSServicArcData;
                if (useLocalKeys) {
                    outWSServicArcData = new OutboundWSServiceArcData((AbstractNodeData) data,
                                                                      targetInfo.serviceLevelTarget,
                                                                      targetInfo.callType,
                                                                      targetInfo.serviceDisplayTarget);
                } else {
                    outWSServicArcData = new OutboundWSServiceArcData((AbstractNodeData) data,
                                                                      null, targetInfo.serviceLevelTarget,
                                                                      targetInfo.callType,
                                                                      targetInfo.serviceDisplayTarget);
                }
                // Refreshed through the symbol manager, like the probe arc data, before becoming a
                // node key.
                outWSServicArcData = OutboundWSServiceArcData.updateTargetInfo(outWSServicArcData,
                                                                               onlineCache.getSymbolManager());
                ITreeNode outWSServiceArcNode = indexServiceNode.createChildNode(outWSServicArcData);
                Structure.rollupLatency(outWSServiceArcNode, fragmentArcRecord);
                Structure.rollupLatency(indexServiceNode, fragmentArcRecord);
            }
        }
        
        // track the node for the call arc target
        boolean databaseFragment = TechnologyTypes.JDBC.name.equals(targetInfo.callType) ||
                                   TechnologyTypes.ADO.name.equals(targetInfo.callType) ||
                                   TechnologyTypes.PDO.name.equals(targetInfo.callType) ||
                                   TechnologyTypes.OCI.name.equals(targetInfo.callType) ||
                                   TechnologyTypes.MYSQLI.name.equals(targetInfo.callType);

        // if it's not a database targettype, or it is, and it has a vendor, or we say to,  then create this node blob.
         if (!databaseFragment || vendor != null || createDatabaseFragmentArcs) {
            // Fragment arcs are skipped for database call types only when the vendor is null and
            // createDatabaseFragmentArcs is off. For example, a JDBC call with no vendor is left
            // out by default, while any non-database call type always gets one.
            getKey(fragmentData);
            
            FragmentArcData fragmentArcData;
            if (useLocalKeys) {
                fragmentArcData = new FragmentArcData(fragmentData, targetInfo.callTarget, targetInfo.callType);
            } else {
                fragmentArcData = new FragmentArcData(fragmentData, null, targetInfo.callTarget, targetInfo.callType);
            }
            ITreeNode fragmentArcNode = (IAggregateTreeNode)
                    (probeArcNode.createChildNode(fragmentArcData));
            Structure.rollupLatency(fragmentArcNode, fragmentArcRecord);

            // the preaggregated group arc.
            Structure.rollupLatency(
                    rollupArcNode.createChildNode(
                    new ProbeGroupOutboundArcFragmentData(targetInfo.callTarget, targetInfo.callType)),
                    fragmentArcRecord
                    );
        }
    }

    /**
     * Build a sub-tree of layers from the list of methods.
     *
     * @param fragmentNode the node to visit to gather the methods for the fragment
     * @param probeInfo the probe info
     * @param probeGroup the probe parent's group
     * @param probe the probe to attach nodes to
     * @param fragmentData the fragment data
     * @return a map of method layers
     */
    private Map<ArrayList<LayerData>, AggregateTimedRecord> buildLayerSubtree(FragmentInstanceNode fragmentNode,
                                                                              ProbeInfo probeInfo,
                                                                              IAggregateTreeNode probeGroup,
                                                                              IAggregateTreeNode probe,
                                                                              ProbeData probeData,
                                                                              FragmentData fragmentData,
                                                                              EnableWebServicesProps webServicesProps)
    {
       // Runs one traversal of the fragment's instance tree with a fresh LayerVisitor and returns
       // the layer map it filled. Keys are layer lists, which as ArrayLists compare by content, so
       // methods yielding equal lists share one record. The lists come from layerCache and are
       // shared, so they must not be modified while used as keys.
       Map<ArrayList<LayerData>, AggregateTimedRecord> layers = new HashMap<ArrayList<LayerData>, AggregateTimedRecord>();

        // visitor executed for every method node in the fragment
        class LayerTraversal extends TreeTraversal
        {
            public LayerTraversal(com.melsaro.diagnostics.ec.api.INode rootNode)
            {
                // The local class captures this method's parameters, so each traversal binds its
                // visitor to this fragment's probe, nodes and web-service snapshot.
                super(rootNode,
                                        new LayerVisitor(layers,
                                                         probeInfo,
                                                         probeGroup,
                                                         probe,
                                                         probeData,
                                                         fragmentData,
                                                         webServicesProps),
                                        TreeIteratorElement.ITERATOR_ELEMENT_CREATOR);
            }

            public void traverse()
            {
                super.traverse();
                // A non-empty portlet stack after the traversal means some frame was not popped in
                // finishVisit; it is logged and the layers are still returned.
                if (!((LayerVisitor)visitor).portletLayerStack.empty())
                {
                    Loggers.ONLINECACHE.severe("Portlet layer stack size is greater than 0 after fragment traversal.");
                }
            }
        }

        LayerTraversal traversal = new LayerTraversal(fragmentNode);
        traversal.traverse();

        return layers;
    }

    /*
     * Take a list of LayerData entries, and a timed record and construct the cascading parent->child
     * node chain needed for representation in the cache. Note specifically that this routine doesn't roll
     * the layer up! That rollup is to be done by the caller.
     *
     * Returns the HEAD node of the chain.
     */
    private IAggregateTreeNode createLayerNodes(ArrayList<LayerData> layerList,
                                                AggregateTimedRecord layerRecord)
    {
        // layerList must hold at least one element. Each further element becomes the child of the
        // previous one, and every node in the chain gets the same record, so [A, B, C] gives A → B
        // → C and returns A. The root is created with a null context and no parent.
        IAggregateTreeNode rootNode = new AggregateTreeNode(layerList.get(0), null /*aggContext*/);
        Structure.rollupLatency(rootNode, layerRecord);
        IAggregateTreeNode parentNode = rootNode;
        if (layerList.size() > 1)
        {
            ListIterator<LayerData> layerIterator = layerList.listIterator(1);
            while (layerIterator.hasNext())
            {
                LayerData layerData = layerIterator.next();
                parentNode = (IAggregateTreeNode)parentNode.createChildNode(layerData);
                Structure.rollupLatency(parentNode, layerRecord);
            }
        }
        return rootNode;
    }

    /**
     * Handles one method node of the traversal. It resolves the node's names from the probe's
     * method table and symbol table, and adds its exclusive latency to the record of its method
     * layer list. Depending on layer type, it then feeds a portlet or component layer, trended
     * nodes or the SQL handler, and finally records remote-call arcs. A method with no table
     * entry, or with a missing method or layer name, is dropped after logging.
     */
    final void rollupMethodToLayers(MethodInstanceNode methodNode,
                                    Map<ArrayList<LayerData>, AggregateTimedRecord> layers,
                                    Stack portletLayerStack,
                                    ProbeInfo probeInfo,
                                    IAggregateTreeNode probeGroup,
                                    IAggregateTreeNode probe,
                                    ProbeData probeData,
                                    FragmentData fragmentData,
                                    MutableReference<MethodInstanceNode> sqlArgumentStack, // to handle back-to-back sql().
                                    EnableWebServicesProps webServicesProps)
    {
        MethodInfoTable.MethodData data =
            (MethodInfoTable.MethodData) probeInfo.methodInfoTable.getData(methodNode.getMethodId());
        String className;
        String methodName;
        String layerName;
        String argument;
        String layerType = null;

        if (null == data)
        {
            className = methodName = layerName = argument = "<unknown>";
            InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE,
                                                 "no methodRollup datat for " + methodNode.getMethodId(),
                                                 null,
                                                 Long.MAX_VALUE).severe(
                                                   "no methodRollup data for methodRollup id: " +
                                                   methodNode.getMethodId() + " dropping it");
            return;
        }

        // Only methodName and layerName must resolve; className may be null and is passed on as it
        // is.
        className = probeInfo.symbolTable.getString(data.classNameId);
        methodName = probeInfo.symbolTable.getString(data.methodNameId);
        layerName = probeInfo.symbolTable.getString(data.layerNameId);

        // An argument id of -1 means no argument and leaves argument null; that null then appears
        // as "null" in layer cache keys.
        if (-1 != data.argumentId)
        {
            argument = probeInfo.symbolTable.getString(data.argumentId);
        } else {
            argument = null;
        }
        
        // A layer type id of -1 defaults the type to "method".
        if (-1 != data.layerTypeId) {
            layerType = probeInfo.symbolTable.getString(data.layerTypeId);
        } else {
        	layerType="method";
        }

        if (null == methodName || null == layerName)
        {
            argument = layerName = methodName = "<unknown>";
            InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE,
                                                 "missing strings for method " + methodNode.getMethodId(),
                                                 null,
                                                 Long.MAX_VALUE).severe(
                                                   "incomplete method info for method " +
                                                   methodNode.getMethodId() + " class: " + data.classNameId +
                                                   " method: " + data.methodNameId + " layer: " + data.layerNameId +
                                                   " dropping it");
            return;
        }

        // Check if a method needs the rename token processed.
        layerName = LayerData.removeRenameToken(layerName);

        // get list of sub-elements for the layer
        ArrayList<LayerData> layerDataList = getLayerDataList(methodName, argument, layerName, "method");

        // need the processed layer name for show metric and call types.
        layerName = LayerData.replaceArgToken(layerName, argument);

        // The base list is always built with type "method", whatever layerType is, using the name
        // with the rename token removed but before argument substitution; the substituted name is
        // used by the portlet, trended and other branches below.
        AggregateTimedRecord layerRecord = layers.get(layerDataList);
        if (layerRecord == null)
        {
            layerRecord = addLayerRecord(layers, layerDataList);
        }
        // Every method that reaches here adds its exclusive latency, its exception flag and its
        // timeout flag to its method layer record.
        aggregateLayerRecord(layerRecord, methodNode);

        // create trended method nodes if necessary
        //--------------------------------------------------------------------------------
        boolean isPortletLayer = false;
        // Portlet handling needs a non-null argument, and the portlet list is keyed by argument
        // and method name. A frame is pushed only when this fragment first meets that portlet
        // list, yet isPortletLayer is set either way, so the method is not also charged to an
        // outer open frame.
        if ((layerType != null) && (layerType.equals("portlet"))) {
        	// handle portlet metrics.
        	if ((argument != null) && (methodName != null)) {
        		isPortletLayer = true;
        		// create latency record for portlet 
        		// Note: not carrying out the rename within the portlet layers for now.
        		ArrayList<LayerData> otherLayerDataList = getLayerDataList(methodName, argument, layerName , layerType);
        		AggregateTimedRecord otherLayerRecord = layers.get(otherLayerDataList);
        		if (otherLayerRecord == null)
        		{
        			otherLayerRecord = addLayerRecord(layers, otherLayerDataList);
                    portletLayerStack.push(new PortletStackFrame(methodNode, otherLayerRecord));
        		}
        		aggregateLayerRecord(otherLayerRecord, methodNode);
        	}
        } else if (layerType != null && MethodData.isTrendedMethod(argument, layerType)) {
            // Trended methods are recorded twice, under the probe's TRENDED_INDEX and under the
            // probe group's. Each time, both the method node and the index node get a
            // LATENCY_METRIC child fed with the method's inclusive latency.
            LayerData layerData = new LayerData(layerName, layerType);
            MethodData methodData = new MethodData(className, methodName, argument, layerData);

            // under the probe
            ITreeNode trendedIndexNode = probe.createChildNode(IndexData.TRENDED_INDEX);
            ITreeNode trendedNode = trendedIndexNode.createChildNode(methodData);
            aggregateTimedRecord((AggregateTimedRecord)trendedNode.
                                 createChildNode(MetricData.LATENCY_METRIC).
                                 getRecord(), methodNode);
            aggregateTimedRecord((AggregateTimedRecord)trendedIndexNode.
                                 createChildNode(MetricData.LATENCY_METRIC).
                                 getRecord(), methodNode);

            // under probe group
            trendedIndexNode = probeGroup.createChildNode(IndexData.TRENDED_INDEX);
            trendedNode = trendedIndexNode.createChildNode(methodData);
            aggregateTimedRecord((AggregateTimedRecord)trendedNode.
                                 createChildNode(MetricData.LATENCY_METRIC).
                                 getRecord(), methodNode);
            aggregateTimedRecord((AggregateTimedRecord)trendedIndexNode.
                                 createChildNode(MetricData.LATENCY_METRIC).
                                 getRecord(), methodNode);
        } else if (layerType != null && layerType.equals("sql")) {
            // SQL methods go to the subclass; sqlArgumentStack carries a pending sql() node from
            // one call to the next within the same fragment.
            aggregateSql(argument, probeInfo, data, methodName, fragmentData, methodNode, probeGroup, probe, sqlArgumentStack);
        } else if ((layerType != null) && (!layerType.equals("method"))) {
            // Note  method layers are added via the layerDataList. This is used for component and portlet processing.
            ArrayList<LayerData> otherLayerDataList = getLayerDataList(methodName, argument, layerName , layerType);
            // Any other non-method type is keyed like a method layer but with its own type.
            // isPortletLayer is set only when the record is new and a frame is pushed, so a repeat
            // of an already seen component is still charged to the open frame below.
            AggregateTimedRecord otherLayerRecord = layers.get(otherLayerDataList);
            if (otherLayerRecord == null) {
                otherLayerRecord = addLayerRecord(layers, otherLayerDataList);
                portletLayerStack.push(new PortletStackFrame(methodNode, otherLayerRecord));
                isPortletLayer = true;
            }
            aggregateLayerRecord(otherLayerRecord, methodNode);
        }

        //--------------------- if this is not a portlet method, then under it the open portlets(if any based on stack)
        if (!isPortletLayer && !portletLayerStack.empty()) {
            // A method that did not open or join a portlet also adds its exclusive latency to the
            // innermost open frame; for example, a plain method inside portlet P adds to both its
            // method layer and P's record.
            PortletStackFrame frame = (PortletStackFrame)portletLayerStack.peek();
            aggregateLayerRecord(frame.record, methodNode);
        }

        // check for remote calls including rollup
        if (methodNode instanceof RemoteMethodInstanceNode)
        {
            RemoteMethodInstanceNode remoteNode = (RemoteMethodInstanceNode)methodNode;

            // The target comes from the node's own target info and falls back to the method
            // argument; an alternate name derived from class and method is passed along to the
            // parser.
            String alternateName = RemoteMethodData.getMethodTargetInfo(className, methodName);
            String target = remoteNode.getTargetInfo();
            if (target == null) {
                target = argument;
            }
            MethodArgs.RemoteMethodTargetInfo targetInfo = MethodArgs.getTargetInfo(target, alternateName, null);

            // A remote call without a parsed call target produces no arcs.
            if (null != targetInfo.callTarget)
            {
                remoteCallAggregation(remoteNode, targetInfo, probeGroup, probeData, fragmentData, webServicesProps);
            }
        }
    }

    /**
     * Extract and rollup sql data from a sql method node.  Note that different
     * technologies demand different strategies to extract this data, hence the
     * need for a technology-specific implementation here.
     *
     * @param argument the argument field for the sql method invocation
     * @param probeInfo info on the probe that captured the data
     * @param data the method data for the sql method invocation
     * @param methodName the method name
     * @param fragmentData the data for the fragment
     * @param methodNode the node for the sql method in the instance tree
     * @param probeGroup the probe group node in the aggregate tree
     * @param probe the probe node in the aggregate tree
     * @param sqlArgumentStack used to stash the contents of SQL() invocation
     *          in case the following method is the execute()
     */
    protected abstract void aggregateSql(String argument,
                                         ProbeInfo probeInfo,
                                         MethodInfoTable.MethodData data,
                                         String methodName,
                                         FragmentData fragmentData,
                                         MethodInstanceNode methodNode,
                                         IAggregateTreeNode probeGroup,
                                         IAggregateTreeNode probe,
                                         MutableReference<MethodInstanceNode> sqlArgumentStack);
    
    /**
     * Attaches the appropriate metrics to the appropriate node in the cache.
     *
     * @param node the node to which metrics should be attached
     * @param fragmentData the corresponding fragmentData
     * @param latency for the fragment instance
     * @param listenerParams the parameters collected for the listeners
     * @param fragmentList the corresponding list
     * @param createThresholdViolationMetric whether a threshold violation metric is created
     * @param latencyViolatesThreshold whether the latency violates threshold
     * @param soapFaultMetricData the corresponding soap Fault metric data
     * @param excludedSoapFault whether the soap Fault is to be excluded
     * @param statusCode the collected http status, or -1
     */
    
    protected abstract void attachMetrics(ITreeNode node,
                                         FragmentData fragmentData, 
                                         long latency, 
                                         AggregationListenerParameters listenerParams,
                                         List<FragmentInstanceData> fragmentList, 
                                         boolean createThresholdViolationMetric,
                                         boolean latencyViolatesThreshold,
                                         MetricData[] soapFaultMetricData,
                                         boolean excludedSoapFault,
                                         int statusCode);
    
    /**
     * Adds a method's exclusive latency, an exception flag of 1 when the node has an exception
     * type, and a timeout flag of 1 when its inclusive latency is negative; the remaining
     * arguments are fixed values that do not depend on the node.
     */
    private void aggregateLayerRecord(AggregateTimedRecord layerRecord, MethodInstanceNode methodNode)
    {
        layerRecord.aggregate(methodNode.exclusiveLatency / TIME_DIVISOR,
    						  0,
    						  methodNode.exceptionType == null ? 0 : 1,
    						  methodNode.latency < 0 ? 1 : 0,
    						  Integer.MAX_VALUE,
    						  Integer.MIN_VALUE,
    						  Double.NaN,
    						  -1,
    						  0);
    }

    /**
     * Adds a method's inclusive latency as one sample. A negative latency is recorded only as a
     * timeout with zero time plus the exception flag, so -200 adds one timeout but no time.
     */
    protected void aggregateTimedRecord(AggregateTimedRecord layerRecord, MethodInstanceNode methodNode)
    {
        long time = methodNode.latency / TIME_DIVISOR;
        if (time < 0) {
            // negative latency counts as a timeout
            layerRecord.aggregate(0,
                                  0,
                                  methodNode.exceptionType == null ? 0 : 1,
                                  1,
                                  0,
                                  0,
                                  0.0,
                                  -1,
                                  0);
        } else {
            layerRecord.aggregateInstance(time,
                                          methodNode.exceptionType == null ? 0 : 1,
                                          methodNode.latency < 0 ? 1 : 0,
                                          methodNode.cpuTime,
                                          1);
        }
    }

    /**
     * Returns the layer list for a method, cached in layerCache under a text key. Portlets are
     * keyed argument|method|type and split by argument and method name. Other types are keyed
     * layerName|argument|type, so layer "Web", argument null and type "method" give
     * "Web|null|method". Equal keys return the same list instance across fragments.
     */
    private ArrayList<LayerData> getLayerDataList(String methodName, String argument, String layerName, String layerType) {    
        String layerKey = null;
        
        boolean isPorlet = layerType.equals("portlet");
        
        // Portlets are keyed by their argument and method name.
        if (isPorlet) {
            layerKey = argument + "|" + methodName + "|" + layerType;
        } else {
            layerKey = layerName + "|" + argument + "|" + layerType;
        }
        
        // get list of sub-elements for the layer
        ArrayList<LayerData> layerDataList = null;
        // Lookup and insert happen under the aggregator's lock, so two threads asking for the same
        // key at once do not both build and store a list.
        synchronized (this)
        {
            layerDataList = layerCache.get(layerKey);
            if (layerDataList == null)
            {
            	if (isPorlet) {
            		layerDataList = LayerData.getPortletSubLayers(argument, methodName);
            	} else {
            		layerDataList = LayerData.getMethodSubLayers(layerName, argument,layerType);
            	}
                layerCache.put(layerKey, layerDataList);
            }
        }
        return layerDataList;
    }

     private AggregateTimedRecord addLayerRecord(final Map layers,
                                                final ArrayList<LayerData> layerDataList)
     {
         // Creates the starting record for a layer list not yet in this fragment's map and stores
         // it under that list; the record has no node and gets its samples later through
         // aggregateLayerRecord.
         AggregateTimedRecord layerRecord = new AggregateTimedRecord(null,0, 1, 0, 0, Integer.MAX_VALUE, Integer.MIN_VALUE, Double.NaN);
         layers.put(layerDataList, layerRecord);
         return layerRecord;
     }  //addLayerRecord

    // visitor executed for every method node in the fragment
    private class LayerVisitor extends TreeTraversal.AbstractVisitor
    {
        /**
         * State shared by all callbacks of one traversal; layers is the map that buildLayerSubtree
         * returns.
         */
        private final Map<ArrayList<LayerData>, AggregateTimedRecord> layers;
        private final ProbeInfo probeInfo;
        private final IAggregateTreeNode probeGroup;
        private final IAggregateTreeNode probe;
        /**
         * Holds PortletStackFrame entries for open portlet and component layers, with the
         * innermost on top.
         */
        private final Stack portletLayerStack;
        private final ProbeData probeData;
        private final FragmentData fragmentData;
        /**
         * Holds the pending sql() node between aggregateSql calls and starts empty for each
         * fragment.
         */
        private final MutableReference<MethodInstanceNode> sqlArgumentStack;
        private EnableWebServicesProps webServicesProps;

        LayerVisitor(final Map<ArrayList<LayerData>, AggregateTimedRecord> layers,
                     final ProbeInfo probeInfo,
                     final IAggregateTreeNode probeGroup,
                     final IAggregateTreeNode probe,
                     final ProbeData probeData,
                     final FragmentData fragmentData,
                     final EnableWebServicesProps webServicesProps)
        {
            this.layers = layers;
            this.probeInfo = probeInfo;
            this.probeGroup = probeGroup;
            this.probe = probe;
            this.probeData = probeData;
            this.fragmentData = fragmentData;
            this.webServicesProps = webServicesProps;

            // open portlet/component layers, and the pending sql() invocation
            this.portletLayerStack = new Stack();
            this.sqlArgumentStack  = new MutableReference<MethodInstanceNode>();
            this.sqlArgumentStack.ref = null;
        }  //constructor

        /**
         * Single-argument callback: rolls each method node into the layer map through
         * rollupMethodToLayers and ignores other node types.
         */
        public void visit(com.melsaro.diagnostics.ec.api.INode node) {
            if (node instanceof MethodInstanceNode) {
                rollupMethodToLayers((MethodInstanceNode)node, layers, portletLayerStack, probeInfo,
                                     probeGroup, probe, probeData, fragmentData, sqlArgumentStack, webServicesProps);
            }
        }

        /**
         * Two-argument callback: sets the probe's current app-map parent to the element's base
         * node, or to the probe node when there is none. A method whose table entry is missing, or
         * lacks a class or method name id, is only logged here, using the complete method name
         * when it resolves.
         */
        public void visit(com.melsaro.diagnostics.ec.api.INode node, TreeIteratorElement element) {
            if (node instanceof MethodInstanceNode) {

                // drop method records without complete method info
                MethodInstanceNode methodNode = (MethodInstanceNode) node;
            	MethodInfoTable.MethodData methodData = (MethodInfoTable.MethodData) probeInfo.methodInfoTable
                    .getData(methodNode.getMethodId());
            	if (null == methodData || -1 == methodData.classNameId || -1 == methodData.methodNameId) {
            	    String methodDisplayName = "<unknown method>";
					if (null != methodData && -1 != methodData.getCompleteMethodNameId()) {
            			methodDisplayName = probeInfo.symbolTable.getString(methodData
            					.getCompleteMethodNameId());
            		}
            		InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE,
            					"no methodRollup datat for " + methodDisplayName,
            						null, 3600000L).severe(
            					"no methodRollup data for method : "
            							+ methodDisplayName
            							+ " dropping it");
            		
            	} else {
            		IAggregateTreeNode aggregateBase = (IAggregateTreeNode) element
            		.getBaseNode();
            		if (aggregateBase == null) {
            			aggregateBase = probe;
            		}
            		probeInfo.setCurrentAppMapParent(aggregateBase, methodData);
                }
            }
        }

        /**
         * Closing callback: pops the top portlet frame only when this same node opened it,
         * compared by identity, and collapses the app-map parent when the method has table data.
         */
        public void finishVisit(com.melsaro.diagnostics.ec.api.INode node) {
            if (node instanceof MethodInstanceNode) {
            	MethodInfoTable.MethodData methodData = (MethodInfoTable.MethodData) probeInfo.methodInfoTable
            	        .getData(((MethodInstanceNode)node).getMethodId());
                // pop the portlet stack frame opened by this node
                if (!portletLayerStack.empty())
                {
                    PortletStackFrame  frame = (PortletStackFrame) portletLayerStack.peek();
                    if (frame.node == node) {
                        portletLayerStack.pop();
                    }
                }
                if (null != methodData) {
                	probeInfo.collapseMethodParent(methodData);
                }
            }
        }  //finishVisit
    }  //class LayerVisitor

    /**
     * Links an open portlet or component layer record to the method node that opened it, so
     * finishVisit can close the frame when that node is left.
     */
    static class PortletStackFrame
    {
        protected final MethodInstanceNode node;
        protected final AggregateTimedRecord record;

        public PortletStackFrame(MethodInstanceNode node, AggregateTimedRecord record)
        {
            this.node = node;
            this.record = record;
        }
    }

    /**
     * Lets aggregateSql keep one method node across calls through a holder owned by the visitor;
     * ref starts null.
     */
    protected static class MutableReference<R> {
        public R ref;  // a mutable pointer to an instance of R
    }  //MutableReference
    
	/**
	 * The provider name is the constant MONITOR_NAME.
	 */
	public String getMetricProviderName() {
		return MONITOR_NAME;
	}

    /**
     * Dispatches on the identity of the source. The trimming file updates the minimum server
     * request latency, its reset duration and the fragment filter, and absent keys keep their
     * current values. The main properties update the SQL trim, the excluded SOAP faults and the
     * web-service flags, then publish a fresh snapshot.
     */
    public void propertiesChanged(DynamicPropertiesUtil properties) {
        if ( properties == trimmingProperties ) {
            minSRLatency = properties.getTimeDurationProperty(PROP_MIN_SR_LATENCY, minSRLatency);
            minSRLatencyResetDuration = properties.getTimeDurationProperty(
                PROP_MIN_SR_LATENCY_RESET_DURATION, minSRLatencyResetDuration);

            // update any vendor or other custom fragment names we're explicitly filtering
            fragmentManager.setFragmentNamesToFilter(getFragmentsToFilter(properties));
        }
        else if ( properties == this.properties ) {
            long sqlLatencyTrim = properties.getTimeDurationProperty(PROP_SQL_LATENCY_TRIM, 1000L);
            long thirtyMins = 1800000L;
            // For example, a configured two hours is capped to 1800000 with a warning; an unset
            // property gives 1000.
            if (sqlLatencyTrim >= thirtyMins) {
                Loggers.ONLINECACHE.warning(
                    "Configured value for " + PROP_SQL_LATENCY_TRIM +
                    " is too large; defaulting to maximum allowable setting (30 minutes)");
                sqlLatencyTrim = thirtyMins;
            }
            sqlTrim = (int) sqlLatencyTrim;

            // grab excluded faults since they are also set dynamically
            SOAPFaultData.setExcludedFaults(properties);

            enableServicesByConsumerId_Dynamic = properties.getProperty(ENABLE_SERVICES_BY_CONSUMER_ID_PROPERTY, true);
            enableServicesTopology_Dynamic = properties.getProperty(ENABLE_SERVICES_TOPOLOGY_PROPERTY, true);

            // Topology forces outbound calls on, and outbound calls force services on: with
            // services and outbound set false but topology true, all three end up true.
            enableServicesOutboundCalls_Dynamic = properties.getProperty(ENABLE_SERVICES_OUTBOUND_CALLS_PROPERTY, true) 
                    || enableServicesTopology_Dynamic;

            enableServices_Dynamic = properties.getProperty(ENABLE_SERVICES_PROPERTY, true) 
                    || enableServicesOutboundCalls_Dynamic;

            enableServicesTrees_Dynamic = properties.getProperty(ENABLE_SERVICES_TREES_PROPERTY, true);
            enableServicesByConsumerIdTrees_Dynamic = properties.getProperty(ENABLE_SERVICES_BY_CONSUMER_ID_TREES_PROPERTY, true);
            // The snapshot's outbound flag is outbound && services, and its topology flag is
            // topology && outbound && services; given the forcing above, these equal the raw
            // values. Readers see the whole new object at once through the volatile field.
            webServicesProps_dynamic = new EnableWebServicesProps(enableServices_Dynamic, enableServicesByConsumerId_Dynamic,
                    enableServicesOutboundCalls_Dynamic && enableServices_Dynamic,
                    enableServicesTopology_Dynamic && enableServicesOutboundCalls_Dynamic && enableServices_Dynamic);
                                        
        }
    }

    public void propertiesScanned(DynamicPropertiesUtil properties)
    {
    }

    /**
     * Collects the value of every own entry whose key starts with "trim.fragment", so
     * trim.fragment.a=Foo adds Foo; duplicate values collapse in the set.
     */
    private Set<String> getFragmentsToFilter(DynamicPropertiesUtil properties)
    {
        Set<String> ret = new HashSet<String>();

        for (Map.Entry<Object, Object> entry : properties.ownEntrySet()) {
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if ( key.startsWith("trim.fragment")) {
                ret.add(value);
            }
        }
        return ret;
    }

    /**
     * Looks only at the first probe's run id. Any non-null run id, even an empty one, gives a
     * MODE_AD group named "Default Client" with that run id. Otherwise the AM customer name that
     * the probe info derives from customerName gives a MODE_AM group with an empty run id. A
     * transaction with no probes uses customerName directly.
     */
    protected GroupBy getGroupBy(TxnInstanceNode txn)
    {
        GroupBy groupBy = null;
        Iterator probeIter = txn.childIterator();
        if (probeIter.hasNext())
        {
            ProbeNode probeNode = (ProbeNode)probeIter.next();
            String runId = probeNode.getProbeInfo().currentState().runId;
            if (runId != null) {
                // A run id groups the data by run with grouping type MODE_AD. Without one, grouping
                // uses the customer name with type MODE_AM.
                groupBy = new GroupBy("Default Client", runId, GroupBy.MODE_AD);
            }
            if (groupBy == null) { 
                groupBy = new GroupBy(probeNode.getProbeInfo().getAmCustomerName(customerName),
                                      "", GroupBy.MODE_AM);
            }
        }

        if (groupBy == null) {
            groupBy = new GroupBy(customerName, "", GroupBy.MODE_AM);
        }
        return groupBy;
    }
    
    /**
     * Wraps the fragment node and probe info of one fragment instance.
     */
    public class FragmentInstanceData implements ICallProfileRawData, IMetricsRawData{
        /**
         * Both constructors reuse the same fragment node and probe info, so flags set on the node,
         * such as markedAsSent, are seen by the original and by every skip copy.
         */
        public final FragmentInstanceNode fragmentNode;
        public final ProbeInfo probeInfo;
        public final boolean skipInstanceTreeTracing;
        
        FragmentInstanceData(FragmentInstanceNode fragmentNode, ProbeInfo probeInfo) {
            this.fragmentNode = fragmentNode;
            this.probeInfo = probeInfo;
            this.skipInstanceTreeTracing = false;
        }
        
        FragmentInstanceData(FragmentInstanceData instanceData, boolean skipInstanceTreeTracing) {
            this.fragmentNode = instanceData.fragmentNode;
            this.probeInfo = instanceData.probeInfo;
            this.skipInstanceTreeTracing = skipInstanceTreeTracing;
        }
        
        /**
         * Reads the node's own trace flag; skipInstanceTreeTracing is a separate field that this
         * method does not consult.
         */
        public boolean isCrossVM() {
            return fragmentNode.traceInstanceTree();
        }
        
        /**
         * Defaults to 200 when no status was captured; a non-numeric status makes Integer.parseInt
         * throw.
         */
        public int getHttpResponseCode() {
            String httpStatus = fragmentNode.getFragmentLocalValue("HTTP_status_code");
            return null == httpStatus ? 200 : Integer.parseInt(httpStatus);
        }

        /**
         * Bit 0x20 of the transaction type sets this flag and bit 0x10 sets the synthetic one, so
         * a type of 0x30 has both.
         */
        public boolean isColoredByMobile() {
            return (fragmentNode.transactionType & 0x20) != 0;
        }

        public boolean isSynthetic() {
            return (fragmentNode.transactionType & 0x10) != 0;
        }
        
        public boolean isMarkedAsSent() {
            return  fragmentNode.markedAsSent;
        }
        
        /**
         * Converts the fragment again on each call; nothing is cached here.
         */
        public InstanceTreeNode getTree() {
            return fragmentNode.convertToInstanceTree(uriAggregator, probeInfo);
        }

        public void markAsSent() {
            fragmentNode.markedAsSent = true;
        }
        
        /**
         * Uses the probe info's no-argument createProbeData, unlike aggregateProbes, which passes
         * the symbol manager.
         */
        public ProbeData getProbeData() {
            return probeInfo.createProbeData();
        }

        /**
         * Recomputed from the node on each call and, unlike in aggregateProbes, not swapped for
         * the symbol manager's reference copy.
         */
        public FragmentData getFragmentData() {
            return fragmentNode.getFragmentData(probeInfo, uriAggregator);
        }
        
        public long getLatency() {
            return fragmentNode.getLatency() / TIME_DIVISOR;
        }
        
        public final String getBizTxnStartIdentifiers() {
            return fragmentNode.bizTxnStartIdentifiers;
        }
        
        public final String getTopologyIdentifiers() {
            return fragmentNode.topologyIdentifiers;
        }

        /**
         * Parses the "fexc+" value written by fragmentAggregation; absent, empty or unparsable
         * text gives 0, and unparsable text also logs a warning.
         */
        public int getExceptionCount() {
            int result = 0;
            String exceptionCountString = fragmentNode.getFragmentLocalValue("fexc+");
            if (null != exceptionCountString && exceptionCountString.length() > 0)
            {
                try
                {
                    result = Integer.parseInt(exceptionCountString);
                }
                catch (NumberFormatException nfe)
                {
                    Loggers.ONLINECACHE.warning("Number Format Exception while parsing exceptions " +
                            "count for fragment: " + fragmentNode + ". Set to 0");
                    result = 0;
                }
            }
            return result;
        }
        
        public String getHttpErrorCode() {
            return fragmentNode.getFragmentLocalValue("HTTP_status_code");
        }
        
        /**
         * Filled in by aggregateProbes from the fragment data hash when the node had no id.
         */
        public Long getSrId() {
            return fragmentNode.getSrId();
        }
 
    }
    
    /**
     * Per-call collector passed through aggregation; instanceTreeFragments maps each aggregate
     * node, such as a fragment, service or consumer-arc node, to the fragment instances behind it.
     */
    public static class AggregationListenerParameters {

        public Map<ITreeNode,List<FragmentInstanceData>> instanceTreeFragments = new HashMap<ITreeNode,List<FragmentInstanceData>>(4);
        public Map<ITreeNode,List<FragmentInstanceData>> thresholdViolationsFragments = new HashMap<ITreeNode,List<FragmentInstanceData>>();

    }
    
    /** 
     * Used for adding LWMD data to the onlineCache
     */
    public void aggregateLWMD(long bucketTime, LWMDData lwmdData) {
        // get group nodes
        ProbeGroupData probeGroupData = new ProbeGroupData(lwmdData.getProbe().getProbeGroup());
        // Builds a detached tree for one LWMD sample set: group-by, probe group, probe,
        // COLLECTION_INDEX, one node per collection and a collection_size metric under each. It
        // then hands the tree to the online cache as one bucket at bucketTime. Here a run id
        // counts only when non-null and non-empty, and the group uses customerName itself.
        HostData hostData = new HostData(lwmdData.getProbe().getProbeHostName(),null, null, lwmdData.getProbe().getSystemGroup());
        ProbeData probeData = new ProbeData(lwmdData.getProbe().getProbeName(), lwmdData.getProbe().getProbeTypeName(), hostData);
        AggregateTreeNode groupByNode = null;
        
        if (lwmdData.getProbe().currentState().runId != null && lwmdData.getProbe().currentState().runId.length() > 0)
        {
            groupByNode = new AggregateTreeNode(new GroupBy(customerName, lwmdData.getProbe().currentState().runId, GroupBy.MODE_AD), AGGREGATION_CONTEXT);
        }
        else
        {
            groupByNode = new AggregateTreeNode(new GroupBy(customerName, "", GroupBy.MODE_AM), AGGREGATION_CONTEXT);
        }
        
        AggregateTreeNode probeGroupNode = (AggregateTreeNode) groupByNode.createChildNode(probeGroupData, AGGREGATION_CONTEXT);
        AggregateTreeNode probeNode = (AggregateTreeNode) probeGroupNode.createChildNode(probeData, AGGREGATION_CONTEXT);
        
        // fill in collection nodes
        IAggregateTreeNode collectionIndexNode = (IAggregateTreeNode) probeNode.createChildNode(IndexData.COLLECTION_INDEX);
        // Samples that map to equal interned collection data share one node, so each of their
        // sizes lands as a sample on the same metric record.
        for (LWMDSampleData sampleData : lwmdData.getSampleDataList()) {
            CollectionData collectionData = createCollectionNode(lwmdData, sampleData);
            IAggregateTreeNode collectionNode = (IAggregateTreeNode) collectionIndexNode.createChildNode(collectionData);
            
            addMetric(collectionNode, sampleData.getSize());
        }
        
        // add nodes to cache
        onlineCache.addBucket(bucketTime, groupByNode, getDataSoruce(lwmdData), null);
    }
    
    /**
     * Get the appropriate data source descriptor
     */
    private String getDataSoruce(LWMDData lwmdData) {
        // The label is the probe name followed by " lwmd collections", so probe P gives "P lwmd
        // collections".
        StringBuffer dataSource = new StringBuffer();
        dataSource.append(lwmdData.getProbe().getProbeName()).append(" ");
        dataSource.append("lwmd collections");
        return dataSource.toString();
    }

    /**
     * Add metric data to lwmd collection node
     */
    private void addMetric(IAggregateTreeNode collectionNode, int value) {
        // The record is cast to AggregateMetricRecord, so CACHE_CONTEXT must produce that record
        // type for collectionSizeMetric; each call adds one sample of the given size.
        AggregateTreeNode metricNode = (AggregateTreeNode) collectionNode.createChildNode(collectionSizeMetric, CACHE_CONTEXT);
        AggregateMetricRecord metricRecord = (AggregateMetricRecord) metricNode.getRecord();
        metricRecord.addSample(value, null);
    }
    
    /**
     * Create tree node from collection data.
     */
    private CollectionData createCollectionNode(LWMDData lwmdData, LWMDSampleData sampleData) {
        
        // Builds interned collection data for one sample. When the location table has no entry,
        // the caller names and the contained element class stay empty and the offset stays -1.
        // Otherwise the offset is the caller line number when positive, else -1.
        ProbeInfo probe = lwmdData.getProbe();
        
        String collectionName = probe.symbolTable.getString(sampleData.getCollectionClassToken());
        
        String callerClassName = "";
        String callerMethodName = "";
        String containedElementClass = "";
        int byteCodeOffset = -1;
        
        MethodInfoTable.MethodData methodData = (MethodInfoTable.MethodData) probe.locationDataTable.getData(sampleData.getLocationId());
        if (methodData != null) {
            callerClassName = probe.symbolTable.getString(methodData.callerClassNameId);
            callerMethodName = probe.symbolTable.getString(methodData.callerMethodNameId);
            
            containedElementClass = probe.symbolTable.getString(sampleData.getContainedTypeToken());
            byteCodeOffset = methodData.callerLineNumber > 0 ? methodData.callerLineNumber : -1; 
        } 
        
        CollectionData collectionData = new CollectionData(
                        lwmdData.getFormattedAllocationPoint(collectionName, callerClassName, callerMethodName, byteCodeOffset),
                        collectionName, callerClassName, callerMethodName, -1);
        // Info is set on the interned instance, so any other holder of equal collection data sees
        // the same method_offset and contained element class.
        collectionData = (CollectionData) onlineCache.getSymbolManager().intern(collectionData);
        
        // The offset is always stored as text, "-1" when unknown, while the contained element
        // class is stored only when non-empty.
        collectionData.setInfo(0, NIIKey.method_offset.toString(), Integer.toString(byteCodeOffset));
        
        if (!StringHelper.isEmpty(containedElementClass)) {
            collectionData.setInfo(0, NIIKey.contained_element_class.toString(), containedElementClass);
        }
        
        return collectionData;
    }
}
