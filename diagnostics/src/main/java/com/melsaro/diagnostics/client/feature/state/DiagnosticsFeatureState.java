package com.melsaro.diagnostics.client.feature.state;

import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.control.ChartControl;
import com.melsaro.diagnostics.client.component.helpers.DataInterval;
import com.melsaro.diagnostics.client.component.topN.TopNControl;
import com.melsaro.diagnostics.client.data.graph.CustomGranularityData;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.builder.FilterSet;
import com.melsaro.diagnostics.client.feature.FeatureDataContext;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ResourceManagerKey;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.client.solution.navigation.TimeRangeContext;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.IRun;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.TreeSummary;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.collections.ArrayListSet;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomReader;

import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.w3c.dom.Element;

public class DiagnosticsFeatureState extends AbstractFeatureState {

    /**
     * Static instance to indicate all probe groups have been selected.
     */
    public static final ProbeGroupData ALL_PROBE_GROUPS = new AllProbeGroupData();

    private static class AllProbeGroupData extends ProbeGroupData {

        private static final byte CURRENT_VERSION = 1;

        private static final String PROBE_GROUP_NAME;

        static {
            IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
            PROBE_GROUP_NAME = resourceManager.getString("probe_group.all_probe_groups");
        }

        public AllProbeGroupData() {
            super("");
        }

        @Override
        public String toString() {
            return PROBE_GROUP_NAME;
        }

        @Override
        public String getDistributedSource() {
            return null;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getDefaultDisplayName() {
            return toString();
        }

        public byte getVersion() {
            return CURRENT_VERSION;
        }
    }

    /**
     * Set of metrics in active use by this diagnostics feature.
     */
    private Set<Metric> metrics;

    /**
     * The type of data to use in the background data handle.
     */
    private DataHandleFactory.DataHandleType queryType;

    /**
     * The granularity to be used by this diagnostics feature.
     */
    private IGranularityData granularity;

    /**
     * The selected probe group to be used by this diagnostics feature.
     */
    private ProbeGroupData probeGroup;

    /**
     * Information about the data that is currently shown in the graph.
     */
    private FeatureDataContext featureDataContext;

    /**
     * The top N count for the graph 
     */
    private Integer graphTopN;
    
    /**
     * The target this feature applies to.
     */
    private Target target;

    /**
     * The starting time for the zoomed range
     */
    private long zoomStart;

    /**
     * The ending time for the zoomed range
     */
    private long zoomEnd;
    
    /**
     * The metric being used to determine the sort order of the series in the topn list, in the graph legend, etc.
     */
    private Metric sortingMetric;
    
    /**
     * List of identifiers corresponding to transactions being shown on the graph (beyond the Top N). 
     */
    private final List<EntityKey> graphedSeriesIdentifiers;
    
    /**
     * List of filters to be applied to the data retrieved for this state.
     */
    private FilterSet filterSet;

    /**
     * Time offset derived from the run start time plus the default time zone offset. Absolute chart ranges are shifted
     * by this offset to get the relative data interval.
     */
    private long offset;

    /**
     * End time of run
     */
    private long runEndTime;

    /**
     * The data interval this state is zoomed to.
     */
    private transient DataInterval dataInterval;

    /**
     * The color manager for the diagnostics feature
     */
    private transient ColorManager colorManager;

    /**
     * The event manager to use to forward received events
     */
    private transient SwingEventListenable<FeatureState.Listener> eventManager;

    /**
     * Listener that tracks changes of the solution state
     */
    private transient SolutionState.Listener solutionListener;

    /**
     * Global solution state to use.
     */
    private transient SolutionState solutionState;

    /**
     * Self listener that is registered as a feature state listener
     */
    private transient FeatureState.Listener selfListener;

    /**
     * The selected item in the feature.
     */
    private transient DiagnosticsFeatureSelection selection;

    /**
     * The tree summary being used as the root of a drill down tree.
     */
    private transient TreeSummary selectedTreeSummary;

    /**
     * Indication of whether the state has been changed since creation.
     */
    private transient boolean hasChanged;

    /**
     * XML serialization/deserialization helper
     */
    private transient XmlUtil xmlUtil;

    //
    // constructors
    //

    /**
     * Constructs a new diagnostics feature state. The corresponding diagnostics feature uses this state in its
     * initialization sequence.
     *
     * @param solutionState the global solution state to use
     * @param target the target this feature applies to
     * @param xmlUtil the object to do XML deserialization with
     * @param context the setup context for a diagnostics feature that contains information about how <code>this</code>
     * should be set up from the beginning.
     */
    public DiagnosticsFeatureState(SolutionState solutionState, Target target, XmlUtil xmlUtil, NavigationContext context) {
        this();
        this.target = target;
        this.filterSet = FilterSet.EMPTY_FILTER_SET;
        initFromScratch(solutionState, xmlUtil);
        initFromNavigationContext(context);
    }

    /**
     * No-arg constructor for test purposes and used during deserialization.
     */
    public DiagnosticsFeatureState() {
        this.metrics = new ArrayListSet();
        this.zoomStart = -1;
        this.zoomEnd = -1;
        this.sortingMetric = null;
        this.graphedSeriesIdentifiers = new ArrayList<EntityKey>();
        this.filterSet = FilterSet.EMPTY_FILTER_SET;
    }

    /**
     * Constructs a new diagnostics feature state. For testing purposes only.
     *
     * @param status status of this feature
     * @param target the target this feature applies to
     * @param queryType the type of data handle to use
     * @param featureDataContext context for the data displayed in the feature
     * @param granularity current granularity being used in the feature
     * @param graphedSeriesIdentifers current set of entities being shown on the graph
     * @param graphTopN current topN count displayed on the graph
     * @param metrics set of metrics currently being retrieved
     * @param sortingMetric current metric being used to sort time series data
     * @param probeGroup probe group handle being used 
     * @param filterSet set of filters being used
     * @param selection current selection in the feature
     * @param selectedTreeSummary current tree summary being used for drill down
     * @param dataInterval data interval used
     * @param offset timezone offset
     * @param zoomStart current zoomed time range start
     * @param zoomEnd current zoomed time range end
     */
    @TestingMethod
    public DiagnosticsFeatureState(Status status, Target target, DataHandleFactory.DataHandleType queryType, 
            FeatureDataContext featureDataContext, IGranularityData granularity, 
            List<EntityKey> graphedSeriesIdentifers, Integer graphTopN, Set<Metric> metrics, Metric sortingMetric, 
            ProbeGroupData probeGroup, FilterSet filterSet, DiagnosticsFeatureSelection selection, 
            TreeSummary selectedTreeSummary, DataInterval dataInterval, long offset, long zoomStart, long zoomEnd) {
        super();
        this.status = status;
        this.dataInterval = dataInterval;
        this.featureDataContext = featureDataContext;
        this.granularity = granularity;
        this.graphedSeriesIdentifiers = graphedSeriesIdentifers;
        this.graphTopN = graphTopN;
        this.metrics = metrics;
        this.offset = offset;
        this.probeGroup = probeGroup;
        this.queryType = queryType;
        this.selectedTreeSummary = selectedTreeSummary;
        this.selection = selection;
        this.sortingMetric = sortingMetric;
        this.target = target;
        this.filterSet = (filterSet != null ? filterSet : FilterSet.EMPTY_FILTER_SET);
        this.zoomEnd = zoomEnd;
        this.zoomStart = zoomStart;
    }
    
    /**
     * Clones the given diagnostics feature state.
     *
     * @param toCopy the object to clone from
     */
    public DiagnosticsFeatureState(DiagnosticsFeatureState toCopy) {
        this.status = toCopy.status;
        this.metrics = (null == toCopy.metrics ? null : new ArrayListSet(toCopy.metrics));
        this.queryType = toCopy.queryType;
        this.granularity = toCopy.granularity;
        this.probeGroup = toCopy.probeGroup;
        this.featureDataContext = toCopy.featureDataContext;
        this.graphTopN = toCopy.graphTopN;
        this.target = toCopy.target;
        this.zoomStart = toCopy.zoomStart;
        this.zoomEnd = toCopy.zoomEnd;
        this.sortingMetric = toCopy.sortingMetric;
        this.graphedSeriesIdentifiers = (null == toCopy.graphedSeriesIdentifiers ? null
                : new ArrayList<EntityKey>(toCopy.graphedSeriesIdentifiers));
        this.filterSet = toCopy.filterSet;
        this.offset = toCopy.offset;
        this.runEndTime = toCopy.runEndTime;
        this.dataInterval = toCopy.dataInterval;
        this.colorManager = toCopy.colorManager;
        this.solutionState = toCopy.solutionState;
        this.selection = toCopy.selection;
        this.selectedTreeSummary = toCopy.selectedTreeSummary;
        this.xmlUtil = toCopy.xmlUtil;
        createEventManager();
        createSelfListener();
        if (toCopy.isActive()) {
            activate();
        } else if (toCopy.isZoomed()) {
            activateZoom();
        }
        hasChanged = true;
    }

    private void initFromScratch(SolutionState state, XmlUtil xmlUtil){
        status = Status.INACTIVE;
        colorManager = new ColorManager();
        solutionState = state;
        this.xmlUtil = xmlUtil;
        createEventManager();
        createSelfListener();
        resetChanged();
    }

    private void initFromNavigationContext(NavigationContext context) {
        if (context instanceof TimeRangeContext && ((TimeRangeContext)context).hasTimeRange()) {
            zoomStart = ((TimeRangeContext)context).getStart();
            zoomEnd = ((TimeRangeContext)context).getEnd();
        }
    }

    /**
     * Sets this state to have default values, ala scratch initialization. Note that any data passed in here is
     * immutable -- and therefore the references considered safe.
     *
     * @param state the global solution state to use
     * @param xmlUtil a cached object for writing out state
     * @param errorManager to report boo boos
     */
    public void init(SolutionState state, XmlUtil xmlUtil, ErrorManager errorManager) {
        // this will handle setting the event manager, etc.
        initFromScratch(state, xmlUtil);
        handleUpgrade(errorManager);
        fireCachedEvents();
    }

    /**
     * Performs application upgrades on the given objects
     */
    private void handleUpgrade(ErrorManager errorManager) {
        boolean didUpgrade = false;
        IResourceManager resourceMgr = ResourceManager.getResourceManager(ResourceManagerKey.class);
        StringBuffer upgradeMessage = new StringBuffer();

        // upgrade metrics
        if (null != metrics && !metrics.isEmpty()) {
            // create set for upgraded metrics
            Set<Metric> upgradedMetrics = new ArrayListSet();
            Metric upgradedMetric;
            String msg;

            for (Metric metric : metrics) {
                upgradedMetric = upgradeMetric(metric);
                upgradedMetrics.add(upgradedMetric);
                if (metric != upgradedMetric) {
                    msg = resourceMgr.getResourceFormattedString( "metric_upgrade.converted_to", new String[] { 
                            "metric_upgrade." + metric.getType(), 
                            "metric_upgrade." + upgradedMetric.getType() } );
                    upgradeMessage.append(msg);
                    didUpgrade = true;
                }
            }

            // set the upgraded metrics
            metrics = upgradedMetrics;
        }

        // upgrade sorting metric
        if (null != sortingMetric) {
            Metric upgradedSortingMetric = upgradeMetric(sortingMetric);
            didUpgrade = didUpgrade || (sortingMetric != upgradedSortingMetric);
            sortingMetric = upgradedSortingMetric;
        }

        if (didUpgrade) {
            String completeMessage = resourceMgr.getString("feature_upgrade.message_start") + upgradeMessage + resourceMgr.getString("feature_upgrade.message_end");
            errorManager.postError(completeMessage);
        }
        
        if (!TopNControl.CUSTOM_TOP_N.equals(graphTopN)) {
            // clear graph series ids, since we're going to be showing top N
            graphedSeriesIdentifiers.clear();
        } 
    }
    
    
    private Metric upgradeMetric(Metric metric) {
        Metric upgradedMetric;
        if (Metric.Type.PERCENT_CONTRIBUTION == metric.getType()) {
            upgradedMetric = Metric.getMetric(Metric.Type.LOAD, new Metric.Desc("latency", "latency", Metric.Units.LOAD));
        } else {
            upgradedMetric = metric;
        }
        
        return upgradedMetric;
    }

    
    //
    // FeatureState methods
    //

    /**
     * {@inheritDoc}
     */
    @TestingMethod
    public Status getStatus() {
        return status;
    }

    /**
     * {@inheritDoc}
     */
    public Target getTarget() {
        return target;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activate() {
        Status oldStatus = status;
        status = Status.ACTIVE;
        zoomStart = -1;
        zoomEnd = -1;
        selectedTreeSummary = null;

        if (null != solutionListener && null != solutionState) {
            solutionState.removeListener(solutionListener);
        }
        createSolutionListener();
        eventManager.getInputListener().statusChanged(oldStatus, status);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activateZoom() {
        Status oldStatus = status;
        status = Status.ZOOMED;

        if (null != solutionListener && null != solutionState) {
            solutionState.removeListener(solutionListener);
        }
        createSolutionListener();
        eventManager.getInputListener().statusChanged(oldStatus, status);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deactivate() {
        Status oldStatus = status;
        status = Status.INACTIVE;

        if (null != solutionListener && null != solutionState) {
            solutionState.removeListener(solutionListener);
        }
        eventManager.getInputListener().statusChanged(oldStatus, status);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        Status oldStatus;
        if (isDisposed()) {
            return;
        }
        
        if (!isInactive()) {
            deactivate();
        }

        oldStatus = status;
        status = Status.DISPOSED;
        if (null != solutionListener && null != solutionState) {
            solutionState.removeListener(solutionListener);
            solutionListener = null;
        }
        
        if (null != selfListener) {
            removeListener(selfListener);
        }
                
        eventManager.getInputListener().statusChanged(oldStatus, status);
    }

    public Set<Metric> getMetrics() {
        Set result;
        if (null == metrics) {
            result = null;
        } else if (metrics.isEmpty()) {
            result = new ArrayListSet();
        } else {
            result = new ArrayListSet(metrics);
        }
        return result;
    }

    /**
     * Sets the metrics for this state.
     */
    public void setMetrics(Set<Metric> metrics) {
        if (this.isDisposed()) {
            return;
        }
        
        if (!metrics.equals(this.metrics)) {
            this.metrics = metrics;
            eventManager.getInputListener().metricsChanged(metrics);
            setChanged();
        }
    }

    /**
     * Gets the granularity this state.
     *
     * @return the granularity
     */
    public IGranularityData getGranularity() {
        return granularity;
    }

    /**
     * Sets the granularity for this state.
     *
     * @param granularity the new granularity
     */
    public void setGranularity(IGranularityData granularity) {
        if (granularity == this.granularity) {
            return;
        }

        this.granularity = granularity;
        eventManager.getInputListener().granularityChanged(granularity);
        setChanged();
    }

    /**
     * Sets the DataInterval for this feature.
     *
     * @param start the start time
     * @param finish the finish time
     *
     * @see DataInterval
     */
    public void setDataInterval(long start, long finish) {
        DataInterval newInterval = new DataInterval(start - offset, finish - offset);
        if (dataInterval != null && dataInterval.equals(newInterval)) {
            return;
        }

        this.dataInterval = newInterval;
        eventManager.getInputListener().dataIntervalChanged(dataInterval);
    }

    public DataInterval getDataInterval() {
        return dataInterval;
    }

    /**
     * Gets the actively-displayed data context for this state.
     *
     * @return the feature data context
     */
    public FeatureDataContext getFeatureDataContext() {
        if (null == featureDataContext) {
            featureDataContext = new FeatureDataContext();
        }
        return featureDataContext;
    }

    /**
     * Returns the currently selected probe group for this feature state
     */
    public ProbeGroupData getProbeGroup() {
        return probeGroup;
    }

    public void setProbeGroup(ProbeGroupData probeGroup) {
        if (null == probeGroup) {
            throw new IllegalArgumentException();
        }
        
        if (probeGroup.equals(this.probeGroup)) {
            return;
        }
        this.probeGroup = probeGroup;
        eventManager.getInputListener().probeGroupChanged(this.probeGroup);
        setChanged();
    }

    public Integer getGraphTopN() {
        return graphTopN;
    }

    public void setGraphTopN(Integer graphTopN) {
        if (graphTopN == null) {
            Loggers.USER_INTERFACE.severe(DiagnosticsFeatureState.class.getSimpleName() + " received null newTopN in setGraphTopN()");
            return;
        } 
        
        if (graphTopN.equals(this.graphTopN)) {
            return;
        } 
        
        this.graphTopN = graphTopN;
        
        eventManager.getInputListener().graphTopNChanged(graphTopN);
        setChanged();
    }    
    
    /**
     * Sets the new zoom window.
     *
     * @param start start of window
     * @param end end of window
     */
    public void setZoom(long start, long end, boolean resolutionZoom, IGranularityData targetZoomGranularity) {
        if (resolutionZoom) {
            // deactivate state -- we are going to actively get new data  
            deactivate();

            DataInterval newInterval = new DataInterval(start - offset, end - offset);
            dataInterval = newInterval;
            eventManager.getInputListener().willZoom(start, end, targetZoomGranularity);
            setChanged();
        } else {
            // just notify feature to go into magnification mode
            eventManager.getInputListener().magnificationZoom(start, end);
        }
    }

    public void setPan(long start, long end, ChartControl.Pan direction, IGranularityData targetGranularity) {

        // force TopN off
        if (!TopNControl.CUSTOM_TOP_N.equals(graphTopN)) {
            setGraphTopN(TopNControl.CUSTOM_TOP_N);
        }

        setChanged();
        eventManager.getInputListener().panned(start, end);
        
        // update state range
        this.setDataInterval(start, end);     
    }

    
    public void zoomOut(boolean resolutionZoom) {
        if (resolutionZoom) {
            eventManager.getInputListener().willZoomOut();
        } else {
            eventManager.getInputListener().zoomReset();
        }
        setChanged();
    }

    /**
     * Sets the threshold being affected from just the feature.  
     *
     * @param threshold the threshold value
     * @param metric the metric the threshold is associated with
     */
    public void setThreshold(double threshold, Metric metric) {
        eventManager.getInputListener().thresholdSet(threshold, metric);
    }

    /**
     * Sets the meta data being affected from just the feature.  
     *
     * @param nodeMetaData the meta data value
     */
    public void setMetaData(NodeMetaData nodeMetaData) {
        eventManager.getInputListener().metaDataSet(nodeMetaData);
    }

    
    /**
     * Gets the time offset this feature is using. The base time offset time is the time (GMT) at
     * which the recording started.
     *
     * @return long the time offset from GMT 0
     */
    public long getOffset() {
        return offset;
    }

    /**
     * Gets the color manager for this state.
     *
     * @return the color manager
     */
    public ColorManager getColorManager() {
        return colorManager;
    }

    /*
     * methods for handling the local selection.
     */

    public boolean isSelected(EntityKey summaryKey) {
        if (null != summaryKey && null != selection && null != selection.getUniqueKey()
            && summaryKey.equals(selection.getUniqueKey())) {
            return true;
        }
        return false;
    }

    /**
     * Set the selection with meta data attributes of 0xFFFFFFFFFFFFFFFFL.
     *
     * @param summaryKey the key of the selection
     */
    public void setSelected(EntityKey summaryKey) {
        this.setSelected(summaryKey, -1L, null, null);
    }


    /**
     * Set the selection
     *
     * @param summaryKey the key of the selection
     * @param metaDataFlags the selection's meta data flags
     */
    public void setSelected(EntityKey summaryKey, long metaDataFlags) {
        this.setSelected(summaryKey, metaDataFlags, null, null);
    }


    /**
     * Sets the selection for the given entity key. If the same entity is already selected, only its meta data flags,
     * responsible metric and timestamp are updated.
     *
     * @param summaryKey the key of the selected entity
     * @param metaDataFlags the selection's meta data flags
     * @param responsibleMetric the metric responsible for a threshold violation, if any
     * @param timestamp the time of the threshold violation, if any
     */
    public void setSelected(EntityKey summaryKey, long metaDataFlags, EntityKey responsibleMetric, Long timestamp) {

        boolean newEntitySelected;

        if (null == this.selection) {
            // nothing has ever been selected
            newEntitySelected = true;
        } else if (null == summaryKey && null != this.selection.getUniqueKey()) {
            // if the given summary is NULL, you are selecting nothing
            newEntitySelected = true;
        } else if (null == summaryKey && null == this.selection.getUniqueKey()) {
            // you were already selecting nothing and you are still selecting nothing
            newEntitySelected = false;
        } else {
            newEntitySelected = !summaryKey.equals(this.selection.getUniqueKey());
        }
        
        if (newEntitySelected) {
            selection = this.createSelection(summaryKey, metaDataFlags, responsibleMetric, timestamp);
            eventManager.getInputListener().selectionChanged(selection);
        } else {
            // dig into DFS and set requested values
            this.selection.setMetaDataFlags(metaDataFlags);
            if (this.selection instanceof ThresholdViolationSelection) {
                ((ThresholdViolationSelection) this.selection).setResponsibleMetric(responsibleMetric);
                ((ThresholdViolationSelection) this.selection).setTimestamp(timestamp);
            }
        }
    }

    
    /**
     * Sets the state's selected Name. Should only be used in the absence of an EntitySummary -- eg, if you are
     * selecting something in a legend.
     * @param name the name of the selected item.
     */
    public void setSelectedName(String name) {
        selection = createSelection(name);

        eventManager.getInputListener().selectionChanged(selection);
    }

    /**
     * Saves away the current tree summary so that it can be used as the root of a drill down tree.
     *
     * @param treeSummary the tree summary to display as the root tree node.
     */
    public void setSelectedTreeSummary(TreeSummary treeSummary) {
        this.selectedTreeSummary = treeSummary;
    }

    /**
     * Returns the state's selected name. The useDisplayName parameter makes the method return the display name of the
     * selected item instead of the full name. This only works for the local selected name.
     *
     * @param useDisplayName <code>true</code> to select the displayed name, <code>false</code> to select the full name
     * @return the selected name.
     */
    public String getSelectedName(boolean useDisplayName) {
        String returnMessage;

        if (useDisplayName) {
            returnMessage = selection.getDisplayName();
        } else {
            returnMessage = selection.getFullName();
        }
        return returnMessage;
    }

    /**
     * Returns the state's local selection.
     *
     * @return the local selection
     */
    public DiagnosticsFeatureSelection getSelected() {
        return selection;
    }

    /**
     * Creates the appropriate DFS for an entity.
     *
     * @param summaryKey the key of the selected entity
     * @param flags the selection's meta data flags
     * @param responsibleMetric the metric responsible for a threshold violation, if any
     * @param timestamp the time of the threshold violation, if any
     * @return the selection
     */
    private DiagnosticsFeatureSelection createSelection(EntityKey summaryKey, long flags, EntityKey responsibleMetric, Long timestamp) {
        DiagnosticsFeatureSelection returnMessage;

        if (responsibleMetric != null && timestamp != null) {
            returnMessage = new ThresholdViolationSelection(summaryKey, flags, responsibleMetric, timestamp);
        } else {
            returnMessage = new DiagnosticsFeatureSelection(summaryKey, flags);
        }

        return returnMessage;
    }

    /**
     * Creates a new diagnostic feature selection for a name.
     *
     * @param name the name of the selected item
     * @return the selection
     */
    private DiagnosticsFeatureSelection createSelection(String name) {
        return new DiagnosticsFeatureSelection(name);
    }

    /**
     * Gets the TreeSummary that was last selected.
     *
     * @return the selected summary
     */
    public TreeSummary getSelectedTreeSummary() {
        return selectedTreeSummary;
    }
    
    /**
     * Gets list of series identifiers (beyond the Top N list, if applicable) being on the graph.
     * @return the graphed series identifiers
     */
    public List<EntityKey> getGraphedSeriesIdentifiers() {
        return this.graphedSeriesIdentifiers;
    }
    
    /**
     * Check if key to check is currently in the list of entities graphed beyond the top N.
     * 
     * @param keyToCheck summary key to check for
     * @return <code>true</code> if given key is currently being graphed
     */
    public boolean isOnGraph(EntityKey keyToCheck) {
        return graphedSeriesIdentifiers.contains(keyToCheck);
    }
    
    /**
     * Adds a list of series to the series that were added beyond the top N.
     * 
     * @param keysToAdd list of summary keys of entities to add to the graph
     */
    public void addToGraph(List<EntityKey> keysToAdd) {
        
        // do nothing if we have a modification on a disposed state
        if (!this.isDisposed()) {
            List newKeysToAdd = new LinkedList<EntityKey>(keysToAdd);        
            newKeysToAdd.removeAll(graphedSeriesIdentifiers);

            // only add if there's something new
            if (newKeysToAdd.size() > 0) {
                this.graphedSeriesIdentifiers.addAll(newKeysToAdd);
                eventManager.getInputListener().seriesAdded(newKeysToAdd);
                if (TopNControl.CUSTOM_TOP_N.equals(graphTopN)) {
                    setChanged();
                } 
            }
        }
    }
    
    /**
     * Removes a list of series from the series that were removed beyond the top N.
     * 
     * @param keysToRemove list of summary keys of entities to delete from the graph
     */
    public void removeFromGraph(List<EntityKey> keysToRemove) {
        
        // do nothing if we have a modification on a disposed state 
        if (!this.isDisposed()) {
            List newKeysToRemove = new LinkedList<EntityKey>(keysToRemove);
            newKeysToRemove.retainAll(graphedSeriesIdentifiers);      
         
            // only remove if there's something to remove
            if (newKeysToRemove.size() > 0) {
                this.graphedSeriesIdentifiers.removeAll(newKeysToRemove);
                eventManager.getInputListener().seriesRemoved(newKeysToRemove);
                if (TopNControl.CUSTOM_TOP_N.equals(graphTopN)) {
                    setChanged();
                } 
            }
        }
    }

    /**
     * Sets the filters being used for this feature state.
     * 
     * @param newFilterSet set of filters to be applied
     */
    public void setFilters(FilterSet newFilterSet) {
        if (newFilterSet == null) {
            newFilterSet = FilterSet.EMPTY_FILTER_SET;
        }
        if (!filterSet.equals(newFilterSet)) {
            this.filterSet = newFilterSet;
            eventManager.getInputListener().filtersChanged(filterSet);
            setChanged();
        }
    }
    
    /**
     * Gets the set of filters being used by this feature state.
     * 
     * @return set of filters being used
     */
    public FilterSet getFilters() {
        return this.filterSet;
    }

    /**
     * Adds a new listener onto the list of listeners listening to this feature state.
     *
     * @param listener the listener to add to this feature
     *
     * @see FeatureState.Listener
     */
    public void addListener(FeatureState.Listener listener) {
        eventManager.addListener(listener);
    }

    /**
     * Removes this listener from the event manager
     *
     * @param listener the listener to remove 
     * @return true if the listener was successfully removed
     *
     * @see FeatureState.Listener
     */
    public boolean removeListener(FeatureState.Listener listener) {
        return eventManager.removeListener(listener);
    }

    public DataHandleFactory.DataHandleType getQueryType() {
        return queryType;
    }

    public void setQueryType(DataHandleFactory.DataHandleType queryType) {
        this.queryType = queryType;
    }

    public long getZoomStart(){
        return this.zoomStart;
    }
    
    public long getZoomEnd(){
        return this.zoomEnd;
    }
    
    public void setZoomStart(long zoomStart){
        this.zoomStart = zoomStart;
        setChanged();
    }
    
    public void setZoomEnd(long zoomEnd){
        this.zoomEnd = zoomEnd;
        setChanged();
    }
    
    public Metric getSortingMetric() {
        return sortingMetric;
    }
    
    public void setSortingMetric(Metric newSortingMetric) {
        if (newSortingMetric != null && !newSortingMetric.equals(sortingMetric)) {
            this.sortingMetric = newSortingMetric;
            eventManager.getInputListener().sortingMetricChanged(newSortingMetric);
            setChanged();
        }
    }
    
    /**
     * Indicates that this state has changed since it was created.
     *
     * @return true if the state has changed
     */
    public boolean hasChanged() {
        return hasChanged;
    }

    /**
     * Resets the change status of this state, when it is written out.
     */
    public void resetChanged() {
        hasChanged = false;
    }

    /**
     *
     * Generates the XML used to save this state.
     *
     * @return the XML
     */
    public String toXML() {

        // if the state is zoomed up to the end of the run and the granularity is not custom,
        // don't save the zoom time values out
        long savedZoomStart = -1, savedZoomEnd = -1;
        if (runEndTime > 0 && zoomEnd == runEndTime && !(granularity instanceof CustomGranularityData)) {
            savedZoomStart = zoomStart;
            savedZoomEnd = zoomEnd;
            zoomStart = -1;
            zoomEnd = -1;
        }
        
        // if we're not using custom top n, clear out the graphed series identifiers since they aren't used anyway
        List<EntityKey> actuallyGraphedSeriesIdentifiers = new ArrayList<EntityKey>(graphedSeriesIdentifiers);
        if (!TopNControl.CUSTOM_TOP_N.equals(graphTopN)) {
            graphedSeriesIdentifiers.clear();
        }
        
        // generate the xml
        String xml = xmlUtil.getObjectXML(this, "State");
        
        // serialize empty object if there's a problem with xml generation
        if (null == xml) {
            Loggers.USER_INTERFACE.severe("Unable to serialize " +
            		"feature state (target == " + target.toString() + ") with XStream. " +
                    "Will serialize default state instead.");
            xml = "\t<State>\n";
            xml += "\t\t<" + this.getClass().getName() + "/>\n";
            xml += "\t</State>\n";
        }
        
        // reset zoom time values 
        if (-1 != savedZoomStart) {
            zoomStart = savedZoomStart;
            zoomEnd = savedZoomEnd;
        }
        
        // if the graphed series list is still empty, add the identifiers back in 
        if (graphedSeriesIdentifiers.isEmpty()) {
            graphedSeriesIdentifiers.addAll(actuallyGraphedSeriesIdentifiers);
        }
        return xml;
    }

    /**
     * Constructs a state for the given element.
     *
     * @param xmlUtil the utility used to do the XML deserialization
     * @param stateRootElement the state element of XML
     * @return the state
     */
    public static DiagnosticsFeatureState fromXML(XmlUtil xmlUtil, Element stateRootElement) {
        DiagnosticsFeatureState state;
        try {
            XStream xstream = new XStream();
            xmlUtil.initializeXStream(xstream);
            DomReader domReader = new DomReader(stateRootElement);
            ObjectInputStream input = xstream.createObjectInputStream(domReader);
            state = (DiagnosticsFeatureState)input.readObject();
        } catch (Exception e) {
            Loggers.USER_INTERFACE.severe("Unable to read feature state from state element: " +
                    stateRootElement.toString(), e);
            state = null;
            }

        return state;
    }

    /**
     * The method to do post-deserialization on DiagnosticFeatureState objects. Make sure that all non-serialized
     * members are properly initialized.
     *
     * Note that all serialized data is immutable, and therefore safe to keep.
     *
     * @return a valid object after _XStream's_ done
     * @throws ObjectStreamException to keep java.io generic OIS framework happy
     */
    protected Object readResolve() throws ObjectStreamException {
        if(filterSet == null) {
            filterSet = FilterSet.EMPTY_FILTER_SET;
        }
        return this;
    }

    /**
     * Creates the event manager with support for cached events.
     *
     * @see SwingEventListenable
     */
    protected void createEventManager() {
        eventManager = new SwingEventListenable<FeatureState.Listener>(FeatureState.Listener.class, 1);
    }

    /**
     * Forces the feature state to fire all the event caches, then clears the events.
     *
     * @see SwingEventListenable
     */
    protected void fireCachedEvents() {
        if (null != granularity) {
            eventManager.getInputListener().granularityChanged(granularity);
        }

        if (null != probeGroup) {
            eventManager.getInputListener().probeGroupChanged(probeGroup);
        }

        if (null != graphTopN) {
            eventManager.getInputListener().graphTopNChanged(graphTopN);
        }
        
        if (null != metrics && metrics.size() > 0) {
            eventManager.getInputListener().metricsChanged(metrics);
        }

        if (null != selection) {
            eventManager.getInputListener().selectionChanged(selection);
        }

        if (null != graphedSeriesIdentifiers && graphedSeriesIdentifiers.size() > 0) {
            eventManager.getInputListener().seriesAdded(graphedSeriesIdentifiers);
        }

        if (!filterSet.isEmpty()) {
            eventManager.getInputListener().filtersChanged(filterSet);
        }
    }

    /**
     * Set state has changed, and it will be saved out at close time.
     */
    public void setChanged() {
    	// do not save the state if it is inactive
        if (status != Status.DISPOSED && status != Status.INACTIVE) {
            hasChanged = true;
        }
    }

    /**
     * Creates a solution listener for this state and attaches it to the solutionState
     */
    private void createSolutionListener() {

        solutionListener = new SolutionState.Listener() {
            public void solutionStateChanged(IRun run, GroupBy groupBy, GroupBy.Flavor flavor) {
                if (run != null && (flavor == GroupBy.Flavor.LR || flavor == GroupBy.Flavor.PC)) {
                    if (run.getStartTime() > 0) {
                        Calendar solutionStart = Calendar.getInstance();
                        solutionStart.setTime(new Date(run.getStartTime()));
                        offset = solutionStart.getTimeInMillis() + TimeZone.getDefault().getOffset(0);
                    }
                    if (run.getEndTime() > 0) {
                        runEndTime = run.getEndTime();
                    }
					if(run.isDeleted()) {
						DiagnosticsFeatureState.this.deactivate();
					}
				}
            }
        };
        
        solutionState.addListener(solutionListener);        
    }

    /**
     * Creates the self listener for this state -- that is, a listener for internal object state. It completes zooms
     * and releases the state's resources once it is disposed.
     */
    private void createSelfListener() {
        selfListener = new FeatureState.Listener.Adapter() {

            public void willZoom(final long start, final long end, IGranularityData targetZoomGranularity) {
                SwingRunnable fireLater = new SwingRunnable() {
                    protected void doSwingWork() {
                        zoomStart = start;
                        zoomEnd = end;
                        status = Status.ZOOMED;

                        eventManager.getInputListener().zoomed(start, end);
                    }
                };
                SwingThreader.callInSwingThreadLater(fireLater);
            }

            public void statusChanged(Status oldStatus, Status newStatus) {
                SwingRunnable fireLater;
                if (Status.DISPOSED == newStatus) {
                    fireLater = new SwingRunnable() {
                        protected void doSwingWork() {
                            if (null != metrics) {
                                metrics.clear();
                                metrics = null;
                            }
                            if (null != graphedSeriesIdentifiers) {
                                graphedSeriesIdentifiers.clear();
                            }
                            if (null != solutionListener && null != solutionState) {
                                solutionState.removeListener(solutionListener);
                            }

                            if (null != selfListener) {
                                removeListener(selfListener);
                            }

                            if (null != eventManager) {
                                eventManager.clearAllListeners();
                                eventManager = null;
                            }

                            queryType = null;
                            granularity = null;
                            probeGroup = null;
                            featureDataContext = null;
                            graphTopN = null;
                            offset = -1;
                            colorManager = null;
                            zoomEnd = -1;
                            zoomStart = -1;
                            sortingMetric = null;
                            selection = null;
                            selectedTreeSummary = null;
                        }
                    };
                    SwingThreader.callInSwingThreadLater(fireLater);
                }
            }
        };
        addListener(selfListener);
    }
}
