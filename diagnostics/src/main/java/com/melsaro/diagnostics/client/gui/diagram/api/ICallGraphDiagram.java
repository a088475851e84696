package com.melsaro.diagnostics.client.gui.diagram.api;

import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierContainer;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.rc.retroweaver.runtime.ClassLiteral;

import java.util.Collection;
import java.util.Set;

/**
 * Settings and loading calls for a call graph diagram. The latency type and aggregation codes
 * below double as indexes into their name arrays, so each code must stay equal to its name's
 * position.
 */
public interface ICallGraphDiagram
    extends IDiagram, IModifierContainer
{
    /** Resource Manager. */
    IResourceManager resources = ResourceManager.getResourceManager(ClassLiteral.getClass("com/melsaro/diagnostics/client/resources/ResourceManagerKey"));

    /** Property group name for latency control properties. */
    String LATENCY_TYPE_GROUP_NAME = resources.getString("call_graph_diagram.latency_type_group_name");
    /** Inclusive latency type. */
    int CALL_LATENCY_TYPE = 0;
    /** Exclusive latency type. */
    int EXCL_LATENCY_TYPE = 1;
    /** Non-recursive inclusive latency type. */
    int NON_RECURSIVE_LATENCY_TYPE = 2;
    /** Names for latency types. */
    String [] LATENCY_TYPE_NAMES = {
        resources.getString("call_graph_diagram.call_latency_name"),
        resources.getString("call_graph_diagram.exclusive_latency_name"),
        resources.getString("call_graph_diagram.non_recursive_latency_name")
    };

    /** Property group name for latency aggregation properties. */
    String LATENCY_AGG_GROUP_NAME = resources.getString("call_graph_diagram.latency_agg_group_name");
    /** Use total latency of calls of a method. */
    int TOTAL_LATENCY_AGG = 0;
    /** Use mean latency of calls of a method. */
    int MEAN_LATENCY_AGG = 1;
    /** Names for latency aggregations. */
    String [] LATENCY_AGG_NAMES = {resources.getString("call_graph_diagram.total_latency_name"),
                                   resources.getString("call_graph_diagram.avg_latency_name")};

    // Methods that, when invoked, load the graph.
    void generate(Collection<INode> aSelectedShapes) throws NoGraphDataException;
    /**
     * Provides information about the workload instance to use when populating the graph, with the start
     * and end times given as already formatted strings.
     * @param aInstanceName    the instance name
     * @param aStartTime       the start time of the snapshot
     * @param aEndTime         the end time of the snapshot
     */
    public void setInstance(String aInstanceName, String aStartTime, String aEndTime);
    /**
     * Same as the string form, but the snapshot bounds are passed as raw long values, the form
     * returned by getFilterStart and getFilterEnd.
     */
    public void setInstance(String aInstanceName, long aStartTime, long aEndTime);

    /**
     * Gets the name of the instance underlying this call graph.
     *
     * @return name of the instance
     */
    public String getInstanceName();

    /**
     * Gets the start time of the data snapshot used to create this diagram.
     *
     * @return start time
     */
    public long getFilterStart();

    /**
     * Gets the end time of the data snapshot used to create this diagram.
     *
     * @return end time
     */
    public long getFilterEnd();

    /**
     * Gets the thread ID of the filter used to create this diagram.
     *
     * @return thread ID
     */
    public String getFilterThreadID();

    // Methods that, when invoked, affect how the graph is drawn
    void setCorrelated(boolean isCorrelated);
    /**
     * These flags only change how an already generated graph is drawn. They do not reload data.
     */
    void setAggregate(boolean isAggregate);
    void setProfile(boolean isProfile);

    // Method that can be invoked to relayout (or layout for the first time)
    void relayoutDiagram();

    // A bit of a hook in to the subgraph visibility elements
    void setSubgraphVisible(ICalledObjectShape aShape, boolean aToggled);

    //Another hook to perform post-filter graph summary
    void updateGraphSummary();

    // Methods to retrieve diagram setting.
    boolean isExclusiveAvailable();
    /**
     * The returned set is raw, so callers must cast its elements themselves.
     */
    Set getDiagramRoots();
    /**
     * Returns one of CALL_LATENCY_TYPE, EXCL_LATENCY_TYPE or NON_RECURSIVE_LATENCY_TYPE, which are
     * 0, 1 and 2 and index LATENCY_TYPE_NAMES.
     */
    int getLatencyType();
    String getLatencyTypeName();
    /**
     * Returns TOTAL_LATENCY_AGG (0) or MEAN_LATENCY_AGG (1), which index LATENCY_AGG_NAMES.
     */
    int getLatencyAggregation();
    boolean useNonRecursiveLatency();
    boolean isAggregate();
    boolean isCorrelated();
    boolean isProfile();
}
