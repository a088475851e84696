/*
 * Aggregates the captured call-tree instances of one fragment into aggregate tree nodes rooted at
 * a probe group node, and optionally under a transaction node. Callers first pass each instance to
 * rollupEvent. That method builds layer latencies under a shared data-less fragmentTreeNode,
 * lazily creates the SQL, portlet and trended index nodes, and queues outbound calls.
 * rollupFragment must run afterwards, since it reads that accumulated state. It attaches the index
 * nodes, rolls up the queued outbound arcs, fragment latency, HTTP status, SOAP fault and service
 * metrics, consumer and inbound arcs and business-transaction paths, then copies the layer nodes
 * up to the probe, probe group and transaction levels.
 */
package com.melsaro.diagnostics.common.onlinecache;

import com.melsaro.diagnostics.common.data.captureevents.FragmentIdentifiers;
import com.melsaro.diagnostics.common.data.captureevents.MethodArgs;
import com.melsaro.diagnostics.common.data.captureevents.MethodArgs.RemoteMethodTargetInfo;
import com.melsaro.diagnostics.common.data.captureevents.TechnologyTypes;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.LatencyRecordUtil;
import com.melsaro.diagnostics.common.data.graph.impl_oo.MetricStatusRecord;
import com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ILayeredData;
import com.melsaro.diagnostics.common.data.graph.node.InboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.OutboundWSServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.PortletData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.RemoteMethodData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.SqlStatementData;
import com.melsaro.diagnostics.common.data.graph.node.TxnData;
import com.melsaro.diagnostics.common.data.graph.node.WSServiceData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.NodeDataFactory;
import com.melsaro.diagnostics.common.io.SOAPFaultData;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.ConsumerConfig;
import com.melsaro.diagnostics.common.util.ConsumerId;
import com.melsaro.diagnostics.common.util.ExpressionList;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The aggregate rollup class takes the rollup context and aggregates the data up into an aggregated probe/fragment tree
 * structure.
 */
public class AggregateRollup extends BaseAggregateRollup
{
    /**
     * Info-value key on interned SqlStatementData. rollupSql sets it to TRUE once a call of that
     * statement reaches NeededData.sqlTrimLatency, and from then on every call of the statement is
     * tracked.
     */
    public static final String NII_SQL_HAS_EXCEEDED_TRIM = "sql_has_exceeded_trim";

    /**
     * Per-rollup settings that rollupFragment reads to choose which service, consumer and topology
     * nodes to build. probeArcData and serviceConsumerData are outputs that
     * createByConsumerIdNodes overwrites on each web service fragment.
     */
    public static class NeededData
    {
        public boolean enableServices = true;
        public boolean enableServicesByConsumerId = true;
        public boolean enableServicesOutboundCalls = true;
        public boolean enableServicesTopology = true ;
        /**
         * Passed to both collectedHttpStatus and rollupHttpStatus, so the same setting decides
         * which status codes are collected and how they are rolled up.
         */
        public boolean enable3xx4xxMetrics = false;
        /**
         * When true, rollupFragment also files the fragment under an inbound "TopLevel" arc keyed
         * by its business-transaction start point.
         */
        public boolean enableAggregationByTopLevelFragment = false;
        /**
         * Only consulted when the fragment has no caller probe target, or has an excluded one, but
         * does have a remote address or consumer id.
         */
        public final boolean createConsumerInboundProbeArcs;
        /**
         * When true, the consumer string is also passed as the service target of the consumer
         * inbound arc; when false, that target is null.
         */
        public final boolean createConsumerInboundServiceArcs;
        private ExpressionList excludeJmsArcExps = null;
        /**
         * Latency bound in the same unit as IInstanceNode.getTotalTime(). A SQL statement only
         * gets a node in the SQL index after one of its calls reaches this value.
         */
        public int sqlTrimLatency;
        /**
         * rollupFragment and createByConsumerIdNodes call getAndTrack on this without a null check
         * whenever a remote address must be turned into a consumer name, so it has to be set in
         * those cases.
         */
        public ConsumerId addressLimit = null;
        public INodeData probeArcData = null;
        public INodeData serviceConsumerData = null;

        public NeededData(boolean createConsumerInboundProbeArcs,boolean createConsumerInboundServiceArcs,ExpressionList excludeExps)
        {
            this.createConsumerInboundProbeArcs = createConsumerInboundProbeArcs;
            this.createConsumerInboundServiceArcs = createConsumerInboundServiceArcs;
            this.excludeJmsArcExps = excludeExps;
        }

        /**
         * Returns false for a null target and when no exclusion expressions were given. Otherwise
         * it reports whether any expression matches. It is applied to JMS outbound targets and to
         * caller targets of fragments whose type cache is 3.
         */
        public boolean shouldExcludeArc(String target)
        {
            return (target != null && excludeJmsArcExps != null && excludeJmsArcExps.containsMatch(target));
        }
    }

    /**
     * Scratch record reused by rollupLayerData. It is reset before each event, so its contents
     * hold only for the event currently being rolled up.
     */
    private final AggregateTimedRecord tmpEventRecord = new AggregateTimedRecord(null);

    /**
     * Data-less collector node. Layer paths of every event and the version layer gather here, and
     * rollupFragment uses its latency record as the fragment record before wrapping it as
     * theFragmentTreeNode.
     */
    private final AggregateTreeNode fragmentTreeNode;

    /**
     * Assigned only at the end of rollupFragment, when it wraps fragmentTreeNode together with the
     * fragment's data.
     */
    public AggregateTreeNode theFragmentTreeNode;
    public final AggregateTreeNode probeGroupTreeNode;
    /**
     * The index nodes stay null until the first event of their kind needs one. rollupFragment
     * attaches only those that are non-null.
     */
    public AggregateTreeNode sqlIndexNode = null;
    public AggregateTreeNode portletIndexNode = null;
    public AggregateTreeNode trendedMethodIndexNode = null;
    public AggregateTreeNode serviceIndexNode = null;
    /**
     * Reset to null by every rollupFragment call and set again only for WebServiceData fragments
     * while services are enabled.
     */
    public ServiceData theServiceData = null;
    /**
     * Copied as the exception count of the fragment record in rollupFragment, replacing whatever
     * count the aggregation produced.
     */
    public long fragmentExceptions=0;
    
    private final ProbeData probeData;
    private final TxnData txnData;
    public final NodeDataFactory nodeFactory;

    /**
     * Filled by rollupEvent and read by rollupFragment, which turns each entry into outbound
     * probe, service and fragment arcs.
     */
    private ArrayList<OutboundInfo> outboundCalls = null;

    /**
     * Created together with portletIndexNode, so the two are null or non-null together. It gains
     * one entry per portlet method rolled up by rollupPortlet.
     */
    public ArrayList<PortletMethodInstance> portletInstanceList = null;

    /**
     * Pairs the interned PortletData of the portlet node with the method instance that was rolled
     * into it.
     */
    public class PortletMethodInstance
    {
        public PortletMethodInstance(PortletData portletData, IInstanceNode instance)
        {
            this.portletData = portletData;
            this.instance = instance;
        }

        PortletData portletData;
        IInstanceNode instance;

        /**
         * @return the portletData
         */
        public PortletData getPortletData()
        {
            return portletData;
        }

        /**
         * @return the instance
         */
        public IInstanceNode getInstance()
        {
            return instance;
        }
    }

    /**
     * Per-portlet state kept across events. It caches the portlet's tree node, and the
     * parentPortletInfo chain lets layer latency reach every enclosing portlet.
     */
    public static class PortletInfo
    {
        public String portletName;

        public ILayeredData portletMethod;

        public PortletInfo parentPortletInfo = null;

        private AggregateTreeNode portletNode = null;

        public AggregateTreeNode portletMethodsIndex = null;



        /**
         * The portlet name is the argument of the portlet method, so a method without an argument
         * yields a PortletInfo whose getPortletNode returns null.
         */
        public PortletInfo(ILayeredData portletMethod)
        {
            this.portletMethod = portletMethod;
            this.portletName = portletMethod.getArgument();
        }

        /**
         * Returns null when the name or method is missing. On the first successful call it creates
         * an interned PortletData child of the given index node and a TRENDED_INDEX child under
         * it, stored in portletMethodsIndex. Later calls return the cached node and ignore the
         * index node passed in.
         */
        public AggregateTreeNode getPortletNode(Context context, NodeDataFactory nodeFactory, AggregateTreeNode portletIndexNode)
        {
            if(null == this.portletName || null == this.portletMethod)
            {
                return null;
            }

            if (null == this.portletNode)
            {
                PortletData portletData = new PortletData(this.portletName);
                portletData = (PortletData) portletData.intern(nodeFactory);
                this.portletNode = (AggregateTreeNode) portletIndexNode.createChildNode(portletData, context);
                this.portletMethodsIndex = (AggregateTreeNode) this.portletNode.createChildNode(IndexData.TRENDED_INDEX);
            }
            return this.portletNode;
        }
    }

    /**
     * Only the probe group node and the collector node are built here. The other index nodes and
     * lists are created lazily by rollupEvent and rollupFragment.
     */
    public AggregateRollup(ProbeGroupData probeGroup, ProbeData probeData, TxnData txnData, Context context, NodeDataFactory lvf)
    {
        this.probeData = probeData;
        this.txnData = txnData;
        this.nodeFactory = lvf;

        this.probeGroupTreeNode = new AggregateTreeNode(probeGroup, context);
        this.fragmentTreeNode = new AggregateTreeNode(null, context); // dummy for rollups
    }

    private void createSqlIndexNode(Context context)
    {
        if (null == this.sqlIndexNode)
        {
            this.sqlIndexNode = new AggregateTreeNode(IndexData.SQL_INDEX, context);
        }
    }

    private void createTrendedIndexNode(Context context)
    {
        if (this.trendedMethodIndexNode == null)
        {
            this.trendedMethodIndexNode = new AggregateTreeNode(IndexData.TRENDED_INDEX, context);
        }
    }

    private void createServiceIndexNode(Context context)
    {
        if (null == this.serviceIndexNode)
        {
            this.serviceIndexNode = new AggregateTreeNode(IndexData.SERVICE_INDEX, context);
        }
    }

    /**
     * Creates the instance list together with the index node, so rollupPortlet can add to it once
     * the node exists.
     */
    private void createPortletIndexNode(Context context)
    {
        if (null == this.portletIndexNode)
        {
            this.portletIndexNode = new AggregateTreeNode(IndexData.PORTLET_INDEX, context);            
            this.portletInstanceList = new ArrayList<PortletMethodInstance>();
        }
    }

    /**
     * Handles one captured instance. Layered data with positive exclusive latency becomes nested
     * layer nodes; zero is skipped, and negative is logged once per process and skipped. The layer
     * type then chooses at most one special rollup, tested in order: "sql", a portlet MethodData
     * when portletInfo is given, then a trended MethodData. A trended portlet method therefore
     * goes only to the portlet index. Outbound info is queued for rollupFragment.
     */
    public void rollupEvent(IInstanceNode instance, long exclusiveLatency, NeededData neededData, PortletInfo portletInfo, PortletInfo parentPortletInfo, Context context, IFragmentNameSource fragmentNameSource,OutboundInfo outboundInfo)
    {
        INodeData data = instance.getData();
        if (data instanceof ILayeredData)
        {
            ILayeredData layeredData = (ILayeredData) data;
            LayerData layer = layeredData.getLayerData();
            if (exclusiveLatency > 0)
            {
                // Falls back to the parent portlet so that calls nested inside a portlet, but not
                // portlet methods themselves, still add layer latency to the enclosing portlets.
                rollupLayerData(layeredData, instance, exclusiveLatency, (null!=portletInfo)?portletInfo:parentPortletInfo, context);
            }
            else if(exclusiveLatency < 0 && !AggregateRollup.loggedNegativeExclusiveLatency)
            {
                LoggerManager.log(Loggers.ONLINECACHE, 2, "This message is logged only once. Not adding a layer due to negative exclusive latency: " + exclusiveLatency);
                AggregateRollup.loggedNegativeExclusiveLatency = true;
            }

            // handle the special sql and portlet data
            String layerType = layer.getLayerType();
            // A layer without a type gets no SQL, portlet or trended handling. Its layer latency
            // was already recorded above.
            if (null != layerType)
            {
                if (layerType.equals("sql"))
                {
                    rollupSql(instance, fragmentNameSource, neededData, context);
                }
                else if (null != portletInfo && layerType.equals("portlet") && layeredData instanceof MethodData)
                {
                    rollupPortlet(instance,portletInfo, context);
                }
                // Trended methods that aren't portlets get rolled up accordingly
                else if (layeredData instanceof MethodData && ((MethodData)layeredData).isTrendedMethod())
                {
                    rollupTrended(instance, context);
                }
            }
        }
        // Outbound calls are only queued here. Their arcs are built in rollupFragment once the
        // fragment data source is available.
        if (outboundInfo != null)
        {
            if(this.outboundCalls == null)
            {
                this.outboundCalls = new ArrayList<OutboundInfo>();
            }
            this.outboundCalls.add(outboundInfo);
        }
    }

    /**
     * Ensures the portlet index exists, then rolls the method's record into a child of that
     * portlet's method index. A non-null portlet node means getPortletNode has already created
     * portletMethodsIndex.
     */
    private void rollupPortlet(IInstanceNode instance,PortletInfo portletInfo, Context context)
    {
        createPortletIndexNode(context);
        AggregateTreeNode portletNode = portletInfo.getPortletNode(context, nodeFactory, portletIndexNode);
        if (null != portletNode)
        {
            rollupLatency((IAggregateTreeNode)portletInfo.portletMethodsIndex.createChildNode(instance.getData()), instance.getRecord(), context);
            this.portletInstanceList.add(new PortletMethodInstance((PortletData)portletNode.getData(),instance));
        }
    }

    /**
     * Completes the rollup of a fragment after all its events. It returns the transaction node
     * when txnData was given and the probe group node otherwise, with the fragment record rolled
     * into the fragment, probe, probe group and transaction nodes. The threshold decides the
     * latency violation flag passed to every attachMetrics call.
     */
    public IAggregateTreeNode rollupFragment(IInstanceNode instance, double threshold, Context context, IFragmentDataSource fragmentDataSource, NeededData neededData, long adjustedEndTimeMillis)
    {
        FragmentData fragmentData = (FragmentData)instance.getData();
        // The probe node is a child of the probe group node. The transaction node, when present,
        // is created fresh on each call with the probe group node beneath it.
        IAggregateTreeNode probeTreeNode = (AggregateTreeNode)this.probeGroupTreeNode.createChildNode(this.probeData, context);

        IAggregateTreeNode txnTreeNode = null;
        if (null != this.txnData)
        {
            txnTreeNode = new AggregateTreeNode(this.txnData, context);
            txnTreeNode.addChildNode(this.probeGroupTreeNode);
        }

        // Only index nodes that rollupEvent actually created are attached. The trended index goes
        // under both the probe group and the probe node.
        if (null != this.sqlIndexNode)
        {
            this.probeGroupTreeNode.addChildNode(this.sqlIndexNode);
        }

        if (null != this.trendedMethodIndexNode)
        {
            this.probeGroupTreeNode.addChildNode(this.trendedMethodIndexNode);
            probeTreeNode.addChildNode(this.trendedMethodIndexNode);
        }

        if (null != this.portletIndexNode)
        {
            rollupPortletFragment(context, fragmentData, probeTreeNode);
        }

//      do outbound nodes after the (outbound) index nodes have been created
        boolean enableServices = neededData.enableServices;
        boolean enableServicesByConsumerId = neededData.enableServicesByConsumerId;
        // The flags cascade: outbound service arcs need services enabled, and topology service
        // targets need outbound calls. For example, enableServices=false turns both off whatever
        // their own settings.
        boolean enableServicesOutboundCalls = neededData.enableServicesOutboundCalls && enableServices;
        boolean enableServicesTopology = neededData.enableServicesTopology && enableServicesOutboundCalls;

        if(this.outboundCalls != null)
        {
            for(OutboundInfo outbound: this.outboundCalls)
            {
                rollupOutbound((RemoteMethodData)outbound.outboundInstanceNode.getData(),outbound,fragmentDataSource,context,neededData,enableServicesOutboundCalls);
            }
        }

        // The fragment record is the latency record of the collector node. It aggregates the
        // instance's own record and then takes the exception count from fragmentExceptions.
        AggregateTimedRecord fragmentRecord = (AggregateTimedRecord)LatencyRecordUtil.getLatencyRecord(fragmentTreeNode, context);
        
        fragmentRecord.aggregate(instance.getRecord(), context);
        fragmentRecord.setExceptionCount(fragmentExceptions);

//      Set the error status (exception or status)
        long latency = instance.getTotalTime();
        boolean latencyViolatesThreshold = MetricStatusRecord.violatesThreshold(latency, threshold);
        // The second argument is whether the fragment's type cache equals 10. The same status
        // value then feeds both the probe-node rollup and every later attachMetrics call.
        int httpStatus = collectedHttpStatus(fragmentDataSource.getHttpStatus(), fragmentData.getFragmentTypeCache() == 10, neededData.enable3xx4xxMetrics);
        rollupHttpStatus(probeTreeNode, httpStatus, context, neededData.enable3xx4xxMetrics);

        MetricData[] soapFaultMetrics = null;
        boolean excludedSoapFault = false;
        // When a SOAP fault was captured, metrics are built from its fault code's descriptors, and
        // the code decides whether the fault counts as excluded. Without a fault the metrics stay
        // null and excluded stays false.
        SOAPFaultData soapFaultData = fragmentDataSource.getSOAPFaultData();
        if (null!=soapFaultData)
        {
            String faultCode = soapFaultData.getFaultCode();
            soapFaultMetrics = createSOAPFaultMetrics(soapFaultData.getMetricDescs(faultCode));
            excludedSoapFault = SOAPFaultData.isExcludedFault(faultCode);            
        }

        attachMetrics(this.fragmentTreeNode, fragmentData, latency,true, latencyViolatesThreshold,soapFaultMetrics,excludedSoapFault,httpStatus, context);


        // A null or empty version adds no version layer.
        String applicationVersion = fragmentDataSource.getApplicationVersion();
        if (null != applicationVersion && applicationVersion.length()>0)
        {
            addApplicationVersion(applicationVersion, fragmentRecord, context);
        }

        this.theServiceData = null;
        IAggregateTreeNode wsServiceNode = null;
        String serviceKey = null;

        // Only web service provider fragments get a service node. The service data is interned, so
        // serviceKey is the identity hash of the shared interned object and equal service data
        // gives the same key.
        if (enableServices)
        {
//          attach service metrics for webservice provider calls
            if (fragmentData instanceof WebServiceData)
            {
                this.theServiceData = new WSServiceData(((WebServiceData)fragmentData));
                this.theServiceData = (WSServiceData)this.theServiceData.intern(this.nodeFactory);
                createServiceIndexNode(context);
                wsServiceNode = (IAggregateTreeNode)this.serviceIndexNode.createChildNode(this.theServiceData);
                rollupLatency(this.serviceIndexNode, fragmentRecord, context);
                rollupLatency(wsServiceNode, fragmentRecord, context);
                probeTreeNode.addChildNode(this.serviceIndexNode);
                attachMetrics(wsServiceNode, fragmentData, latency,true, latencyViolatesThreshold,soapFaultMetrics,excludedSoapFault,httpStatus, context);
                serviceKey = Integer.toString(System.identityHashCode(this.theServiceData));
            }
        }

        String remoteAddress = instance.getInvAttribute("cad+");
        String consumerId = fragmentDataSource.getConsumerId();
        String fragmentArg = fragmentData.getFragmentArgs();

        boolean inboundJMSWebService = false;
        if (null != fragmentArg)
            if(fragmentData instanceof WebServiceData)
                if (fragmentArg.startsWith("queue://") || fragmentArg.startsWith("topic://"))
                {
                    inboundJMSWebService = true;
                    if (null == consumerId)
                        consumerId = ConsumerConfig.matchOnQueueName(fragmentArg);
                }
        if (null != consumerId && consumerId.length()>0)
            remoteAddress = consumerId;        

        // Consumer-keyed nodes are built only for web service fragments, even though the remote
        // address is also used below for consumer inbound arcs.
        if (null != remoteAddress)
        {
            if (fragmentData instanceof WebServiceData)
                createByConsumerIdNodes(remoteAddress, fragmentRecord, fragmentData, context, neededData,soapFaultMetrics,excludedSoapFault,latency,latencyViolatesThreshold,enableServicesByConsumerId, httpStatus);
        }


        String callerProbeTarget = instance.getInvAttribute("cpt+");
        String topologyIdentifyingFields = fragmentDataSource.getTopologyIdentifiers();
        String bizTxnStartIdentifyingFields = fragmentDataSource.getBizTxnStartIdentifiers();
        // The business-transaction start identifiers fall back to the topology identifiers. When
        // both are null, no business-transaction path is built.
        if (bizTxnStartIdentifyingFields == null)
            bizTxnStartIdentifyingFields = topologyIdentifyingFields;
        if (bizTxnStartIdentifyingFields != null)
        {
            IAggregateTreeNode btpNode = createBizTxnPath(bizTxnStartIdentifyingFields,this.fragmentTreeNode,context, instance.wasExceptionThrown(), 
                                                          instance.getCpuTime(), instance.getCpuTimeCount(), adjustedEndTimeMillis);
            attachMetrics(btpNode, fragmentData, latency,true, latencyViolatesThreshold,soapFaultMetrics,excludedSoapFault,httpStatus,context);
        }
        if (neededData.enableAggregationByTopLevelFragment)
        {
            // Without identifiers the start point is the fixed "-- top-level --" string, so all
            // such fragments share one compound arc under the probe group.
            String startPoint = bizTxnStartIdentifyingFields == null ? "-- top-level --" : new FragmentIdentifiers(bizTxnStartIdentifyingFields).constructIdentifyingString();
            InboundProbeArcData compoundArcData = new InboundProbeArcData(this.probeData, null, startPoint, "TopLevel");
            IAggregateTreeNode compoundArcNode = (IAggregateTreeNode)this.probeGroupTreeNode.createChildNode(compoundArcData, context);
            IAggregateTreeNode fragmentNodeUnderCompound = (IAggregateTreeNode)compoundArcNode.createChildNode(fragmentData);
            rollupLatency(fragmentNodeUnderCompound, fragmentRecord, context);
            rollupLatency(compoundArcNode, fragmentRecord, context);
            attachMetrics(fragmentNodeUnderCompound, fragmentData, latency, true, latencyViolatesThreshold,soapFaultMetrics,excludedSoapFault,httpStatus, context);
        }
        // An inbound arc from the caller is built unless the fragment's type cache is 3 and the
        // caller target matches an exclusion. An excluded caller also falls through to the
        // consumer branch below, so it can still produce a consumer arc when a remote address
        // exists.
        if (null != callerProbeTarget && (fragmentData.getFragmentTypeCache() != 3 || !neededData.shouldExcludeArc(callerProbeTarget)))
            createInboundProbeArc(instance, fragmentRecord, callerProbeTarget, wsServiceNode, enableServicesTopology,context, inboundJMSWebService, topologyIdentifyingFields, serviceKey);
        else if (null != remoteAddress) // not config'd and consumer id set
        {
            if (neededData.createConsumerInboundProbeArcs)
            {
                // getAndTrack maps the address to the consumer string actually used for the arc.
                // Its type is "Consumer" and it has no fragment data or identifiers.
                String consumer = neededData.addressLimit.getAndTrack(remoteAddress);

                createInboundProbeArc(fragmentRecord, this.probeGroupTreeNode, this.probeData, consumer, wsServiceNode, neededData.createConsumerInboundServiceArcs ? consumer : null, "Consumer", context, null, null, false, serviceKey);
            }
        }

        // The wrapper joins the collected layers with the fragment's data. Each LayerData child of
        // the collector is also added under the probe, probe group and transaction nodes, so layer
        // breakdowns appear at every level.
        this.theFragmentTreeNode = new AggregateTreeNode(this.fragmentTreeNode, instance.getData());
        probeTreeNode.addChildNode(this.theFragmentTreeNode);
        Iterator<INode> i = this.fragmentTreeNode.getChildIterator();
        while (i.hasNext())
        {
            ITreeNode child = (ITreeNode)i.next();
            if (child.getData() instanceof LayerData)
            {
                probeTreeNode.addChildNode(child);
                this.probeGroupTreeNode.addChildNode(child);
                if (null != txnTreeNode)
                {
                    txnTreeNode.addChildNode(child);
                }
            }
        }

        // Every level above the layers gets the same fragment record, once per fragment.
        rollupLatency(this.theFragmentTreeNode, fragmentRecord, context);
        rollupLatency(probeTreeNode, fragmentRecord, context);
        rollupLatency(this.probeGroupTreeNode, fragmentRecord, context);
        IAggregateTreeNode ret = this.probeGroupTreeNode;
        if (null != txnTreeNode)
        {
            rollupLatency(txnTreeNode, fragmentRecord, context);
            ret = txnTreeNode;
        }

        return ret;
    }

    /**
     * Builds an inbound arc named after the tracked consumer, with the fragment under it. When
     * services by consumer id are on, it adds a service index and an interned web service node
     * under that arc. Both NeededData output fields are overwritten with the arc and service data
     * built here.
     */
    private void createByConsumerIdNodes(String remoteAddress, AggregateTimedRecord fragmentRecord, FragmentData fragmentData, Context context, NeededData neededData, 
                                         MetricData[] soapFaultMetrics, boolean excludedSoapFault, long latency, boolean latencyViolatesThreshold, boolean enableServicesByConsumerId, int httpStatus)
    {
        String consumer = neededData.addressLimit.getAndTrack(remoteAddress);
        neededData.probeArcData = new InboundProbeArcData(this.probeData, null, consumer, "Web Service Consumer");
        IAggregateTreeNode inboundProbeArcNode = (IAggregateTreeNode)this.probeGroupTreeNode.createChildNode(neededData.probeArcData, context);
        IAggregateTreeNode fragmentNodeUnderIPAD = (IAggregateTreeNode)inboundProbeArcNode.createChildNode(fragmentData);
        rollupLatency(fragmentNodeUnderIPAD, fragmentRecord, context);
        rollupLatency(inboundProbeArcNode, fragmentRecord, context);
        // A SOAP fault suppresses the latency violation. For example, a slow call that also
        // returned a fault with metrics is reported through the fault metrics with
        // violatesThreshold=false.
        boolean violatesThreshold = (null==soapFaultMetrics) ? latencyViolatesThreshold : false;
        attachMetrics(fragmentNodeUnderIPAD, fragmentData, latency, true, violatesThreshold,soapFaultMetrics,excludedSoapFault,httpStatus, context);

        if (enableServicesByConsumerId)
        {
            neededData.serviceConsumerData = new WSServiceData(((WebServiceData)fragmentData));
            neededData.serviceConsumerData = neededData.serviceConsumerData.intern(this.nodeFactory);
            IAggregateTreeNode indexNode = (IAggregateTreeNode)inboundProbeArcNode.createChildNode(IndexData.SERVICE_INDEX);
            IAggregateTreeNode inboundServiceNode = (IAggregateTreeNode)indexNode.createChildNode(neededData.serviceConsumerData, context);
            rollupLatency(indexNode, fragmentRecord, context);
            rollupLatency(inboundServiceNode, fragmentRecord, context);
            attachMetrics(inboundServiceNode, fragmentData, latency, true, violatesThreshold,soapFaultMetrics,excludedSoapFault,httpStatus, context);
        }
    }

    /**
     * For each portlet, the latency records of all its methods are summed into the portlet's own
     * record, which is marked with setAsOneCount. That record is then rolled into the portlet
     * node, its method index and a fragment child. The portlet index node is rolled up only when
     * at least one portlet exists.
     */
    private void rollupPortletFragment(Context context, FragmentData fragmentData, IAggregateTreeNode probeTreeNode)
    {
        Iterator portletIter = this.portletIndexNode.getChildIterator(PortletData.class);
        AggregateTimedRecord portletRecord = null;
        while (portletIter.hasNext())
        {
            AggregateTreeNode portlet = (AggregateTreeNode)portletIter.next();
            portletRecord = (AggregateTimedRecord)LatencyRecordUtil.getLatencyRecord(portlet, context);

            // The TRENDED_INDEX child always exists here, because getPortletNode creates it
            // together with the portlet node.
            AggregateTreeNode portletMethodIndex = (AggregateTreeNode)portlet.getChildNode(IndexData.TRENDED_INDEX);
            Iterator portletMethodIter = portletMethodIndex.getChildIterator(MethodData.class);
            while (portletMethodIter.hasNext())
            {
                portletRecord.aggregate(LatencyRecordUtil.getLatencyRecord((AggregateTreeNode)portletMethodIter.next(), context), context);
            }
            portletRecord.setAsOneCount();
            rollupLatency(portlet, portletRecord, context);
            rollupLatency(portletMethodIndex, portletRecord, context);
            rollupLatency((IAggregateTreeNode)portlet.createChildNode(fragmentData), portletRecord, context);
        }
        if (null != portletRecord)
        {
            rollupLatency(this.portletIndexNode, portletRecord, context);
        }
        probeTreeNode.addChildNode(this.portletIndexNode);
    }


    /**
     * Chooses the caller service target. An inbound JMS web service with a service node gets a JMS
     * target built from the service name. A plain web service gets a service target only when
     * topology is enabled, and its probe target is reduced by MethodArgs.getHostPort. The
     * inherited overload then builds the arc under the probe group, typed by the fragment type.
     */
    public void createInboundProbeArc(IInstanceNode instance, IRecord fragmentRecord, String callerProbeTarget, IAggregateTreeNode wsServiceNode, boolean enableServicesTopology, Context context, boolean inboundJMSWebService, String incomingTopologyFragmentIdentifiers, String serviceKey)
    {
        String callerServiceTarget = null;
        FragmentData data = (FragmentData)instance.getData();
        ServiceData serviceData = null;
        if (wsServiceNode != null)
        {
            serviceData = (ServiceData)wsServiceNode.getData();
        }
        String fragmentType = data.getFragmentType();
        if (inboundJMSWebService && null != serviceData)
        {
            callerServiceTarget = MethodArgs.createJMSWebServiceTarget(callerProbeTarget, serviceData.getName());
        }
        else if (data instanceof WebServiceData)
        {
            if (enableServicesTopology)
            {
                callerServiceTarget = ServiceArcData.createWebServiceTargetName(callerProbeTarget);
            }
            callerProbeTarget = MethodArgs.getHostPort(callerProbeTarget);
        }

        createInboundProbeArc(fragmentRecord, this.probeGroupTreeNode, this.probeData, callerProbeTarget, wsServiceNode, callerServiceTarget, fragmentType, context,data, incomingTopologyFragmentIdentifiers, false, serviceKey);

    }

    /**
     * Add a layer showing the current application version.
     * The version is aggregated into a LayerData on the fragment node.
     * @param versionString
     * @param fragmentRecord
     * @param context
     */
    private void addApplicationVersion(String versionString, IAggregateRecord fragmentRecord, Context context)
    {
        // A single-element list produces exactly one "version" layer node directly under the
        // collector, carrying the whole fragment record.
        LayerData versionData = new LayerData(versionString, "version");
        ArrayList<LayerData> list = new ArrayList<LayerData>();
        list.add(versionData);
        rollupLayerData(list, this.fragmentTreeNode, fragmentRecord, context);
    }

    /**
     * Builds one invocation record from the exclusive latency and a 0/1 exception count, with -1
     * passed in the CPU position. That record goes into the nested sub-layer path under the
     * collector node and under each portlet in the parentPortletInfo chain, whose nodes are
     * created on demand.
     */
    private void rollupLayerData(ILayeredData data, IInstanceNode instance, long exclusiveLatency, 
                                 PortletInfo portletInfo, Context context)
    {
        // Reset the record that we use to aggregate duplicate entries; set proper record data
        this.tmpEventRecord.reset();
        this.tmpEventRecord.aggregateInstance(exclusiveLatency, instance.wasExceptionThrown() ? 1 : 0, 0, -1, 0);
        ArrayList<LayerData> subLayers = data.getSubLayers();
        rollupLayerData(subLayers, this.fragmentTreeNode, this.tmpEventRecord, context);
        // Now add to all portlet parents
        if(null != portletInfo)
        {
            createPortletIndexNode(context);
            PortletInfo portletInfoIter = portletInfo;
            while (null != portletInfoIter)
            {
                AggregateTreeNode portletTreeNode = portletInfoIter.getPortletNode(context, nodeFactory, this.portletIndexNode);
                if (null != portletTreeNode)
                {
                    rollupLayerData(subLayers, portletTreeNode, this.tmpEventRecord, context);
                }
                portletInfoIter = portletInfoIter.parentPortletInfo;
            }
        }
    }

    /**
     * Each layer is created under the previous one, so the list forms one path rather than
     * siblings. For example, [a, b, c] yields a/b/c under the node, and each of a, b and c has a
     * LATENCY_METRIC child whose record aggregates the given record once.
     */
    private void rollupLayerData(ArrayList<LayerData> layers,ITreeNode node, IAggregateRecord record, Context context)
    {
        for(LayerData layerData: layers)
        {
            IAggregateTreeNode layerNode = (IAggregateTreeNode)node.createChildNode(layerData, context);
            ITreeNode latencyNode = layerNode.createChildNode(MetricData.LATENCY_METRIC, context);
            IAggregateTimedRecord latencyRecord = (IAggregateTimedRecord)context.getRecord(latencyNode);
            latencyRecord.aggregate(record, context);
            node = layerNode;
        }
    }

    /**
     * Rollup the method data layered from sql.
     * @param instance
     * @param fragmentNameSource
     * @param neededData
     * @param context
     */
    private void rollupSql(IInstanceNode instance, IFragmentNameSource fragmentNameSource, NeededData neededData, Context context)
    {
    	// Only instances with flag bit 8 set are considered. A null SQL argument is warned about
    	// and skipped.
    	if (!instance.isFlagBitOn(8)) return;
        MethodData methodData = (MethodData) instance.getData();
        String argument = methodData.getArgument();
        if (argument != null)
        {
            String className = methodData.getClassName();
            SqlStatementData sqlFragmentData = new SqlStatementData(argument, className, methodData.getMethodName(), fragmentNameSource.getFragmentDispName());
            sqlFragmentData = (SqlStatementData) sqlFragmentData.intern(this.nodeFactory);
            // The flag lives on the interned statement data, so it persists across calls. Example
            // with sqlTrimLatency 50: a 30 ms call leaves it untracked, a 60 ms call sets TRUE and
            // is tracked, and a later 10 ms call is tracked because the flag is already TRUE.
            Boolean trackSQL = (Boolean) sqlFragmentData.getInfoValue(NodeDataFactory.UNSPECIFIED_PATH_KEY_STRING, NII_SQL_HAS_EXCEEDED_TRIM);
            if (null == trackSQL || Boolean.FALSE == trackSQL)
            {
                trackSQL = Boolean.FALSE;
                if (instance.getTotalTime() >= neededData.sqlTrimLatency)
                {
                    trackSQL = Boolean.TRUE;
                    sqlFragmentData.setInfoValue(0L, NII_SQL_HAS_EXCEEDED_TRIM, trackSQL);
                }
            }
            if (Boolean.TRUE == trackSQL)
            {
                createSqlIndexNode(context);
                IAggregateTreeNode sqlNode = (IAggregateTreeNode) this.sqlIndexNode.createChildNode(sqlFragmentData);
                rollupLatency(sqlNode, instance, context);
                rollupLatency(this.sqlIndexNode, instance, context);
            }
        }
        else
        {
            String classAndMethodName = methodData.getClassAndMethodName();
            // The logger is keyed by class and method with a Long.MAX_VALUE interval, so each
            // distinct method warns once.
            InfrequentLogger.getInfrequentLogger(Loggers.ONLINECACHE, "Null SQL " + classAndMethodName, null, Long.MAX_VALUE).warning(
                "Could not add SQL statement for " + classAndMethodName + " because the argument was null. This message is only logged once");
        }


    }


    /**
     * Adds the full instance record both to the trended index node and to the method's child under
     * it.
     */
    private void rollupTrended(IInstanceNode instance, Context context)
    {
        MethodData methodData = (MethodData) instance.getData();
        createTrendedIndexNode(context);
        IAggregateTreeNode trendedNode = (IAggregateTreeNode) this.trendedMethodIndexNode.createChildNode(methodData);
        rollupLatency(this.trendedMethodIndexNode, instance.getRecord(), context);
        rollupLatency(trendedNode, instance.getRecord(), context);
    }

    /**
     * Does nothing when the target info or its call target is null, or when the call is JMS and
     * its probe-level target is excluded. Negative latency is clamped to 0, logged once per
     * process. A probe arc is built under the probe group and a fragment arc under it, keyed by
     * the fragment data's identity hash. Outbound web service calls also get a service arc under
     * the probe arc's SERVICE_INDEX when enabled.
     */
    private void rollupOutbound(RemoteMethodData data,OutboundInfo outboundInfo, IFragmentDataSource source,Context context,NeededData neededData,boolean enableServicesOutboundCalls)
    {
        RemoteMethodTargetInfo targetInfo = outboundInfo.remoteTargetInfo;
        if(null!=targetInfo)
        {
            // check if we need to exclude this
            if (TechnologyTypes.JMS.name.equals(targetInfo.callType) && neededData.shouldExcludeArc(targetInfo.probeLevelTarget))
            {
                return;
            }
            if (null!=targetInfo.callTarget)
            {
                IInstanceNode instance = outboundInfo.outboundInstanceNode;
                long latency = instance.getTotalTime();
                if (latency < 0)
                {
                    if(!AggregateRollup.loggedNegativeLatency)
                    {
                        LoggerManager.log(Loggers.ONLINECACHE, 2, "This message is logged only once. Negative latency forced to zero: " + latency);
                        AggregateRollup.loggedNegativeLatency = true;
                    }
                    latency = 0;
                }
                IAggregateTreeNode probeArcNode = rollupOutbound(this.probeGroupTreeNode,new OutboundProbeArcData(this.probeData,null,
                                                                                                  targetInfo.probeLevelTarget,
                                                                                                  targetInfo.callType,
                                                                                                  targetInfo.probeDisplayTarget,
                                                                                                  targetInfo.vendor,
                                                                                                  targetInfo.connString), 
                                                                 instance, latency, context);

                if (enableServicesOutboundCalls && TechnologyTypes.WEB_SERVICE.name.equals(targetInfo.callType))
                {
                    FragmentData fragmentData = source.getFragmentData();
                    AbstractNodeData originData;
                    String originKey;
                    // A web service fragment is used as an interned service origin, keyed by
                    // identity hash. Any other fragment uses the probe itself with no key.
                    if(fragmentData instanceof WebServiceData)
                    {
                        originData = new WSServiceData((WebServiceData)fragmentData);
                        originData = originData.intern(this.nodeFactory);
                        originKey = Integer.toString(System.identityHashCode(originData));
                    }
                    else
                    {
                        originData = this.probeData;
                        originKey = null;
                    }

                    rollupOutbound((AggregateTreeNode)probeArcNode.createChildNode(IndexData.SERVICE_INDEX, context),
                                                               new OutboundWSServiceArcData(originData, originKey,
                                                                                    targetInfo.serviceLevelTarget,
                                                                                    targetInfo.callType,
                                                                                    targetInfo.serviceDisplayTarget), instance, latency, context);
                }
                FragmentData fragmentData = source.getFragmentData();
                String sourceLocalKey = Integer.toString(System.identityHashCode(fragmentData));
                rollupOutbound(probeArcNode, 
                                                               new FragmentArcData(fragmentData, sourceLocalKey,
                                                               targetInfo.callTarget, targetInfo.callType), instance, latency, context);
            }
        }
    }

    /**
     * Creates or finds the child for the data and adds a single invocation to the record of its
     * LATENCY_METRIC child, using the given latency, a 0/1 exception count and the instance's CPU
     * time and CPU count. It returns the child so callers can nest further arcs under it.
     */
    private IAggregateTreeNode rollupOutbound(IAggregateTreeNode node, INodeData data, IInstanceNode instance, long latency, Context context)
    {
        IAggregateTreeNode childNode = (IAggregateTreeNode)node.createChildNode(data);
        ITreeNode latencyNode = childNode.createChildNode(MetricData.LATENCY_METRIC, context);
        IAggregateTimedRecord latencyRecord = (IAggregateTimedRecord)context.getRecord(latencyNode);
        latencyRecord.aggregateInstance(latency, instance.wasExceptionThrown() ? 1 : 0, 0, instance.getCpuTime(),instance.getCpuTimeCount());

        return childNode;
    }

    public static interface IFragmentNameSource
    {
        public String getFragmentDispName();
    }

    /**
     * Per-fragment inputs that rollupFragment and rollupOutbound read. Null from any getter
     * disables the matching part of the rollup.
     */
    public static interface IFragmentDataSource
    {
        public FragmentData getFragmentData();
        public String getApplicationVersion();
        public SOAPFaultData getSOAPFaultData();
        public String getConsumerId();
        public String getHttpStatus();
        public String getBizTxnStartIdentifiers();
        public String getTopologyIdentifiers();
    }

    
    /**
     * An outbound call queued by rollupEvent and consumed by rollupOutbound. The node's data must
     * be RemoteMethodData.
     */
    public static class OutboundInfo
    {
        public final IInstanceNode outboundInstanceNode;
        public RemoteMethodTargetInfo remoteTargetInfo;

        public OutboundInfo(IInstanceNode outboundInstanceNode, RemoteMethodTargetInfo remoteTargetInfo)
        {
            this.outboundInstanceNode = outboundInstanceNode;
            this.remoteTargetInfo = remoteTargetInfo;
        }

    }
    
    /**
     * Static, so each once-only negative latency message is logged at most once for all
     * AggregateRollup instances together.
     */
    private static boolean loggedNegativeLatency = false;
    private static boolean loggedNegativeExclusiveLatency = false;
}
