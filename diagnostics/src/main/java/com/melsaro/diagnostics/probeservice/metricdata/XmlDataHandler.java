/*
 * Accepts HTTP POSTs of metric XML, plain or gzip-compressed, and hands the stream to a shared
 * BaseXmlDataReader that reports parsed host and probe data back to this object through the
 * XmlDataReaderListener callbacks. Each callback builds a small tree (GroupBy root, then a host
 * node, or a probe group node and a probe node, then one metric node). For each valid metric it
 * aggregates a single record, passes the whole tree to the online cache as a bucket, and removes
 * the metric node again. After parsing, the response is held back for the configured pull interval
 * before "Success" is returned.
 */
package com.melsaro.diagnostics.probeservice.metricdata;

import com.melsaro.diagnostics.common.api.InstrumentationPoint;
import com.melsaro.diagnostics.common.data.graph.IAggregationContext;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateMetricRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.MetricData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.data.xml.BaseXmlDataReader;
import com.melsaro.diagnostics.common.data.xml.HostAttributes;
import com.melsaro.diagnostics.common.data.xml.MetricAttributes;
import com.melsaro.diagnostics.common.data.xml.MonitorAttributes;
import com.melsaro.diagnostics.common.data.xml.ProbeAttributes;
import com.melsaro.diagnostics.common.data.xml.ProbeGroupAttributes;
import com.melsaro.diagnostics.common.data.xml.XmlDataReaderListener;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.modules.webserver.AbstractWebServerModule;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.probeservice.OnlineCacheAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Handles HTTP posts of metrics XML and adds the parsed data into the online cache.
 */
public class XmlDataHandler extends AbstractHandler implements XmlDataReaderListener {
    /**
     * One static context shared by all instances and threads, used when creating metric nodes and
     * the probe-side nodes; the metric node's record is later cast to AggregateMetricRecord, so
     * this context must yield that record type for MetricData.
     */
    protected static final IAggregationContext AGGREGATION_CONTEXT = new AggregateTreeNode.MetricDataAwareAggregationContext();

    protected final OnlineCacheAdapter onlineCache;
    /**
     * Used as milliseconds by Thread.sleep; the constructor overwrites this default with the
     * probe_pull_interval property, which also defaults to 5000.
     */
    private long probeReturnInterval = 5000;
    /**
     * Null when application.name is not set; it is passed unchanged to updateBelongsToApplication
     * for every probe.
     */
    private String applicationKey;

    /**
     * One reader serves every request handled by this instance, so parse callbacks from all posts
     * arrive at the listener methods below.
     */
    protected BaseXmlDataReader baseXmlDataReader = null;

    public XmlDataHandler(IModule module,
                          BaseXmlDataReader baseXmlDataReader,
                          OnlineCacheAdapter onlineCache) {
        this.baseXmlDataReader = baseXmlDataReader;
        // Registration must happen before any parse call, otherwise parsed host and probe data
        // would never reach the online cache.
        this.baseXmlDataReader.addXmlDataReaderListener(this);
        this.onlineCache = onlineCache;

        probeReturnInterval = module.getModuleProperties().getTimeDurationProperty("probe_pull_interval", 5000);

        applicationKey = module.getModuleProperty("application.name", null);
    }

    @InstrumentationPoint(layer = "XML Parsing", layerType = "trended_method")
    public void handle(String pathInContext, Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {
        String errMsg = null;
        // Checks run in order: null request, then non-POST method, then content type; the content
        // type must equal "text/xml" or "application/gzip" exactly, so a value such as "text/xml;
        // charset=UTF-8" is rejected.
        if (request == null) {
            errMsg = "Invalid request: NULL when posting metrics data.";
        } else if (request.getMethod() == null || !request.getMethod().equalsIgnoreCase("POST")) {
            errMsg = "Invalid request type: " + request.getMethod() + " to post metrics data.";
        } else if ((!"text/xml".equals(request.getContentType())) && (!"application/gzip".equals(request.getContentType()))) {
            errMsg = "Invalid request content type:" + request.getContentType() + " to post metrics data.";
        }

        if (errMsg != null) {
            // The remote address can only be appended when a request exists; every rejection is
            // logged and answered with status 500.
            if (request != null) {
                errMsg += " Request Sent From " + request.getRemoteAddr();
            }
            InfrequentLogger.getInfrequentLogger(Loggers.DATAIN, errMsg, null, 300000).severe(errMsg);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errMsg);
            return;
        }

        InputStream is = request.getInputStream();

        String encoding = request.getHeader("Content-Encoding");
        // Decompression is chosen by the Content-Encoding header alone, so a body sent as
        // application/gzip without that header reaches the parser undecompressed.
        if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
            is = new GZIPInputStream(is);
        }
        try {
            // The reader consumes the stream; data gets into the cache only through the listener
            // callbacks, not through a return value.
            baseXmlDataReader.parse(is);
        } catch (XMLStreamException e) {
            // Only XMLStreamException is answered here; an IOException from reading or
            // decompressing propagates out of handle.
            Loggers.DATAIN.severe("Unable to parse XML Stream: " + e.getMessage());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error parsing metrics xml");
            return;
        }

        // hold the incoming connection for the duration defined by the
        // probe_pull_interval property unless the query parameter named
        // sleep is set to something other than true

        String sleep = request.getParameter("sleep");

        // A missing parameter or "true" in any case means wait; for example ?sleep=false returns
        // at once, while no parameter delays the reply by 5000 ms under the default interval. An
        // interrupt only shortens the wait, and the success reply is still sent.
        if (sleep == null || sleep.equalsIgnoreCase("true")) {
            try {
                Thread.sleep(probeReturnInterval);
            } catch (InterruptedException e) {
                Loggers.DATAIN.warning("Interrupted while waiting to send response");
            }
        }

        AbstractWebServerModule.sendHTMLResponse(HttpServletResponse.SC_OK, "Success", baseRequest, response);
    }

    private String getContentString(HttpServletRequest request) throws IOException {
        StringBuffer buf = new StringBuffer();
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(request.getInputStream())
        );
        String line = reader.readLine();
        while (line != null) {
            buf.append(line + "\n");
            line = reader.readLine();
        }
        request.getInputStream().close();
        return buf.toString();
    }

    /**
     * Host and GroupBy data are interned through the symbol manager, so the tree is built from the
     * instances the cache already holds. The tree is rebuilt on every call and never kept.
     */
    public void addHostAttributeData(HostAttributes hostAttribs, long time) {
        HostData hostData = hostAttribs.createHostData();
        hostData = (HostData) onlineCache.getSymbolManager().intern(hostData);

        GroupBy groupBy = new GroupBy("Default Client", "", GroupBy.MODE_AM);
        groupBy = (GroupBy) onlineCache.getSymbolManager().intern(groupBy);

        // The GroupBy and host nodes use DEFAULT_CREATOR, while each metric node uses
        // AGGREGATION_CONTEXT so that its record can be aggregated below.
        AggregateTreeNode groupByNode = new AggregateTreeNode(groupBy, AggregateTreeNode.DEFAULT_CREATOR);
        AggregateTreeNode hostNode = (AggregateTreeNode) groupByNode.createChildNode(hostData, AggregateTreeNode.DEFAULT_CREATOR);

        for (MetricAttributes metricAttribs : hostAttribs.metrics) {
            // An invalid metric is skipped without stopping the loop; its warning passes 3600000
            // ms as the logger interval.
            if (!metricAttribs.isValid()) {
                InfrequentLogger.getInfrequentLogger(Loggers.DATAIN,
                        "dropping metric from " + hostAttribs.name, null, 3600000). //one warning per hour
                        warning("Dropping metric received from " + hostAttribs.name + " that sent invalid metric data - " + metricAttribs);
                continue;
            }
            MetricData metricData = metricAttribs.createMetricData();

            ITreeNode metricNode = hostNode.createChildNode(metricData, AGGREGATION_CONTEXT);
            String dataSource = hostNode.getData().getName() + " metrics push";

            AggregateMetricRecord metricRecord = (AggregateMetricRecord) metricNode.getRecord();
            // Aggregating once into a fresh record gives the bucket this metric's value, count,
            // min, max and duration exactly as received.
            metricRecord.aggregate(metricAttribs.value, metricAttribs.count, metricAttribs.min,
                    metricAttribs.max, metricAttribs.duration);

            // A zero time is replaced by the first metric's timestamp and then stays fixed. For
            // example, with time 0 and metrics stamped 1000 and 2000, both buckets go in at 1000.
            if (time == 0) {
                time = metricAttribs.timestamp;
            }
            // The bucket passed in is the whole tree from the GroupBy root, and at this point it
            // holds only the current metric.
            onlineCache.addBucket(time, groupByNode, dataSource, null);
            // Removing the metric node keeps the next bucket to a single metric; without this,
            // earlier metrics would stay under the host node and be passed in again.
            hostNode.deleteChildNode(metricNode.getData());
        }
    }


    protected void addProbeMetricData(long time, ProbeAttributes probeAttribs,
                                      AggregateTreeNode groupByNode,
                                      AggregateTreeNode probeGroupNode,
                                      AggregateTreeNode probeNode, String dataSource) {
        // Same per-metric pattern as the host path, except each bucket always uses that metric's
        // own timestamp.
        for (MetricAttributes metricAttribs : probeAttribs.metrics) {
            if (!metricAttribs.isValid()) {
                InfrequentLogger.getInfrequentLogger(Loggers.DATAIN,
                        "Dropping metric from " + probeAttribs.name + " on " + probeAttribs.hostName,
                        null, 3600000). //one warning per hour
                        warning("Dropping metric received from " + probeAttribs.name + " on " +
                                probeAttribs.hostName + " that sent invalid metric data - " + metricAttribs);
                continue;
            }
            MetricData metricData = metricAttribs.createMetricData();

            ITreeNode metricNode = probeNode.createChildNode(metricData, AGGREGATION_CONTEXT);

            AggregateMetricRecord metricRecord = (AggregateMetricRecord) metricNode.getRecord();
            metricRecord.aggregate(metricAttribs.value, metricAttribs.count, metricAttribs.min,
                    metricAttribs.max, metricAttribs.duration);

            onlineCache.addBucket(metricAttribs.timestamp, groupByNode, dataSource, null);
            // The probe node must be left without metric children before the next iteration so
            // that each addBucket call carries one metric.
            probeNode.deleteChildNode(metricNode.getData());
        }
    }


    public void addMonitorAttributeDataByTime(MonitorAttributes monitorAttribs,
                                              ProbeGroupAttributes probeGroupAttributes, long time) {
        throw new UnsupportedOperationException();
    }

    public void addMonitorAttributeDataByTimeDelta(MonitorAttributes monitorAttribs,
                                                   ProbeGroupAttributes probeGroupAttributes, long delta) {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a fresh GroupBy, probe group and probe chain for each probe, with all nodes created
     * through AGGREGATION_CONTEXT, then delegates the metric loop to addProbeMetricData.
     */
    public void addProbeAttributeData(ProbeAttributes probeAttribs, ProbeGroupAttributes probeGroupAttributes,
                                      long time) {
        ISymbolManager symbolManager = onlineCache.getSymbolManager();

        ProbeGroupData probeGroupData = probeGroupAttributes.createProbeGroupData();
        ProbeData probeData = probeAttribs.createProbeData(symbolManager);
        probeData.updateBelongsToApplication(applicationKey);
        // Info entries are written to the reference node data from the symbol manager rather than
        // to the newly created probeData, so they land on the instance the manager keeps.
        ProbeData refProbeData = symbolManager.getReferenceNodeData(probeData);
        if ((probeAttribs.infos != null) && ! probeAttribs.infos.isEmpty()) {
            for (Map.Entry<String, String> entry : probeAttribs.infos.entrySet()) {
                NIIKey niiKey = NIIKey.get(entry.getKey());
                // Entries whose key maps to NIIKey.custom are skipped; every other entry is stored
                // with time 0L under its original key string.
                if ( niiKey != NIIKey.custom ) {
                    String value = entry.getValue();
                    refProbeData.setInfo(0L, entry.getKey(), value);
                }
            }
        }

        AggregateTreeNode groupByNode;
        // A non-empty runId selects a run-specific group (MODE_AD). Otherwise the default empty
        // group (MODE_AM) is used, the same one host data uses.
        if (probeAttribs.runId != null && probeAttribs.runId.length() > 0) {
            groupByNode = new AggregateTreeNode(new GroupBy("Default Client", probeAttribs.runId, GroupBy.MODE_AD),
                    AGGREGATION_CONTEXT);
        } else {
            groupByNode = new AggregateTreeNode(new GroupBy("Default Client", "", GroupBy.MODE_AM),
                    AGGREGATION_CONTEXT);
        }

        AggregateTreeNode probeGroupNode = (AggregateTreeNode) groupByNode.createChildNode(probeGroupData,
                AGGREGATION_CONTEXT);
        AggregateTreeNode probeNode = (AggregateTreeNode) probeGroupNode.createChildNode(probeData,
                AGGREGATION_CONTEXT);
        // The bucket source name combines the probe name and host name through ProbeInfo, followed
        // by " metrics push".
        String dataSource = ProbeInfo.getProbeLogName(probeAttribs.name, probeAttribs.hostName) + " metrics push";

        addProbeMetricData(time, probeAttribs, groupByNode, probeGroupNode, probeNode, dataSource);
    }
}
