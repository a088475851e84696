/*
 * Collects per-request metric samples into counters per probe and per server request, and
 * periodically hands them to the metrics flushable queue. aggregateInstance finds or creates a
 * ProbeRawMetrics keyed by a hash of the probe's name and application, and that object classifies
 * the HTTP status and adds the sample to a ServerRequestMetrics record keyed by srId. A scheduled
 * task calls periodicFlush, which swaps the probe map under the cache's lock, resets srCount, and
 * wraps every collected probe's ProbeMetrics in one MetricsContainer. Static properties fix the
 * flush rate and request cap at construction, while the dynamic-properties callback toggles two
 * aggregation flags at runtime.
 */
package com.melsaro.neptune.capture.correlation;

import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.WebServiceData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager;
import com.melsaro.diagnostics.common.util.DynamicPropertiesUtil;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.probe.IMainModule;
import com.melsaro.diagnostics.probe.ProbeId;
import com.melsaro.neptune.capture.metrics.IMetricsRawData;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsAgg;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.MetricsContainer;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ProbeMetaData;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ProbeMetrics;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ServerRequestMetaData;
import com.melsaro.neptune.common.serialization.thrift.metrics.beans.ServerRequestMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerRequestMetricsCache implements DynamicPropertiesUtil.Listener{

    //
    // configuration properties
    //
    private volatile int flushRate = 30;
    /**
     * Cap on distinct server-request records; once srCount reaches it, samples for new probes or
     * new srIds are dropped with a throttled severe log until the next flush resets the count.
     */
    private volatile int maxSRCount = 1000; // max number of server requests can be stored in this cache until we start to loose data...
    /**
     * Incremented once per new ServerRequestMetrics record and reset to zero by periodicFlush, so
     * the cap applies per flush period rather than for the cache's lifetime.
     */
    private volatile int srCount = 0;
    /**
     * When false, isTopLevelTxn always answers true, so every sample lands in the external bucket
     * regardless of transaction identifiers.
     */
    private volatile boolean enableAggregationByTopLevelFragment = true;
    /**
     * When false, 3XX and 4XX statuses are folded into the 5XX/6XX error count instead of being
     * kept separately.
     */
    private volatile boolean enable3XX4XXErrors = true;
    /**
     * Milliseconds between repeated "too many server requests" messages; the default is 900000, or
     * 15 minutes.
     */
    private volatile long infrequentLoggerInterval = 15 * 60 * 1000; //15min

    /**
     * Replaced wholesale on every flush, so it must only be read or swapped while holding this
     * object's lock.
     */
    private Map<Long, ProbeRawMetrics> probeRawMetrics;
    IFlushableQueue theQueue;


    /**
     * Reads the static properties before scheduling the flush task, so the scheduler receives the
     * configured, clamped flush rate rather than the default of 30.
     */
    public ServerRequestMetricsCache(IFlushableQueueManager qManager, PropertiesUtil properties, IMainModule mainModule) {
        // The queue is looked up once, per probe id of the main module, and reused by every flush.
        theQueue = qManager.getFlushableQueue(IFlushableQueue.FlushableQueueName.Metrics, mainModule.getProbeId().getId());
        probeRawMetrics = new HashMap<Long, ProbeRawMetrics>();
        readStaticProperties(properties);

        Runnable flushTask = new Runnable() {
            public void run() {
                periodicFlush();
            }
        };

        // The anonymous task only forwards to periodicFlush, which is the sole place the probe map
        // is drained.
        InfrequentEventScheduler.getSharedInstance().addEvent(flushTask, flushRate, false, System.currentTimeMillis());
    }

    /**
     * The flush rate is read as a duration in milliseconds and converted to whole seconds; values
     * under 5 are raised to 5, so a setting of 2000 ms gives 2, then 5.
     */
    private void readStaticProperties(PropertiesUtil properties) {
        //
        // read configuration properties
        //
        int rate = (int) (properties.getTimeDurationProperty("cache.trends.flush.rate", flushRate * 1000) / 1000L);

        if (rate < 5) {
            rate = 5;
        }
        flushRate = rate;

        // The logger interval stays in milliseconds, unlike the flush rate, because it is passed
        // straight to InfrequentLogger.
        infrequentLoggerInterval = properties.getTimeDurationProperty("max.sr.count.logger.interval", infrequentLoggerInterval);
        maxSRCount = properties.getProperty("max.sr.count", maxSRCount);
    }


    /**
     * Callback from the dynamic properties utility; each flag keeps its current value as the
     * default when the property is absent.
     */
    public void propertiesChanged(DynamicPropertiesUtil properties) {
        enableAggregationByTopLevelFragment = properties.getProperty("aggregate.fragments.by.top_level", enableAggregationByTopLevelFragment);
        enable3XX4XXErrors = properties.getProperty("enable.3xx_4xx.metrics", enable3XX4XXErrors);
    }

    /**
     * No work is needed after a scan; only propertiesChanged updates state.
     */
    public void propertiesScanned(DynamicPropertiesUtil properties) {

    }

    /**
     * Returns the probe's record, creating it only while below the request cap; a null result
     * tells aggregateInstance to drop the sample.
     */
    private ProbeRawMetrics fetchProbeData(ProbeData probeData) {
        ProbeRawMetrics currentProbeRawMetrics;

        //
        // calculate the probe id
        //
        long probeUID = probeUid(probeData);

        //
        // try to find the probe record
        //
        synchronized (this) {
            currentProbeRawMetrics = probeRawMetrics.get(probeUID);
            // An existing probe record is returned even at the cap, because the per-request check
            // inside ProbeRawMetrics handles new srIds separately.
            if (null == currentProbeRawMetrics && srCount < maxSRCount) {
                //
                // no record for this probe - create a new one
                //
                currentProbeRawMetrics = new ProbeRawMetrics(probeData);

                probeRawMetrics.put(probeUID, currentProbeRawMetrics);
            }
        }

        return currentProbeRawMetrics;
    }

    /**
     * Entry point for each sample: resolve the probe record, then delegate the per-request
     * aggregation to it.
     */
    public void aggregateInstance(IMetricsRawData instance) {
        //
        // add the instance raw data
        //

        //
        // try to find the probe record
        //
        ProbeRawMetrics currentProbeRawMetrics = fetchProbeData(instance.getProbeData());

        // Null means the probe was unknown and the cap was already reached; the message text
        // doubles as the throttling key, so one message per interval is logged for a given cap
        // value.
        if (null == currentProbeRawMetrics) {
            String key = "ServerRequestMetricsCache - Too many server requests are waiting to be aggregated - can't aggregate more than " +
                    maxSRCount + " SRs. Dropping...";
            InfrequentLogger.getInfrequentLogger(Loggers.CORRELATION, key, null, infrequentLoggerInterval).severe(key);
            return;
        }

        currentProbeRawMetrics.aggregateInstance(instance);
    }


    /**
     * Only the probe name and owning application vary in the ProbeId; the other fields are fixed,
     * so two ProbeData objects with the same name and application share one record and one uid.
     */
    private long probeUid(ProbeData probe) {
        ProbeId probeId = new ProbeId(probe.getName(), "", "", ProbeData.JAVA_PROBE_TYPE, "", probe.getBelongsToApplication(), "");
        return probeId.getLongHash();
    }

    /**
     * Periodically send the data
     */
    public void periodicFlush() {
        //
        // swap maps atomically
        //
        Map<Long, ProbeRawMetrics> freshData = new HashMap<Long, ProbeRawMetrics>();
        // Holds the map that was live until the swap; after the swap it is no longer reachable
        // through probeRawMetrics.
        Map<Long, ProbeRawMetrics> matureData;

        synchronized (this) {
            // Swapping inside the lock means new samples go to the fresh map while the mature one
            // is serialized outside the lock.
            matureData = probeRawMetrics;
            probeRawMetrics = freshData;
            srCount = 0;
        }

        if (matureData.size() > 0) {
            //
            // time stamp marks the start of the flushed period
            //
            long timestamp = System.currentTimeMillis() - (flushRate * 1000);

            // The timestamp is backdated by one flush period, so with a 30-second rate a flush at
            // time T reports T minus 30000 ms as the start of the period.
            prepareAndSendData(timestamp, matureData);
        }
    }

    /**
     * Builds one ProbeMetrics per probe and sends them together as a single container on the
     * metrics queue.
     */
    private void prepareAndSendData(long timestamp, Map<Long, ProbeRawMetrics> allRawMetrics) {
        //
        // insert all probes into a container
        //
        List<ProbeMetrics> allMetrics = new ArrayList<ProbeMetrics>();
        // The loop variable shadows the field of the same name; it iterates the mature map passed
        // in, not the live one.
        for (ProbeRawMetrics probeRawMetrics : allRawMetrics.values()) {
            allMetrics.add(probeRawMetrics.flush(timestamp));
        }

        //
        // create a data object that contain all of the trends
        //
        MetricsContainer metricsContainer = new MetricsContainer(allMetrics);

        // Nothing is added when the mature map is empty, because periodicFlush skips this call in
        // that case.
        theQueue.add(metricsContainer);
    }


    /**
     * Prints each probe's metadata and every request's external and internal aggregates to
     * standard output for debugging.
     */
    private static void dumpMetricsContainer(MetricsContainer container) {
        System.out.println("--------- MetricsContainer dump:");
        for (ProbeMetrics psrm : container.getProbeMetricsContainer()) {
            System.out.println("----------- ProbeMetrics:");
            System.out.println("-------------- probeUid = " + psrm.getProbeMetaData().getProbeUid());
            System.out.println("------------- probeName = " + psrm.getProbeMetaData().getProbeName());
            System.out.println("------------------ host = " + psrm.getProbeMetaData().getProbeHost());
            System.out.println("------------- timestamp = " + psrm.getTimestamp());
            System.out.println("------------- server request list: " + psrm.getServerRequestsList().size() + " elements");
            for (ServerRequestMetrics srm : psrm.getServerRequestsList()) {
                System.out.println("--------------- srId = " + srm.getSrMetaData().getSrId());
                System.out.println("------------- srName = " + srm.getSrMetaData().getSrName());
                System.out.println("-------------- srUri = " + srm.getSrMetaData().getSrURI());
                System.out.println("--------------- external metrics:");
                dumpTrendMetrics(srm.getExternalMetrics());
                System.out.println("--------------- internal metrics:");
                dumpTrendMetrics(srm.getInternalMetrics());
            }
        }

        System.out.println("--------- SRMetricsContainer end");
    }


    /**
     * Latency here is the running sum, so an average would be latency divided by count.
     */
    private static void dumpTrendMetrics(MetricsAgg trend) {
        System.out.println("----------------- count = " + trend.getLatencyCount());
        System.out.println("----------------- latency = " + trend.getLatency());
        System.out.println("----------------- #exceptions = " + trend.getExceptionsCount());
        System.out.println("----------------- #5XX6XXerrors = " + trend.getErrors5XX6XX());
        System.out.println("----------------- #3XX4XXerrors = " + trend.getErrors3XX4XX());
    }


    //
    // raw data per actual monitored probe (usually a JVM).
    //
    class ProbeRawMetrics {
        /**
         * Kept so flush can rebuild the probe uid, name, type and host for the outgoing metadata.
         */
        ProbeData probeData;
        /**
         * One record per srId; records accumulate until the enclosing cache drops this whole
         * object at flush.
         */
        private Map<Long/*srId*/, ServerRequestMetrics> metricsPerSR;


        ProbeRawMetrics(ProbeData probeData) {
            this.probeData = probeData;
            metricsPerSR = new HashMap<Long, ServerRequestMetrics>();
        }

        /**
         * Maps the status string to an int: null or empty gives 0, "404" gives 404, and a
         * non-numeric value such as "abc" gives -1.
         */
        public int parseHttpStatus(IMetricsRawData instance) {
            int result = 0;
            String httpStatus = instance.getHttpErrorCode();

            if(httpStatus != null && httpStatus.length() > 0) {
                try {
                    result = Integer.parseInt(httpStatus);
                } catch(NumberFormatException nfe) {
                    // Negative one is counted as a 5XX/6XX error by get5XX6XXErrorCount.
                    result = -1; //indicates no success - so at least we'll count errors
                }
            }

            return result;
        }

        /**
         * Returns 1 for -1 or any status of 500 and above, otherwise 0; a status of 0 from a
         * missing code counts as no error.
         */
        public int get5XX6XXErrorCount(int httpStatus) {
            if(httpStatus == -1 || httpStatus >= 500) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Returns 1 only for statuses 300 through 499, so 0 and -1 never count here.
         */
        public int get3XX4XXErrorCount(int httpStatus) {
            if(httpStatus >= 300 && httpStatus < 500) {
                return 1;
            } else {
                return 0;
            }

        }

        /**
         * A sample counts as top-level, and therefore external, unless aggregation by top-level
         * fragment is enabled and it carries start or topology identifiers.
         */
        private boolean isTopLevelTxn(IMetricsRawData instance) {
            //default value
            boolean result = true;

            //now see if aggregation by top level txn is relevant at all
            if(enableAggregationByTopLevelFragment) {
                //prefer the business transaction start identifiers, fall back to the topology identifiers
                String startTxnIdentifiers = instance.getBizTxnStartIdentifiers();
                // The topology identifiers are consulted only when the business start identifiers
                // are null; an empty string still counts as present.
                if(startTxnIdentifiers == null) {
                    startTxnIdentifiers = instance.getTopologyIdentifiers();
                }

                // A non-null identifier string marks the sample as internal.
                if(startTxnIdentifiers != null) {
                    //should be null for TLT to have stats so if not null then keep it in internal
                    result = false;
                }
            }
            return result;
        }

        /**
         * Computes error counts outside the lock, then creates or updates the request record and
         * adds the sample to one bucket while holding this probe record's lock.
         */
        void aggregateInstance(IMetricsRawData instance) {
            //
            // get the instance info
            //
            FragmentData fragmentData = instance.getFragmentData();
            String srUrl = fragmentData.getUri();
            long srId = instance.getSrId();
            int nExceptions = instance.getExceptionCount();
            long latency = instance.getLatency();

            //
            //need to translate this from string
            //if the error code can't be parsed then use the -1 value, treat as no success
            //
            int httpStatus = parseHttpStatus(instance);

            // The two counts are each 0 or 1 and never both 1, since the status ranges do not
            // overlap.
            int n5XX6XXErrors = get5XX6XXErrorCount(httpStatus);
            int n3XX4XXErrors = get3XX4XXErrorCount(httpStatus);

            //
            // check configuration property that decides if 3XX & 4XX errors are to be displayed separately
            // 
            if(!enable3XX4XXErrors) {
                //not displayed separately - count 3XX & 4XX errors as 5XX & 6XX errors
                n5XX6XXErrors += n3XX4XXErrors;
                // Example with folding enabled: status 404 starts as 0 and 1, and ends as 1 and 0.
                n3XX4XXErrors = 0;
            }

            //
            // get or create the server request record
            //
            synchronized (this) {

                // An existing record is always updated, even when srCount has reached the cap;
                // only new srIds are rejected.
                ServerRequestMetrics record = metricsPerSR.get(srId);
                if (null == record) {
                    //
                    // check that number of Server request does not overflow.
                    //
                    if (srCount >= maxSRCount) {
                        String key = "ServerRequestMetricsCache - Too many server requests are waiting to be aggregated - can't aggregate more than " +
                                maxSRCount + " SRs. Dropping...";
                        InfrequentLogger.getInfrequentLogger(Loggers.CORRELATION, key, null, infrequentLoggerInterval).severe(key);
                        return;
                    }

                    //
                    // no record for this SR - create a new one
                    //
                    ServerRequestMetaData metaData = new ServerRequestMetaData(srId, fragmentData.getDisplayName(), fragmentData.getFragmentTypeCache());
                    // The URI comes from the fragment of the first sample seen for this srId;
                    // later samples with the same srId do not change it.
                    metaData.setSrURI(srUrl);
                    // Casting to Object lets the instanceof check compile even if FragmentData and
                    // WebServiceData are not statically related.
                    if ((Object) fragmentData instanceof WebServiceData) {
                        WebServiceData wsd = (WebServiceData) (Object) fragmentData;
                        if (null != wsd.getWebServiceName()) {
                            metaData.putToAttributes("name", wsd.getWebServiceName());
                        }
                        if (null != wsd.getWebServiceOperation()) {
                            metaData.putToAttributes("operation", wsd.getWebServiceOperation());
                        }
                        if (null != wsd.getWebServicePort()) {
                            metaData.putToAttributes("port", wsd.getWebServicePort());
                        }
                        if (null != wsd.getWebServiceNamespace()) {
                            metaData.putToAttributes("namespace", wsd.getWebServiceNamespace());
                        }
                    }

                    // Both buckets start as empty aggregates, so whichever bucket a sample never
                    // reaches stays at zero.
                    record = new ServerRequestMetrics(metaData, new MetricsAgg(), new MetricsAgg());

                    metricsPerSR.put(srId, record);

                    // This increment counts against the same limit that fetchProbeData checks
                    // before creating probe records.
                    ++srCount;
                }

                //
                // aggregate the raw data
                //
                if(isTopLevelTxn(instance)) {
                    //assume will have external
                    aggregateMetrics(record.getExternalMetrics(), latency, nExceptions, n5XX6XXErrors, n3XX4XXErrors);
                } else {
                    //assume will have internal
                    aggregateMetrics(record.getInternalMetrics(), latency, nExceptions, n5XX6XXErrors, n3XX4XXErrors);
                }
            }
        }


        /**
         * Adds one sample to a bucket: count rises by 1 and latency, exceptions and both error
         * counts are summed, so a bucket holds totals rather than averages.
         */
        private void aggregateMetrics(MetricsAgg trend,
                                      long latency,
                                      int nExceptions,
                                      int nErrors5XX6XX, 
                                      int nErrors3XX4XX) {
            // Example: a bucket holding count 2 and latency 300 that receives latency 100 becomes
            // count 3 and latency 400.
            trend.setLatencyCount(trend.getLatencyCount() + 1);
            trend.setLatency(trend.getLatency() + latency);
            trend.setExceptionsCount(trend.getExceptionsCount() + nExceptions);
            trend.setErrors5XX6XX(trend.getErrors5XX6XX() + nErrors5XX6XX);
            trend.setErrors3XX4XX(trend.getErrors3XX4XX() + nErrors3XX4XX);
        }


        /**
         * Collects this probe's request records into a list under the lock and wraps them with
         * metadata and the period start timestamp.
         */
        ProbeMetrics flush(long timestamp) {
            // 
            // insert all SR into a list
            // 
            List<ServerRequestMetrics> fragments = new ArrayList<ServerRequestMetrics>();
            // The list holds the same record objects, not copies, so it reflects whatever has been
            // aggregated into them.
            synchronized (this) {
                for (ServerRequestMetrics record : metricsPerSR.values()) {
                    fragments.add(record);
                }
            }

            //
            // create a data object that contain all of the trends
            //
            ProbeMetaData metaData = new ProbeMetaData(probeUid(probeData), probeData.getName(), probeData.getTypeId());
            // The host is set separately because the metadata constructor takes only uid, name and
            // type.
            metaData.setProbeHost(probeData.getHostName());
            return new ProbeMetrics(metaData, timestamp, fragments);
        }

        /**
         * Logs only the external count and latency for each request, at severe level, for
         * diagnostics.
         */
        private void dumpAllToLog() {
            Loggers.CORRELATION.severe("ServerRequestMetricsCache.dumpAllToLog");
            for (ServerRequestMetrics metrics : metricsPerSR.values()) {
                Loggers.CORRELATION.severe("sr id = '" + metrics.getSrMetaData().getSrId() + "'");
                Loggers.CORRELATION.severe("count = '" + metrics.getExternalMetrics().getLatencyCount() + "'");
                Loggers.CORRELATION.severe("latency = '" + metrics.getExternalMetrics().getLatency() + "'");
            }
        }
    }

}
