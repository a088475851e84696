/*
 * Picks a few representative call profiles per probe and per fragment, and from time to time
 * pushes them to the probe's selected-call-profile flushable queue. manage lazily creates a
 * ProbeSelection for each probe, schedules it to run every flushRate seconds, and routes each
 * unsent call profile to the SRSelection for its FragmentData. An SRSelection offers the profile
 * first to a bounded set of max-latency slots, then to slots for a single SOAP fault type, then to
 * slots for distinct exception codes. A profile taken by any of them is finalized and its raw data
 * marked as sent. Each scheduled run swaps out the per-fragment map, so the selection limits start
 * afresh in every flush period.
 */
package com.melsaro.neptune.capture.callprofile;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.InstanceTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.dbfoundation.IDBConnectionStringMask;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueue;
import com.melsaro.diagnostics.common.net.httpProxy.rclient.IFlushableQueueManager;
import com.melsaro.diagnostics.common.util.DiagProperties;
import com.melsaro.diagnostics.common.util.InfrequentEventScheduler;
import com.melsaro.diagnostics.common.util.InfrequentLogger;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.ArrayListSet;
import com.melsaro.diagnostics.probe.ProbeId;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Call profile operator that selects particular call profiles for sending.
 */
public class SelectedCPManager extends CallProfileManager
{
    /**
     * Names of module properties that each new SRSelection reads. Their values are narrowed to
     * byte and become the slot counts of its max, SOAP fault and exception selections (defaults 2,
     * 2 and 4).
     */
    public static final String MAX_LIMIT_PROPERTY = "max.instance.tree.count";

    public static final String SOAP_FAULT_LIMIT_PROPERTY = "soap.fault.instance.tree.count";

    public static final String EXCEPTIONS_LIMIT_PROPERTY = "exception.instance.tree.count";

    /** Represents how far the latency accepted as a 'max' call profile is allowed to vary from the current average. */
    private volatile double avgSelectionPercent;

    /** Minimum duration to wait before rotating a call profile in microseconds. */
    private volatile double minSelectionWait;

    /** Minimum duration to wait before rotating a call profile in microseconds for SOAP faults. */
    private volatile double minSelectionWaitForSoapFaults;

    /** The period in seconds after which selected call profiles are flushed. */
    private volatile int flushRate = 30;

    /**
     * Static and assigned only in postInitialize, so the latest manager to post-initialize sets it
     * for all instances. ProbeSelection.run logs through it when the queue accepts fewer profiles
     * than it was offered.
     */
    private static Logger logger;

    /** Map<ProbeId, ProbeSelection>. */
    Map<ProbeId, ProbeSelection> selection;

    /**
     * Creates a new selected call profile data manager.
     *
     *
     * @param properties
     * @param qManager
     * @param cpManagerFactory
     */
    public SelectedCPManager(PropertiesUtil properties, IFlushableQueueManager qManager, CPManagerFactory cpManagerFactory)
    {
        // Delegates with no connection string mask.
        this(properties, qManager, cpManagerFactory, null);
    }

    /**
     * dbConnectionStringMask may be null!
     *
     * @param properties
     * @param qManager
     * @param cpManagerFactory
     * @param dbConnectionStringMask
     */
    public SelectedCPManager(PropertiesUtil properties, IFlushableQueueManager qManager, CPManagerFactory cpManagerFactory, IDBConnectionStringMask dbConnectionStringMask)
    {
        super(qManager, cpManagerFactory, dbConnectionStringMask);

        // Holds one ProbeSelection per probe; it is read and written only under the manager's
        // monitor in fetchProbeSelection.
        this.selection = new HashMap<>();

        readStaticProperties(properties);
    }

    /**
     * Validating and reading static properties.
     */
    private void readStaticProperties(PropertiesUtil properties)
    {
        // Stored as a fraction, so the default 10 becomes 0.10; MAX_SELECTOR compares it with the
        // magnitude of howCloseIsIt's relative result.
        avgSelectionPercent = properties.getProperty("instance.tree.average.selection.percent", 10) / 100.0;
        // Durations are read in milliseconds and scaled to microseconds, so the default 4000 ms
        // becomes 4,000,000.
        minSelectionWait = properties.getTimeDurationProperty("instance.tree.minimum.selection.wait", 4000L) * 1000.0; //milli -> microsecond
        minSelectionWaitForSoapFaults = properties.getTimeDurationProperty("instance.tree.minimum.selection.wait.for.soap.faults", 60000L) * 1000.0; //milli -> microsecond

        // The current flushRate of 30 seconds is passed as a 30000 ms default and divided back to
        // whole seconds. Anything under 5 seconds is raised to 5; for example, 2000 ms gives 2,
        // which becomes 5.
        int rate = (int) (properties.getTimeDurationProperty("cache.trees.flush.rate", flushRate * 1000) / 1000L); //milli -> seconds
        if (rate < 5) { rate = 5; }
        flushRate = rate;
    }

    @Override
    public void postInitialize(IModule module)
    {
        super.postInitialize(module);

        logger = LoggerManager.getLogger(this.getClass());
    }

    /** Synchronized for simplicity. */
    private synchronized ProbeSelection fetchProbeSelection(ProbeId probeId)
    {
        // The check and the insert happen under the manager lock, so two threads that see a new
        // probe share one ProbeSelection and it is scheduled only once.
        ProbeSelection currentProbeSelection = selection.get(probeId);
        if (null == currentProbeSelection)
        {
            currentProbeSelection = new ProbeSelection(probeId);
            selection.put(probeId, currentProbeSelection);
            // Registers the new ProbeSelection with the shared scheduler using flushRate, so its
            // run method flushes this probe's selections periodically.
            InfrequentEventScheduler.getSharedInstance().addEvent(currentProbeSelection, flushRate, false, System.currentTimeMillis());
        }

        return currentProbeSelection;
    }

    @Override
    public void manage(ICallProfileRawData callProfileRawData, long timeAdjustment, ProbeId probeId)
    {
        // Raw data is marked as sent only when a selection takes the profile, so this check keeps
        // a profile from being queued twice through this path.
        if (callProfileRawData.isMarkedAsSent())
        {
            return;
        }

        ProbeSelection probeSelection = fetchProbeSelection(probeId);

        InstanceTreeNode callProfile = callProfileRawData.getTree();
        if (probeSelection.selectCallProfile(callProfile, timeAdjustment, callProfileRawData.getSrId()))
        {
            callProfileRawData.markAsSent();
        }
    }

    @Override
    protected boolean doesCallProfileMatch(ICallProfileRawData callProfileRawData)
    {
        // Every call profile qualifies; the filtering happens inside the typed selections.
        return true;
    }

    @Override
    public IFlushableQueue.FlushableQueueName getQueueName()
    {
        // ProbeSelection.run uses this name to look up the per-probe flushable queue.
        return IFlushableQueue.FlushableQueueName.SelectedCallProfile;
    }

    /**
     * Measures how much closer the candidate is to the average than the current profile is,
     * relative to the current profile's distance; both deltas are truncated to whole units.
     * Example: average 100, current 150 and candidate 200 give deltas 50 and 100, and a result of
     * (50 - 100) / 50 = -1.0. MAX_SELECTOR uses only the magnitude.
     */
    private double howCloseIsIt(double average, long candidateTime, long currentTime)
    {
        double currentDelta  = (long)Math.abs(currentTime - average);
        double candidateDelta = (long)Math.abs(candidateTime - average);
        return (currentDelta - candidateDelta) / currentDelta;
    }

    private final Selector MAX_SELECTOR = new Selector()
    {
        @Override
        public InstanceTreeNode select(double  avgLatencyPerSR, InstanceTreeNode candidate, InstanceTreeNode current)
        {
            long candidateTime = candidate.getTotalTime();
            long currentTime = current.getTotalTime();

            // Only a longer candidate can win; at equal or shorter total time the current profile
            // is kept.
            if (candidateTime > currentTime)
            {
                // A longer candidate replaces the current one outright when their start times are
                // more than minSelectionWait apart, in either direction.
                if (Math.abs(candidate.getStartTime() - current.getStartTime()) > minSelectionWait)
                {
                    return candidate;
                }

                // The start times are close, so the longer candidate still wins if its distance
                // from the average differs from the current profile's distance by more than
                // avgSelectionPercent of that distance. With the default 0.10, the -1.0 from the
                // howCloseIsIt example wins.
                double diff = howCloseIsIt(avgLatencyPerSR, candidateTime, currentTime);

                if (Math.abs(diff) > avgSelectionPercent)
                {
                    return candidate;
                }
            }

            return current;
        }
    };

    private final Selector SOAP_FAULT_SELECTOR = new Selector()
    {
        @Override
        public InstanceTreeNode select(double  avgLatencyPerSR, InstanceTreeNode candidate, InstanceTreeNode current)
        {
            // The difference is signed, so the candidate wins only when it started more than
            // minSelectionWaitForSoapFaults after the current profile; an earlier-starting
            // candidate is never preferred.
            if (candidate.getStartTime() - current.getStartTime() > minSelectionWaitForSoapFaults)
            {
                return candidate;
            }

            return current;
        }
    };

    private final Selector EXCEPTION_SELECTOR = new Selector()
    {
        @Override
        public InstanceTreeNode select(double avgLatencyPerSR, InstanceTreeNode candidate, InstanceTreeNode current)
        {
            // ExceptionSelection overrides select and never consults its selector, so the shown
            // code does not reach this.
            throw new UnsupportedOperationException("EXCEPTION_SELECTOR.select() should never get called");
        }
    };

    /**
     * Holds up to limit call profiles in selected, plus toReplace, the index of the entry the
     * selector rates least interesting, which is the entry an incoming profile must beat. All
     * mutation goes through the synchronized select.
     */
    class TypedSelection
    {
        Metric.Type type;
        final Selector selector;
        protected final byte limit;
        byte toReplace;
        byte count;
        InstanceTreeNode[] selected;

        TypedSelection(Metric.Type type, Selector selector, byte limit)
        {
            this.type = type;
            this.selector = selector;
            this.limit = limit;
            this.selected = new InstanceTreeNode[limit];
            this.toReplace = -1;
            this.count = 0;
        }

        synchronized boolean select(double avgLatencyPerSR, InstanceTreeNode candidate)
        {
            // A limit of 0 turns this selection off.
            if (0 == limit)
            {
                return false;
            }

            // While slots remain, every candidate is accepted. toReplace moves to the new slot
            // when the selector keeps the current weakest entry over the candidate, since the
            // candidate is then the new weakest.
            if (count < limit)
            {
                selected[count++] = candidate;
                if (toReplace == -1)
                {
                    toReplace = 0;
                }
                else
                {
                    if (selector.select(avgLatencyPerSR, candidate, selected[toReplace]) == selected[toReplace])
                    {
                        toReplace = (byte)(count - 1);
                    }
                }
                return true;
            }
            else if (selector.select(avgLatencyPerSR, candidate, selected[toReplace]) == candidate)
            {
                // The slots are full, so the candidate took the weakest entry's place because the
                // selector preferred it. The weakest entry is then found again by a linear scan;
                // with a limit of 2 this is one comparison.
                selected[toReplace] = candidate;
                toReplace = 0;
                // Entry k becomes toReplace whenever the selector rates the current weakest entry
                // above it.
                for (byte k = 1; k < count; ++k)
                {
                    if (selector.select(avgLatencyPerSR, selected[toReplace], selected[k]) == selected[toReplace])
                    {
                        toReplace = k;
                    }
                }
                return true;
            }
            else
            {
                // The selector kept the weakest entry, so the candidate is rejected.
                return false;
            }
        }

        Collection<InstanceTreeNode> getAll()
        {
            if (count == 0)
            {
                // This is the shared immutable empty list, so callers must only read from it, as
                // SRSelection.getAll does through addAll.
                return Collections.EMPTY_LIST;
            }

            // Only the first count slots hold entries.
            Collection<InstanceTreeNode> set = new ArrayListSet(count);
            for (int i=0; i<count; ++i)
            {
                if (null != selected[i])
                {
                    set.add(selected[i]);
                }
            }

            return set;
        }
    }

    class MaxSelection extends TypedSelection
    {
        MaxSelection(Selector selector, byte count)
        {
            super(Metric.Type.MAX, selector, count);
        }
    }

    class SoapFaultSelection extends TypedSelection
    {
        SoapFaultSelection(Selector selector, byte count)
        {
            // The type stays null until the first accepted SOAP fault sets it.
            super(null, selector, count);
        }

        @Override
        synchronized boolean select(double avgLatencyPerSR, InstanceTreeNode candidate)
        {
            // A profile without a SOAP fault never enters this selection.
            if (!candidate.hasSoapFault())
            {
                return false;
            }

            // The first fault seen fixes the type for the life of this selection. Later faults
            // that map to a different Metric.Type are rejected even when slots are free.
            Metric.Type newType = Metric.Type.get(candidate.getSoapFaultCode());
            if (null == type)
            {
                type = newType;
            }
            else if (type != newType)
            {
                return false;
            }

            return super.select(avgLatencyPerSR, candidate);
        }
    }

    /**
     * Keeps the first profile seen for each distinct nonzero exception code, up to limit. It never
     * replaces entries, so once full it rejects everything until the next flush period creates a
     * fresh SRSelection.
     */
    class ExceptionSelection extends TypedSelection
    {
        private int incomingException;
        private int[] exceptionCode; // [TypedSelection.limit];

        ExceptionSelection(Selector selector, byte limit)
        {
            super(Metric.Type.EXCEPTION_TREE, selector, limit);
            exceptionCode = new int[limit];
            for (int i=0; i< count; ++i)
            {
                exceptionCode[i] = 0;
            }
        }

        @Override
        synchronized boolean select(double avgLatencyPerSR, InstanceTreeNode candidate)
        {
            // A code of 0 is treated as no exception and rejected.
            incomingException = candidate.getFragmentFirstExceptionCode();

            if (limit == 0 || incomingException == 0)
            {
                return false;
            }

            if (count == limit)
            {
                return false;
            }

            // Duplicate codes are rejected. For example, with limit 4 and incoming codes 7, 7 and
            // 9, only the first 7 and the 9 are kept.
            for (byte k = 0; k < count; ++k)
            {
                if (exceptionCode[k] == incomingException)
                {
                    return false;
                }
            }

            // The code and the profile share the same index, which the duplicate scan relies on.
            exceptionCode[count] = incomingException;

            selected[count] = candidate;
            ++count;

            return true;
        }
    }

    /**
     * Represents selection data per SR.
     */
    class SRSelection
    {
        MaxSelection maxSelection;
        ExceptionSelection exceptionSelection;
        SoapFaultSelection soapFaultSelection;
        volatile int srCount = 0;
        volatile double totalLatency = 0;
        volatile double avgLatency = 0;

        private final ProbeId probeId;
        private final Long srId;

        SRSelection(ProbeId probeId, Long srId)
        {
            this.probeId = probeId;
            this.srId = srId;

            // The limits are read each time an SRSelection is created, so a property change
            // applies to fragments first seen in a later flush period.
            final DiagProperties props = getModule().getModuleProperties();

            byte maxLimit = (byte)props.getProperty(MAX_LIMIT_PROPERTY, 2);
            byte soapFaultLimit = (byte)props.getProperty(SOAP_FAULT_LIMIT_PROPERTY, 2);
            byte exceptionLimit = (byte)props.getProperty(EXCEPTIONS_LIMIT_PROPERTY, 4);

            maxSelection = new MaxSelection(MAX_SELECTOR, maxLimit);
            soapFaultSelection = new SoapFaultSelection(SOAP_FAULT_SELECTOR, soapFaultLimit);
            exceptionSelection = new ExceptionSelection(EXCEPTION_SELECTOR, exceptionLimit);
        }

        synchronized boolean selectCallProfile(InstanceTreeNode callProfile, long timeAdjustment)
        {
            // Order matters: the max selection sees every profile first, so a profile it takes is
            // never also offered to the SOAP fault or exception selections.
            boolean cpSelected = maxSelection.select(avgLatency, callProfile);

            if (!cpSelected)
            {
                cpSelected = soapFaultSelection.select(avgLatency, callProfile);
            }

            if (!cpSelected)
            {
                cpSelected = exceptionSelection.select(avgLatency, callProfile);
            }

            // The average is updated after selection, so each profile is judged against the
            // average of earlier profiles only. For the first profile avgLatency is still 0; total
            // times of 100 and 300 give an avgLatency of 200 for the third.
            ++srCount;
            totalLatency += (double)callProfile.getTotalTime();
            avgLatency = totalLatency / srCount;

            if (cpSelected)
            {
                // Only selected profiles are finalized, using the probe's long hash and host name.
                finalizeCallProfile(callProfile, timeAdjustment, probeId.getLongHash(), probeId.getHostName());
            }

            return cpSelected;
        }

        Collection<Object> getAll()
        {
            // The three lists are merged into a HashSet, so a node that appears in more than one
            // selection is listed once.
            Set<Object> result = new HashSet<>();
            result.addAll(maxSelection.getAll());
            result.addAll(soapFaultSelection.getAll());
            result.addAll(exceptionSelection.getAll());
            return result;
        }
    }

    /**
     * Stores selection per fragment within a Probe.
     */
    class ProbeSelection implements Runnable
    {
        private final ProbeId probeId;

        /** Map<FragmentData, SRSelection>. */
        Map<FragmentData, SRSelection> selection;

        ProbeSelection(ProbeId probeId)
        {
            this.probeId = probeId;
            this.selection = new HashMap<>();
        }

        @Override
        public void run()
        {
            // The map is swapped under the ProbeSelection lock, so selectCallProfile keeps filling
            // a fresh map while the old one is drained outside the lock. Every fragment then
            // starts a new SRSelection with empty slots and an average of zero.
            Map<FragmentData, SRSelection> freshData = new HashMap<>();

            Map<FragmentData, SRSelection> matureData;
            synchronized(this)
            {
                matureData = selection;
                selection = freshData;
            }

            // The queue is looked up on every run, keyed by the manager's queue name and the probe
            // id.
            IFlushableQueue queue = qManager.getFlushableQueue(getQueueName(), probeId.getId());
            for (Map.Entry<FragmentData, SRSelection> entry : matureData.entrySet())
            {
                Collection<Object> events = entry.getValue().getAll();
                int added = queue.addAll(events);
                // When addAll reports fewer additions than were offered, the shortfall is logged
                // at severe level through an InfrequentLogger for this message.
                if (added != events.size())
                {
                    InfrequentLogger.getInfrequentLogger(logger, "adding call profiles", null, 900000L)
                        .severe("Added " + added + " selected call profiles out of " + events.size() + " for probeId '" + probeId.getId() + "' and SR: " + entry.getKey());
                }
            }
        }

        boolean selectCallProfile(InstanceTreeNode callProfile, long timeAdjustment, Long srId)
        {
            INodeData nodeData =  callProfile.getData();
            // Selection is keyed by the root's FragmentData. A root with other data or null data
            // draws a warning and is not selected, so its raw data stays unsent.
            if (!(nodeData instanceof FragmentData))
            {
                LoggerManager.warning("capture.dispatcher", "Illegal node data instance " + (null == nodeData ? "null" : nodeData.getClass().getName()) + " in a call profile.");
                return false;
            }
            FragmentData fragmentData = (FragmentData)nodeData;

            SRSelection srSelection;
            // Uses the same lock as the map swap in run.
            synchronized(this)
            {
                srSelection = selection.get(fragmentData);
                if (null == srSelection)
                {
                    srSelection = new SRSelection(probeId, srId);
                    selection.put(fragmentData, srSelection);
                }
            }

            // Runs outside the ProbeSelection lock; SRSelection.selectCallProfile synchronizes on
            // the SRSelection itself.
            return srSelection.selectCallProfile(callProfile, timeAdjustment);
        }
    }

    /**
     * TypedSelection compares the returned node with its arguments by identity, so an
     * implementation must return one of the two arguments unchanged.
     */
    interface Selector
    {
        /**
         * Makes selection between two elements.
         * @param avgLatencyPerSR average latency for the given SR
         * @param candidate incoming call profile
         * @param current current most interesting call profile
         * @return the most interesting call profile
         */
        InstanceTreeNode select(double  avgLatencyPerSR, InstanceTreeNode candidate, InstanceTreeNode current);
    }
}
