/*
 * Counts distinct command fragments found in aggregated transactions and appends a text record of
 * them to fragments.txt in the working directory. txnAggregation walks a transaction's probe
 * children and their fragment children, turning each fragment instance into a command-string name.
 * That name is looked up in the shared fragments map, or given a new FragmentMetrics entry with
 * the next sequential id and its own registered counter. The constructor truncates fragments.txt
 * and writes a header, so records always follow it. The profiler's monitor guards the map, the id
 * sequence, lastFragmentLogTime and the file writes.
 */
package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.annotation.PicoReference;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.monitoring.IMetricProvider;
import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.monitoring.LongCounterMetric;
import com.melsaro.diagnostics.common.modules.monitoring.MapMetric;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.MethodInfoTable;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.symboltable.IStringSymbolTable;
import com.melsaro.diagnostics.ec.api.IFragmentNode;
import com.melsaro.diagnostics.ec.api.ITxnNode;
import com.melsaro.diagnostics.ec.logging.LoggerCategories;
import com.melsaro.diagnostics.ec.resources.ResourceManagerKey;
import com.melsaro.diagnostics.ec.tree.FragmentAggregateNode;
import com.melsaro.diagnostics.ec.tree.FragmentInstanceNode;
import com.melsaro.diagnostics.ec.tree.ProbeNode;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ApplicationProfiler implements IMetricProvider {

    private static final String METRIC_DESCRIPTION_FRAGMENT_UNIQUE = "metric.description.applicationprofiler.fragment.uniqie";
    private static final String METRIC_DESCRIPTION_FRAGMENT_INSTANCE_COUNT = "metric.description.applicationprofiler.fragment.instance_count";

    /**
     * Static, so all profiler instances share one resource manager for the metric description
     * strings.
     */
    static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);

    @PicoReference
    private final IMonitor monitor;

    /**
     * Keyed by fragment command string, with FragmentMetrics values; this same map object is
     * handed to the "unique fragments" MapMetric in the constructor.
     */
    private Map fragments;
    /**
     * Starts at 1 and is only advanced under the profiler lock, so ids are never handed out twice.
     */
    private int nextFragmentId;

    private Logger logger;

    private boolean logAllFragments;
    /**
     * Long.MIN_VALUE means no fragment record has been written yet, so the first record gets no
     * gap line before it.
     */
    private long lastFragmentLogTime;

    @PicoConstructor
    public ApplicationProfiler(final PropertiesUtil properties, final IMonitor monitor) {
        this.monitor = monitor;
        this.fragments = new HashMap();
        this.nextFragmentId = 1;
        this.lastFragmentLogTime = Long.MIN_VALUE;

        logger = LoggerManager.getLogger(LoggerCategories.LOG_CATEGORY_APPLICATION_PROFILE);
        // Defaults to false, in which case only the first instance of each distinct fragment name
        // is written to the file.
        logAllFragments = properties.getProperty("application.profiler.log.all.fragments", false);

        monitor.addMetric(ApplicationProfiler.this, new MapMetric("", "unique fragments", resourceManager.getString(METRIC_DESCRIPTION_FRAGMENT_UNIQUE),
                fragments));

        // HACK: log the start of this run to the local fragments file

        try {
            OutputStreamWriter writer;

            // append=false truncates the file each time a profiler is constructed; the relative
            // name resolves against the process working directory.
            writer = new OutputStreamWriter(new FileOutputStream("fragments.txt", false));
            writer.write("/* ApplicationProfiler log (log.all.fragments=");
            writer.write(Boolean.toString(logAllFragments));
            writer.write(") */\n");
            writer.close();
        } catch (Exception e) {
            logger.severe("error writing profiler header", e);
        }
    }

    // =========================================================================
    // Public Methods
    // =========================================================================

    public String getMetricProviderName() {
        return "app profiler";
    }

    /**
     * Expects two levels below the transaction: every child is cast to ProbeNode, and each probe
     * child is an IFragmentNode. Fragment nodes of any other type are skipped.
     */
    public void txnAggregation(ITxnNode txn, IStringSymbolTable symbolTable, TxnInfoTable txnInfoTable) {
        Iterator probeIterator;

        probeIterator = txn.childIterator();

        while (probeIterator.hasNext()) {
            ProbeNode probeNode;
            Iterator fragmentIterator;

            probeNode = (ProbeNode) probeIterator.next();

            fragmentIterator = probeNode.childIterator();

            while (fragmentIterator.hasNext()) {
                IFragmentNode fragment;

                fragment = (IFragmentNode) fragmentIterator.next();

                if (fragment instanceof FragmentInstanceNode) {
                    // The probe's own symbol table and method table go along with the global ones
                    // so the command string can resolve ids local to that probe.
                    fragmentAggregation((FragmentInstanceNode) fragment, symbolTable, probeNode.getProbeInfo().symbolTable,
                            txnInfoTable, probeNode.getProbeInfo().methodInfoTable);
                } else if (fragment instanceof FragmentAggregateNode) {
                    fragmentReaggregation((FragmentAggregateNode) fragment, symbolTable, probeNode.getProbeInfo().symbolTable,
                            txnInfoTable, probeNode.getProbeInfo().methodInfoTable);
                }
            }
        }
    }

    private void fragmentAggregation(FragmentInstanceNode fragment, IStringSymbolTable globalSymbolTable,
            IStringSymbolTable probeSymbolTable, TxnInfoTable txnInfoTable, MethodInfoTable methodInfoTable) {
        StringBuffer fragmentNameBuf;
        String fragmentName;
        FragmentMetrics fragmentMetrics;

        fragmentNameBuf = new StringBuffer();
        // The key is the fragment's rendered command text, so two instances that render
        // identically share one metrics entry and one id.
        fragment.appendCommandString(fragmentNameBuf, 0, globalSymbolTable, probeSymbolTable, txnInfoTable, methodInfoTable);
        fragmentName = fragmentNameBuf.toString();

        // The lock makes the get-then-put atomic across aggregation threads, so each name gets
        // exactly one FragmentMetrics and one id.
        synchronized (this) {
            fragmentMetrics = (FragmentMetrics) fragments.get(fragmentName);

            if (null == fragmentMetrics) {

                // Post-increment: the first new fragment gets id 1, the next id 2, and so on.
                fragmentMetrics = new FragmentMetrics(nextFragmentId++, fragmentName, fragment);

                fragments.put(fragmentName, fragmentMetrics);
            }
        }

        // Called outside the map lock; addFragment takes the profiler lock itself only when it
        // writes to the file.
        fragmentMetrics.addFragment(fragment);
    }

    private void fragmentReaggregation(FragmentAggregateNode fragment, IStringSymbolTable globalSymbolTable,
            IStringSymbolTable probeSymbolTable, TxnInfoTable txnInfoTable, MethodInfoTable methodInfoTable) {
    }

    // =========================================================================
    // Inner Classes
    // =========================================================================

    private class FragmentMetrics {
        public int id;
        public String name;
        public LongCounterMetric count;

        // =========================================================================
        // Constructors
        // =========================================================================

        public FragmentMetrics(int id, String name, FragmentInstanceNode fragmentNode) {
            this.id = id;
            this.name = name;
            // Each distinct fragment gets a counter named after its id, e.g. "fragment 3".
            this.count = new LongCounterMetric("fragment " + id, "instances", resourceManager
                    .getString(METRIC_DESCRIPTION_FRAGMENT_INSTANCE_COUNT));

            // Registered once per distinct name, so the number of metrics on the monitor grows
            // with the number of unique fragments.
            monitor.addMetric(ApplicationProfiler.this, count);
        }

        // =========================================================================
        // Public Methods
        // =========================================================================

        public void addFragment(IFragmentNode fragment) {
            // Incremented before the check below, so the first instance sees a count of 1.
            count.increment(1);

            // HACK: write out to a local file

            if (logAllFragments || count.longValue() == 1) {
                // Locks the outer profiler, not this entry, so appends from different fragments
                // never interleave and lastFragmentLogTime is updated consistently.
                synchronized (ApplicationProfiler.this) {
                    try {
                        OutputStreamWriter writer;

                        // Append mode keeps the header and the earlier records.
                        writer = new OutputStreamWriter(new FileOutputStream("fragments.txt", true));
                        writer.write("/** fragment ");
                        writer.write(Integer.toString(id));
                        writer.write(" node count: ");
                        writer.write(Long.toString(fragment.getNodeCount().longValue()));
                        writer.write(" event count: ");
                        writer.write(Long.toString(fragment.getEventCount().longValue()));
                        writer.write(" */\n");

                        // write sleep between segments

                        {
                            long currentTime = System.currentTimeMillis();

                            if (lastFragmentLogTime != Long.MIN_VALUE) {
                                long sleepTime;

                                // Gap since the previous record: a write at 1000 ms followed by
                                // one at 1250 ms writes the line "250".
                                sleepTime = currentTime - lastFragmentLogTime;

                                // If the clock has not advanced, no gap line is written, but
                                // lastFragmentLogTime is still moved to the current time.
                                if (sleepTime > 0) {
                                    writer.write(Long.toString(sleepTime));
                                    writer.write('\n');
                                }
                            }

                            lastFragmentLogTime = currentTime;
                        }

                        // The name is followed by a blank line so records stay separated.
                        writer.write(name);
                        writer.write("\n\n");
                        writer.close();
                    } catch (Exception e) {
                        // Write failures are only logged; the instance count was already
                        // incremented above.
                        logger.severe("error writing fragment command", e);
                    }
                }
            }
        }
    }
}
