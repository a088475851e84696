package com.melsaro.opal.capture;

import com.melsaro.appcritic.io.LayersTrend;
import com.melsaro.appcritic.io.ProbeStatus;
import com.melsaro.appcritic.web.IAppCriticData;
import com.melsaro.appcritic.web.IThreadTool;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.AggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootAggregateRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.data.graph.node.HostData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.util.MutableLong;
import com.melsaro.opal.capture.inst.CaptureLocation;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The probe's profile data, served by the profiler functions of its web server: the method
 * timings the capture module recorded for the woven methods. The probe keeps one slice, so the
 * slice argument of the requests selects nothing.
 */
public class CapturedProfileData implements IAppCriticData {

    private static final long NANOS_PER_MICRO = 1000L;

    private final CaptureModule captureModule;
    private final MethodCapture methodCapture;
    private final ObjectContext objectContext;
    /** Calls, total time and exceptions of each method and call tree node when the profile data was last reset. */
    private final Map<MethodTimings, long[]> resetBaseline = new HashMap<MethodTimings, long[]>();
    /** Time spent in each layer, by period of the last minute (microseconds). */
    private final LayersTrend layersTrend = new LayersTrend();
    /** Total time (microseconds) of each layer's calls when the layer trend was last requested. */
    private final Map<String, Long> layerTotals = new HashMap<String, Long>();
    /** Whether the layer trend has been requested before. */
    private boolean trendStarted;

    public CapturedProfileData(CaptureModule captureModule, MethodCapture methodCapture) {
        this.captureModule = captureModule;
        this.methodCapture = methodCapture;
        this.objectContext = (ObjectContext) captureModule.getObjectByName("objectContext");
    }

    public Serializable getAvailableSlices() {
        return new ArrayList();
    }

    /**
     * The call tree of the woven methods under the probe's node: the outermost woven calls of the
     * threads (the roots), each with the woven calls made inside it. A node's record holds the
     * calls, the total, shortest and longest time (microseconds) and the calls that ended with an
     * exception since the last reset. Shortest and longest time cover all the calls captured. A
     * root's record also lists its slowest calls since the last reset.
     */
    public Serializable getMethodsData(String slice) {
        RootList rootList = new RootList(new ProbeData(getProbeID(), ProbeData.JAVA_PROBE_TYPE_NAME, getHost()));
        addCalls(rootList.getRoots(), rootList, methodCapture.getCallTree());
        return rootList;
    }

    private void addCalls(ITreeNode parent, RootList rootList, List<MethodTimings> calls) {
        for (MethodTimings timings : calls) {
            long[] since = sinceReset(timings);
            if (since[0] == 0) {
                continue;
            }
            CaptureLocation location = timings.getLocation();
            ITreeNode node = parent.createChildNode(new MethodData(location.getClassName(), location.getMethodName(),
                    location.getMethodDescriptor(), new LayerData(location.getLayer())), rootList);
            ((AggregateTimedRecord) node.getRecord()).aggregate(
                    since[1] / NANOS_PER_MICRO, since[0], since[2], 0,
                    toMicros(timings.getMinNanos()), toMicros(timings.getMaxNanos()), 0, 0, 0);
            if (parent == rootList.getRoots()) {
                for (InstanceTreeNode call : timings.getSlowestCalls()) {
                    InstanceTreeNode instance = new InstanceTreeNode();
                    instance.instance(node.getData(), call);
                    ((RootAggregateRecord) node.getRecord()).addWorstInstance(instance);
                }
            }
            addCalls(node, rootList, timings.getCallees());
        }
    }

    private static int toMicros(long nanos) {
        return (int) Math.min(Integer.MAX_VALUE, nanos / NANOS_PER_MICRO);
    }

    /**
     * Calls, total time and exception count of a method since the last reset.
     */
    private long[] sinceReset(MethodTimings timings) {
        long[] now = {timings.getCount(), timings.getTotalNanos(), timings.getExceptionCount()};
        synchronized (resetBaseline) {
            long[] base = resetBaseline.get(timings);
            if (base != null) {
                for (int i = 0; i < now.length; i++) {
                    now[i] -= base[i];
                }
            }
        }
        return now;
    }

    private static HostData getHost() {
        String hostName = ManagementFactory.getRuntimeMXBean().getName();
        hostName = hostName.substring(hostName.indexOf('@') + 1);
        return new HostData(hostName, ManagementFactory.getOperatingSystemMXBean().getName(), "", "Default");
    }

    /**
     * One record per SQL the woven JDBC execute methods ran since the last reset, named by the SQL:
     * its calls, time (microseconds) and the calls that ended with an exception.
     */
    public Serializable getTopNSQLData(String slice) {
        return objectContext.getTopNSQL();
    }

    /**
     * Calls that ended with an exception since the last reset, by woven method
     * (&lt;class&gt;.&lt;method&gt;).
     */
    public Serializable getExceptions(String slice) {
        HashMap<String, MutableLong> exceptions = new HashMap<String, MutableLong>();
        for (MethodTimings timings : methodCapture.getMethodTimings()) {
            long count = sinceReset(timings)[2];
            if (count > 0) {
                CaptureLocation location = timings.getLocation();
                exceptions.put(location.getClassName() + "." + location.getMethodName(), new MutableLong(count));
            }
        }
        return exceptions;
    }

    /**
     * The time spent in each layer's woven methods over the last minute, in the trend's periods:
     * the own time (less that of the woven calls made inside) of their calls that ended since the
     * previous request is counted as spent just before this one, so the layers add up to the time
     * of the outermost calls.
     */
    public Serializable getLayerTrend(String slice) {
        Map<String, Long> totals = new HashMap<String, Long>();
        for (MethodTimings timings : methodCapture.getMethodTimings()) {
            String layer = timings.getLocation().getLayer();
            Long total = totals.get(layer);
            totals.put(layer, ((total == null) ? 0L : total) + timings.getOwnNanos() / NANOS_PER_MICRO);
        }
        long now = System.currentTimeMillis() * 1000L;
        synchronized (layersTrend) {
            for (Map.Entry<String, Long> entry : totals.entrySet()) {
                Long before = layerTotals.put(entry.getKey(), entry.getValue());
                // calls made before the first request for the trend are not counted
                long spent = entry.getValue() - ((before != null) ? before : trendStarted ? 0L : entry.getValue());
                LayersTrend.Layer layer = layersTrend.getLayer(entry.getKey());
                layer.enterLayer(now - spent);
                layer.exitLayer(now - spent, now);
            }
            trendStarted = true;
        }
        return layersTrend;
    }

    public Serializable getTransactionTypeTrend(String slice) {
        return null;
    }

    public Serializable getLWMDData() {
        return null;
    }

    public void manualLWMDBaseline() {
    }

    public void resetProfileData() {
        synchronized (resetBaseline) {
            resetBaseline(methodCapture.getMethodTimings());
            resetBaseline(methodCapture.getCallTree());
        }
        for (MethodTimings root : methodCapture.getCallTree()) {
            root.clearSlowestCalls();
        }
        objectContext.resetSQL();
    }

    /** Takes the calls, total time and exceptions of the given timings and their callees as the baseline. */
    private void resetBaseline(List<MethodTimings> timingsList) {
        for (MethodTimings timings : timingsList) {
            resetBaseline.put(timings, new long[] {timings.getCount(), timings.getTotalNanos(), timings.getExceptionCount()});
            resetBaseline(timings.getCallees());
        }
    }

    /**
     * The capture events dropped because the sender's buffer was full; the probe holds no
     * licence, so it runs in trial mode.
     */
    public Serializable getProbeStatus() {
        CaptureEventSender sender = captureModule.getEventSender();
        return new ProbeStatus((sender == null) ? 0 : sender.getDroppedEventCount(), true);
    }

    /**
     * The probe loads no metric collectors.
     */
    public Serializable getMetricsData() {
        return new ArrayList();
    }

    /**
     * Capture does not depend on requests, so the time of the last one is not kept.
     */
    public void updateLastRequestTime() {
    }

    /**
     * Woven methods are always captured.
     */
    public void startCaptureIfNeeded() {
    }

    public IThreadTool getThreadToolInterface() {
        return null;
    }

    public String getProbeID() {
        return captureModule.getProbeId();
    }
}
