package com.melsaro.diagnostics.common.onlinecache;

import com.melsaro.diagnostics.common.data.captureevents.FragmentIdentifiers;
import com.melsaro.diagnostics.common.data.graph.IAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITimedRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeTraversal;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.BizTxnPathData;
import com.melsaro.diagnostics.common.data.graph.node.ClientMonitorData;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.InboundFragmentArcData;
import com.melsaro.diagnostics.common.data.graph.node.InboundProbeArcData;
import com.melsaro.diagnostics.common.data.graph.node.InboundWSServiceArcData;
import com.melsaro.diagnostics.common.data.graph.node.IndexData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.graph.node.ServiceData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

/**
 * Static helpers that build aggregate tree nodes for client monitor events, business transaction
 * paths, inbound arcs and fragment metrics, and attach metric records to them.
 */
public class BaseAggregateRollup {
    /**
     * Shared across all threads and instances; once set it stays true, so the negative exclusive
     * latency warning is written at most once per class load.
     */
    private static boolean loggedNegativeExclusiveLatency = false;

    /**
     * A negative time means the value was not reported, so that metric is skipped. Reported times
     * are multiplied by 1000 before being added, so 250 becomes 250000.
     */
    private static void attachClientMonitorMetrics(IAggregateTreeNode node, long frontEndTime, long backEndTime, long totalTime, Context context) {
        if (frontEndTime >= 0) {
            addChildMetric(node, MetricData.CLIENT_FRONT_END_METRIC, frontEndTime * 1000, context);
        }

        if (backEndTime >= 0) {
            addChildMetric(node, MetricData.CLIENT_BACK_END_METRIC, backEndTime * 1000, context);
        }

        if (totalTime >= 0) {
            addChildMetric(node, MetricData.CLIENT_TOTAL_TIME_METRIC, totalTime * 1000, context);
        }
    }

    /**
     * Builds a new probe group tree with a client index holding URL, location and browser indexes.
     * The same three times are recorded under each leaf, so one event counts once per breakdown.
     */
    public static IAggregateTreeNode rollupClientMonitorEvent(ProbeGroupData pgData, Context context, String clientUrl, String fragmentUri,
                                                              String ipAddr, String browserType, long frontEndTime, long backEndTime, long totalTime,
                                                              boolean enableClientUrlByBrowser, boolean enableClientUrlByLocation) {

        // TODO: See if we can get the location from the IP address
        //       For now, we are conveniently using the IP address as location data and if we can
        //       get a value for location, we can easily replace that value here
        String location = getLocationFromIpAddr(ipAddr);

        // A fresh root is created on every call; the caller gets back a standalone tree for this
        // one event.
        AggregateTreeNode pg = new AggregateTreeNode(pgData, context);

        IAggregateTreeNode clientIndex = (IAggregateTreeNode) pg.createChildNode(IndexData.CLIENT_INDEX);
        IAggregateTreeNode urlIndex = (IAggregateTreeNode) clientIndex.createChildNode(IndexData.URL_INDEX);
        IAggregateTreeNode locationIndex = (IAggregateTreeNode) clientIndex.createChildNode(IndexData.LOCATION_INDEX);
        IAggregateTreeNode browserIndex = (IAggregateTreeNode) clientIndex.createChildNode(IndexData.BROWSER_INDEX);

        // The location and browser entries use an empty first argument and take their value from
        // the second.
        IndexData locationData = new IndexData("", location);
        IAggregateTreeNode locationNode = (IAggregateTreeNode) locationIndex.createChildNode(locationData);
        attachClientMonitorMetrics(locationNode, frontEndTime, backEndTime, totalTime, context);

        IndexData browserData = new IndexData("", browserType);
        IAggregateTreeNode browserNode = (IAggregateTreeNode) browserIndex.createChildNode(browserData);
        attachClientMonitorMetrics(browserNode, frontEndTime, backEndTime, totalTime, context);

        ClientMonitorData clientUrlData = new ClientMonitorData(clientUrl, fragmentUri);
        IAggregateTreeNode clientUrlNode = (IAggregateTreeNode) urlIndex.createChildNode(clientUrlData);
        attachClientMonitorMetrics(clientUrlNode, frontEndTime, backEndTime, totalTime, context);

        // The IndexData objects built above are reused here, so the nested breakdowns key on the
        // same location and browser values as the top-level indexes.
        if (enableClientUrlByBrowser) {
            // We log a BrowserNode hierarchy for this Client URL Node. This way we can still get a breakdown of the Client URL by Browser
            IAggregateTreeNode clientUrlBrowserNode =
                    (IAggregateTreeNode) clientUrlNode.createChildNode(IndexData.BROWSER_INDEX).createChildNode(browserData);
            attachClientMonitorMetrics(clientUrlBrowserNode, frontEndTime, backEndTime, totalTime, context);
        }

        if (enableClientUrlByLocation) {
            // We log a LocationNode hierarchy for this Client URL Node. This way we can still get a breakdown of the Client URL by Location
            IAggregateTreeNode clientUrlLocationNode =
                    (IAggregateTreeNode) clientUrlNode.createChildNode(IndexData.LOCATION_INDEX).createChildNode(locationData);
            attachClientMonitorMetrics(clientUrlLocationNode, frontEndTime, backEndTime, totalTime, context);

        }

        return pg;
    }

    /**
     * This just returns the IP address unchanged, so location nodes are keyed by IP.
     */
    private static String getLocationFromIpAddr(String ipAddr) {
        // The default implementation is to just use the IP as the location
        return ipAddr;
    }

    /**
     * Resolves records straight from the node, so metric records are whatever the node itself
     * holds.
     */
    public static class Context extends AggregateTreeNode.MetricDataAwareAggregationContext implements INode.RecordContext {
        @Override
        public IRecord getRecord(INode node) {
            return node.getRecord();
        }
    }

    /**
     * Hangs a business transaction path under the fragment node, with latency measured from the
     * path's start time to adjustedEndTimeMillis and scaled by 1000. Returns the new path node.
     */
    public static IAggregateTreeNode createBizTxnPath(String bizTxnStartIdentifyingFields, IAggregateTreeNode fragmentTreeNode,
                                                      Context context, boolean wasExceptionThrown, long cpuTime, long cpuTimeCount,
                                                      long adjustedEndTimeMillis) {
        FragmentIdentifiers bizTxnStartIdentifiers = new FragmentIdentifiers(bizTxnStartIdentifyingFields);

        // a.  create bizTxnPath metrics and context paths for this node
        long btpLatency = (adjustedEndTimeMillis - bizTxnStartIdentifiers.adjustedStartTime) * 1000;

        // Zero and negative latencies are both clamped to 0. Only a drift of -15000 or less (after
        // scaling) is logged, and at most once per 3600000 ms through the infrequent logger.
        if (btpLatency <= 0) {
            if (btpLatency <= -15000)
            {
                InfrequentLogger
                        .getInfrequentLogger(Loggers.BIZTXN, "negative BTP latency", null, (long) (3600000)).warning(
                                "BizTxnPath latency " + btpLatency + " <= 0. " + " end " + adjustedEndTimeMillis
                                        + " start " + bizTxnStartIdentifiers.adjustedStartTime + " Setting to zero. This is probably due to time drift or inaccurate probe/server time deltas. " +
                                        "Originating identifiers were: " + bizTxnStartIdentifyingFields);
            }
            // TODO shouldn't we bail out and not log the btp?
            btpLatency = 0;
        }

        IAggregateTreeNode btpIndexNode =
                (IAggregateTreeNode) fragmentTreeNode.createChildNode(IndexData.BIZTXN_PATH_PROBE_INDEX);
        ITreeNode btpIndexLatencyNode = btpIndexNode.createChildNode(MetricData.LATENCY_METRIC, context);
        IAggregateTimedRecord btpIndexLatencyRecord = (IAggregateTimedRecord) context.getRecord(btpIndexLatencyNode);
        // The index-level latency record counts one instance with zero time, so it tracks how many
        // paths passed through and not how long they took.
        btpIndexLatencyRecord.aggregateInstance(1, 0, 0, 0, 0);

        IAggregateTreeNode btpNode = (IAggregateTreeNode) btpIndexNode.createChildNode(
                new BizTxnPathData(bizTxnStartIdentifiers.constructIdentifyingString()) );
        ITreeNode btpLatencyNode = btpNode.createChildNode(MetricData.LATENCY_METRIC, context);
        IAggregateTimedRecord btpLatencyRecord = (IAggregateTimedRecord) context.getRecord(btpLatencyNode);
        // The real latency, error flag and CPU totals are recorded only on the specific path node.
        btpLatencyRecord.aggregateInstance(btpLatency, wasExceptionThrown ? 1 : 0, 0, cpuTime, cpuTimeCount);
        return btpNode;
    }

    // attach the metric data for this fragment;
    // this sets up all the metrics for a full set of metrics (server type) or successful type (client type)

    public static void attachMetrics(ITreeNode node, FragmentData fragmentData, long latency,
                                     boolean addThresholdViolationMetric, boolean latencyViolatesThreshold,
                                     MetricData[] soapFaultMetrics, boolean excludedSoapFault, int returnStatus,
                                     Context context) {

        // Each call adds one sample to the violation record: aggregate(1,1,1,1) when over the
        // threshold, aggregate(0,1,0,0) otherwise. Judging by the call shape, the second argument
        // counts samples.
        if (addThresholdViolationMetric) {
            if (latencyViolatesThreshold) {
                ((IAggregateRecord) node.createChildNode(MetricData.LATENCY_THRESHOLD_VIOLATIONS_METRIC, context)
                        .getRecord()).aggregate(1, 1, 1, 1);
            } else {
                ((IAggregateRecord) node.createChildNode(MetricData.LATENCY_THRESHOLD_VIOLATIONS_METRIC, context)
                        .getRecord()).aggregate(0, 1, 0, 0);
            }
        }

        attachMetrics(node, fragmentData, latency, soapFaultMetrics, excludedSoapFault, returnStatus, context);
    }

    // attach the metric data for this fragment;
    // this sets up all the metrics for a full set of metrics (server type) or successful type (client type)

    public static void attachMetrics(ITreeNode node, FragmentData fragmentData, long latency,
                                     MetricData[] soapFaultMetrics, boolean excludedSoapFault, int returnStatus,
                                     Context context) {

        // Checks run from highest to lowest, so 5xx/6xx takes priority. A status below 300,
        // including 0 or -1, adds no HTTP total metric.
        if (returnStatus >= 500) {
            addChildMetric(node, MetricData.HTTP_STATUS_CODE_5XX_6XX_TOTAL_METRIC, 1, context);
        } else if (returnStatus >= 300) {
            addChildMetric(node, MetricData.HTTP_STATUS_CODE_3XX_4XX_TOTAL_METRIC, 1, context);
        }

        // When SOAP fault metrics are supplied, each one is counted once. Successful latency is
        // added back only when the fault is excluded.
        if (null != soapFaultMetrics) {
            for (MetricData soapFaultMetric : soapFaultMetrics) {
                addChildMetric(node, soapFaultMetric, 1, context);
            }
            if (excludedSoapFault) {
                // have to recover latency because we're excluding it from unsuccessful
                addChildMetric(node, MetricData.SUCCESSFUL_LATENCY_METRIC, latency, context);
            }
        } else if (fragmentData instanceof WebServiceData) {
            // With no fault metrics, a web service fragment counts as successful if it uses the
            // SOAP protocol, or if its return status is below 300 (no status, 0, or 1xx/2xx).
            // Fragments that are not web services get no successful latency here.
            if (((WebServiceData) fragmentData).isSoapMessageProtocol()) {
                // some successful latency, because soap fault wasn't found
                addChildMetric(node, MetricData.SUCCESSFUL_LATENCY_METRIC, latency, context);
            } else if (returnStatus < 300) {
                addChildMetric(node, MetricData.SUCCESSFUL_LATENCY_METRIC, latency, context);
            }
        }
    }

    /**
     * The child node must carry an AggregateMetricRecord, or the cast throws ClassCastException.
     */
    private static void addChildMetric(ITreeNode node, INodeData nodeData, long value, IAggregationContext context) {
        ITreeNode childNode = node.createChildNode(nodeData, context);
        AggregateMetricRecord metricRecord = (AggregateMetricRecord) childNode.getRecord();
        metricRecord.addSample(value, null);
    }

    /**
     * Returns one MetricData per descriptor, in the same order. An empty input gives an empty
     * array, and a null input throws.
     */
    public static MetricData[] createSOAPFaultMetrics(Metric.Desc[] soapFaultDesc) {
        // attach values for including soap faults in latency metrics (successful
        // only) and separately counting them (total and unsuccessful)
        MetricData[] result = new MetricData[soapFaultDesc.length];
        for (int i = 0; i < soapFaultDesc.length; i++) {
            result[i] = new MetricData(soapFaultDesc[i]);
        }
        return result;
    }

    //
    // Note: 'identifyingFields' is converted into a filtered identifying string that is used only
    // as metric data to associate between an inbound arc and the complementary outbound arc, if it exists
    //
    // Also, the identifying string is used in the keys of the inbound probe/service arcs, so that multiple
    // inbound calls to the same probe/service are not aggregated together
    //

    public static void createInboundProbeArc(IRecord fragmentRecord, IAggregateTreeNode probeGroupNode,
                                             ProbeData probeData, String probeTargetName,
                                             IAggregateTreeNode wsServiceNode, String serviceTargetName,
                                             String targetType, Context context, FragmentData fragmentData,
                                             String incomingTopologyFragmentIdentifiers, boolean useLocalKeys,
                                             String serviceDataKey) {
        String identifyingString = null;
        String probeTarget = probeTargetName;
        // With incoming identifiers, the probe target is replaced by the caller's probe ID and an
        // identifying string is extracted. Without them, probeTargetName is used and no fragment
        // arc is made.
        if (incomingTopologyFragmentIdentifiers != null) {
            identifyingString = FragmentIdentifiers.extractIdentifyingString(incomingTopologyFragmentIdentifiers);
            FragmentIdentifiers ids = new FragmentIdentifiers(incomingTopologyFragmentIdentifiers);
            probeTarget = ids.probeID;
        }

        InboundProbeArcData inboundProbeArcData;
        if (useLocalKeys) {
            inboundProbeArcData = new InboundProbeArcData(probeData, probeTarget, targetType);
        } else {
            inboundProbeArcData = new InboundProbeArcData(probeData, null, probeTarget, targetType);
        }

        // TODO All of the "aggregateChildren" method calls may need to worry about filtering and matching
        // of topology, not just the latency rollup
        IAggregateTreeNode inboundNode = (IAggregateTreeNode) probeGroupNode.createChildNode(inboundProbeArcData,
                context);

        // TODO when there is a Tibco/JMS target, don't create this inbound fragment arc node.
        // The Transport Arc used in the topology will be based on the request URL in the headers
        if (identifyingString != null && fragmentData != null) {
            InboundFragmentArcData inboundFragmentArcData;
            if (useLocalKeys) {
                inboundFragmentArcData = new InboundFragmentArcData(fragmentData, identifyingString, targetType);
            } else {
                // The identity hash stands in as the source local key, so arcs from different
                // FragmentData objects stay apart even when they compare equal.
                String sourceLocalKey = Integer.toString(System.identityHashCode(fragmentData));
                inboundFragmentArcData = new InboundFragmentArcData(fragmentData, sourceLocalKey, identifyingString,
                        targetType);
            }

            // No context is passed here, so the arc node is created without the context's
            // aggregation handling.
            IAggregateTreeNode inboundFragmentArcNode = (IAggregateTreeNode) inboundNode.createChildNode(inboundFragmentArcData);

            // Optimization Hack.  We only aggregate a single latency value, and no child metrics.
            rollupLatency(inboundFragmentArcNode, fragmentRecord, context);
        }
        // Optimization Hack.  We only aggregate a single latency value, and no child metrics.
        rollupLatency(inboundNode, fragmentRecord, context);

        // TODO In the case that an inbound fragment comes from a TOA, then look for the inbound transport type
        // and use that transport type, service name, probe, service ... 

        if (wsServiceNode != null) {
            ServiceData serviceData = (ServiceData) wsServiceNode.getData();

            // useLocalKeys is always false here, so the service arc takes serviceDataKey as its
            // local key no matter what this method received.
            createInboundWSServiceArc(inboundNode, serviceData, fragmentRecord, serviceTargetName, targetType, context,
                    false, serviceDataKey);
        }
    }

    public static void createInboundWSServiceArc(ITreeNode probeArcNode, ServiceData serviceData,
                                                 IRecord fragmentRecord, String targetName, String targetType,
                                                 Context context, boolean useLocalKeys, String localKey) {

        InboundWSServiceArcData inboundData;
        if (useLocalKeys) {
            inboundData = new InboundWSServiceArcData(serviceData, targetName, targetType);
        } else {
            inboundData = new InboundWSServiceArcData(serviceData, localKey, targetName, targetType);
        }

        // WS Service nodes are shared with ESB nodes when the validation key is the same (WSDL is unique and doesn't change across the ESB).
        // Service arcs are indexed by Service, so put this WS Instance under a WSServiceIndex
        // The context will take care of aggregating inbound WS/ESB instances based on preliminary server type information
        IAggregateTreeNode indexNode = (IAggregateTreeNode) probeArcNode.createChildNode(IndexData.SERVICE_INDEX);
        // Latency is rolled into both the service arc and its index, so the index holds the total
        // across all services under this probe arc.
        IAggregateTreeNode inboundServiceArcNode = (IAggregateTreeNode) indexNode.createChildNode(inboundData, context);

        // Optimization Hack.  We only aggregate a single latency value, and no child metrics.
        rollupLatency(inboundServiceArcNode, fragmentRecord, context);
        // Optimization Hack.  We only aggregate a single latency value, and no child metrics
        rollupLatency(indexNode, fragmentRecord, context);
    }

    /**
     * The target's latency child must resolve to an AggregateTimedRecord. The incoming record is
     * merged into it as is.
     */
    public static void rollupLatency(IAggregateTreeNode target, IRecord record, Context context) {
        ITreeNode latencyNode = target.createChildNode(MetricData.LATENCY_METRIC, context);
        AggregateTimedRecord latencyRecord = (AggregateTimedRecord) context.getRecord(latencyNode);
        latencyRecord.aggregate(record, context);
    }

    /**
     * A negative status means none was collected, so nothing is recorded. Otherwise every call
     * adds a 0 or 1 sample, so the ratios count every event. For example, 404 adds 1 to 3xx/4xx
     * and 0 to 5xx/6xx, while 200 adds 0 to both.
     */
    public static void rollupHttpStatus(ITreeNode node, int httpStatus, Context context, boolean need3xx4xx) {
        if (httpStatus >= 0) {
            if (need3xx4xx) {
                addChildMetric(node, MetricData.HTTP_STATUS_CODE_3XX_4XX_METRIC,
                        ((httpStatus >= 300) && (httpStatus < 500)) ? 1 : 0, context);
            }

            addChildMetric(node, MetricData.HTTP_STATUS_CODE_5XX_6XX_METRIC,
                    ((httpStatus >= 500) && (httpStatus < 700)) ? 1 : 0, context);
        }
    }

    /**
     * Aggregate incoming subtree latency to probegroup level.  Aggregate both interaction latency and
     * exclusive latency.
     */
    public static void aggregateChildren(IAggregateTreeNode fragmentNode, InstanceTreeNode instance,
                                         IAggregationContext context) {
        // Walks the instance subtree and merges each node into the matching aggregate node under
        // fragmentNode, recording both total and exclusive latency.
        new TreeTraversal(instance, new AggregateTreeNode.AggregateChildTreeTraverser(fragmentNode, context) {
            @Override
            protected void aggregateRecord(IAggregateTreeNode aggregateNode, ITreeNode treeNode) {

                // total interaction latency
                IAggregateTreeNode latencyNode =
                        (IAggregateTreeNode) aggregateNode.createChildNode(MetricData.LATENCY_METRIC, this.context);
                super.aggregateRecord(latencyNode, treeNode);

                // exclusive interaction latency
                IAggregateTreeNode exclusiveNode = (IAggregateTreeNode) aggregateNode.createChildNode(
                        MetricData.EXCLUSIVE_LATENCY_METRIC, this.context);
                IAggregateTimedRecord record = (IAggregateTimedRecord) exclusiveNode.getRecord();
                ITimedRecord incoming = (ITimedRecord) treeNode.getRecord();
                // Negative exclusive time is clamped to 0 before aggregation. Only the first
                // occurrence is logged, through the static flag, which is not synchronized.
                long exclusiveTime = incoming.getExclusiveTime();
                long exclusiveCpuTime = 0;
                if (exclusiveTime < 0) {
                    if (!loggedNegativeExclusiveLatency) {
                        loggedNegativeExclusiveLatency = true;
                        Loggers.CORRELATION
                                .warning("This message is logged only once. Encountered negative exclusive latency ("
                                        + exclusiveTime + ").  Replacing with zero. ");
                    }
                    exclusiveTime = 0;
                }
                if (incoming instanceof ICpuTimeRecord) {
                    exclusiveCpuTime = ((ICpuTimeRecord) incoming).getExclusiveCpuTime();
                }
                // Records one instance with exclusive CPU time. The CPU count is always 1, even
                // when the record has no CPU data and exclusiveCpuTime stays 0.
                record.aggregateInstance(exclusiveTime, 0, 0, exclusiveCpuTime, 1);
            }
        });
    }

    /**
     * Returns -1 when there is no status and the request is not definitely HTTP, 0 when it is HTTP
     * but has no status, and 666 for unparseable text. 3xx/4xx codes become 0 unless need3xx4xx is
     * set. For example, "404" gives 0 when need3xx4xx is false.
     */
    public static int collectedHttpStatus(String httpStatus, boolean isDefinitelyHttp, boolean need3xx4xx) {
        int result = -1;
        if ((httpStatus != null) && (httpStatus.length() > 0)) {
            result = 0;
            try {
                result = Integer.parseInt(httpStatus);
                if (!need3xx4xx && (300 <= result) && (result < 500)) {
                    result = 0;
                }
            } catch (NumberFormatException nfe) {
                // 666 falls inside the 500–699 range, so rollupHttpStatus counts an unparseable
                // status as a 5xx/6xx failure.
                result = 666; // marker for an unparseable status
            }
        } else if (isDefinitelyHttp) {
            result = 0; // transaction without HTTP Status; a GOOD event for failures
        }
        return result;
    }
}
