package com.melsaro.diagnostics.client.gui.diagram;

import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IGraphSummary;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IShape;
import com.melsaro.diagnostics.client.gui.diagram.api.ISubgraphIterator;
import com.melsaro.diagnostics.client.gui.diagram.api.ISubgraphVisitor;
import com.melsaro.diagnostics.client.gui.diagram.api.IVisualDiagramModifier;
import com.melsaro.diagnostics.client.gui.diagram.api.NoGraphDataException;
import com.melsaro.diagnostics.client.gui.diagram.gen.CallGraphAggregateGenerator;
import com.melsaro.diagnostics.client.gui.diagram.gen.ICallGraphGenerator;
import com.melsaro.diagnostics.client.gui.diagram.gen.XDUInstanceGenerator;
import com.melsaro.diagnostics.client.gui.diagram.lens.CriticalPathFilter;
import com.melsaro.diagnostics.client.gui.diagram.lens.GraphSummary;
import com.melsaro.diagnostics.client.gui.diagram.lens.IFilter;
import com.melsaro.diagnostics.client.gui.diagram.lens.LatencyColorLens;
import com.melsaro.diagnostics.client.gui.diagram.lens.ThreadFilter;
import com.melsaro.diagnostics.client.gui.diagram.lens.ThroughputLens;
import com.melsaro.diagnostics.client.gui.diagram.lens.TimeRangeFilter;
import com.melsaro.diagnostics.client.gui.diagram.properties.BooleanProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.BooleanPropertyGroup;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.AbstractPropertyListener;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IModifierProperty;
import com.melsaro.diagnostics.client.gui.diagram.properties.api.IVisualModifier;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.TimestampUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A diagram of call graph information
 */

public class CallGraphDiagram extends Diagram
        implements ICallGraphDiagram
{
    static final long serialVersionUID = -3288018677106361875L;
    /**
     * The current file format version.
     */
    private static final int CURRENT_VERSION = 2;
    /**
     * The version of the dumped file format.
     */
    private int version;
    /**
     * Marks this diagram as an aggregate diagram
     */
    private boolean aggregate = false;
    private boolean correlated = false;
    /**
     * Marks this diagram as a profile
     */
    private boolean profile = false;
    /**
     * The name of the instance represented by this diagram (profile)
     */
    private String instanceName = null;
    /**
     * The timestamp in the instance we should start at (profile)
     */
    private long instanceStart = 0L;
    /**
     * The timestamp in the instance we should end at (profile)
     */
    private long instanceEnd = 0L;
    /**
     * The thread we're filtering on (profile)
     */
    private String filterThreadID;
    private IGraphSummary graphSummary;
    private List modifiers;

    private int latencyType;
    private int latencyAggregation;
    private ICallGraphGenerator generator;
    /**
     * Set to true when we generate the diagram
     */
    protected transient boolean isGenerated = false;
    /*
     * Is the critical path option available
     */
    private boolean exclusiveAvailable = true;
    private boolean showDiagram;
    private boolean showTable;


    public CallGraphDiagram()
    {
        version = CURRENT_VERSION;
    }

    /**
     * Initialize the diagram (called when a new diagram is created)
     */
    protected void initialize()
    {
        exclusiveAvailable = true;
        graphSummary = new GraphSummary(this);
        modifiers = new ArrayList();

        super.initialize();
    }


    protected void addDefaultProperties()
    {
        super.addDefaultProperties();

        showDiagram = true;
        showTable = true;
        latencyType = 0;
        latencyAggregation = 0;

        BooleanPropertyGroup typeGroup = new BooleanPropertyGroup(LATENCY_TYPE_GROUP_NAME);
        for (int i = 0; i < LATENCY_TYPE_NAMES.length; i++)
        {
            // Each property registers itself with typeGroup through its constructor, so the loop
            // needs no add call; its index is its data.
            BooleanProperty bp = new BooleanProperty(LATENCY_TYPE_NAMES[i], latencyType == i, typeGroup, new Integer(i));
            // Disable the critical path option when it isn't available
            if (1 == i && !exclusiveAvailable)
                bp.setEnabled(false);
        }
        addProperty(typeGroup);
        typeGroup.addListener(
                new AbstractPropertyListener()
                {
                    static final long serialVersionUID = -2241652463173742106L;


                    public void valueChanged(IModifierProperty prop,
                                             Object oldValue)
                    {
                        // set the latency type
                        BooleanPropertyGroup group =
                                (BooleanPropertyGroup) prop;
                        BooleanProperty selected =
                                group.getSelectedProperty();
                        if (selected != null)
                        {
                            Integer type = (Integer) selected.getPropertyData();
                            // The Integer is auto-unboxed here; a selection with no Integer data
                            // would fail at this cast.
                            latencyType = type;
                        }
                    }
                });
        // This listener is created but never registered with any group.
        new AbstractPropertyListener()
        {
            static final long serialVersionUID = -646104591584489909L;


            public void valueChanged(IModifierProperty prop, Object oldValue)
            {
            }
        };

        BooleanPropertyGroup aggGroup = new BooleanPropertyGroup(LATENCY_AGG_GROUP_NAME);
        for (int i = 0; i < LATENCY_AGG_NAMES.length; i++)
        {
            // As with the type group, each property registers itself with aggGroup when
            // constructed.
            new BooleanProperty(LATENCY_AGG_NAMES[i], latencyAggregation == i, aggGroup, new Integer(i));
        }

        addProperty(aggGroup);
        aggGroup.addListener(new AbstractPropertyListener()
        {
            static final long serialVersionUID = 4269643922204875442L;


            public void valueChanged(IModifierProperty prop, Object oldValue)
            {
                BooleanPropertyGroup group = (BooleanPropertyGroup) prop;
                BooleanProperty selected = group.getSelectedProperty();
                if (selected != null)
                {
                    Integer agg = (Integer) selected.getPropertyData();
                    latencyAggregation = agg;
                }
            }
        });
    }


    /**
     * The user canceled the properties dialog for this diagram, notify all plugins
     */
    public void propertiesCanceled()
    {
        Iterator i = modifiers.iterator();
        while (i.hasNext())
        {
            IVisualModifier mod = (IVisualModifier) i.next();
            mod.propertiesCanceled();
        }
    }


    /**
     * The user changed some of the properties for this diagram, notify all plugins
     */
    public void propertiesUpdated()
    {
        super.propertiesUpdated();
        Iterator i = modifiers.iterator();
        while (i.hasNext())
        {
            IVisualModifier mod = (IVisualModifier) i.next();
            mod.propertiesUpdated();

            if (mod.isEnabled())
            {
                // The time range and thread from enabled filters are copied into the fields the
                // profile getters return.
                if (mod instanceof TimeRangeFilter)
                {
                    TimeRangeFilter rangeFilter = (TimeRangeFilter) mod;
                    instanceStart = rangeFilter.getStartOfRange();
                    instanceEnd = rangeFilter.getEndOfRange();
                }
                else if (mod instanceof ThreadFilter)
                {
                    filterThreadID = ((ThreadFilter) mod).getThreadID();
                    // An empty thread ID is stored as null so callers see only one form of "no
                    // thread filter".
                    if (filterThreadID != null && filterThreadID.length() == 0)
                        filterThreadID = null;
                }
            }
        }
        // Before generation there are no shapes yet, so only the filter values above are updated.
        if (!isGenerated)
            return;

        // Update the tooltips
        Iterator shapes = getShapeIterator();
        while (shapes.hasNext())
        {
            IShape shape = (IShape) shapes.next();
            if (shape instanceof ICalledObjectShape)
                ((ICalledObjectShape) shape).updateToolTip();
            else if (shape instanceof IMethodCallShape)
                ((IMethodCallShape) shape).updateToolTip();
        }
        // Update the diagram
        updateGraphSummary();
    }


    public int getLatencyType()
    {
        return latencyType;
    }


    public String getLatencyTypeName()
    {
        return LATENCY_TYPE_NAMES[latencyType];
    }


    public int getLatencyAggregation()
    {
        return latencyAggregation;
    }


    public boolean getShouldShowDiagram()
    {
        return showDiagram;
    }


    public boolean getShouldShowTable()
    {
        return showTable;
    }


    public boolean useNonRecursiveLatency()
    {
        return (2 == latencyType);
    }


    /**
     * Add our default plugin set
     */
    protected void addDefaultModifiers()
    {
        if (isProfile())
        {
            modifiers.add(new LatencyColorLens("xdu", true, this));
        }
        else
        {
            if (exclusiveAvailable)
                modifiers.add(new CriticalPathFilter(false, this));
            modifiers.add(new LatencyColorLens("aggregate", true, this));
            modifiers.add(new ThroughputLens(true, this));
        }

        // The time range and thread filters are added only for aggregate diagrams that are not yet
        // generated, so calling this after generation leaves them out.
        if (isAggregate() && !isGenerated)
        {
            modifiers.add(new TimeRangeFilter(false));
            modifiers.add(new ThreadFilter(false));
        }
    }


    /**
     * Get a list of all the modifier plugins available for this diagram
     * @return the list of available plugins
     */
    public IVisualModifier[] getPossibleModifiers()
    {
        // Modifiers are created lazily on first use; the filter getters below also take this path
        // so that filter state exists before it is read.
        if (modifiers.size() == 0)
            addDefaultModifiers();

        return (IVisualModifier[]) modifiers.toArray(new IVisualModifier[0]);
    }


    public void removeModifier(IVisualModifier modifier)
    {
        modifiers.remove(modifier);
    }


    /**
     * define the object that generates the call graph layout
     */
    public void setCallGraphGenerator(ICallGraphGenerator aGenerator)
    {
        generator = aGenerator;
    }


    /**
     * Get the object that generates the call graph layout
     */
    public ICallGraphGenerator getCallGraphGenerator()
    {
        if (generator == null)
        {
            if (isProfile())
                generator = new XDUInstanceGenerator(this);
            else
                generator = new CallGraphAggregateGenerator(this);
        }
        return generator;
    }


    /**
     * Does the given object drop allowed on this diagram
     */
    public boolean dropAllowed(Object ob)
    {
        return false;
    }


    /**
     * Get this diagrams's subgraph roots
     */
    public Set getDiagramRoots()
    {
        if (generator != null)
            return generator.getDiagramRoots();
        else
            return null;
    }


    public boolean isAggregate()
    {
        return aggregate;
    }


    public void setAggregate(boolean b)
    {
        aggregate = b;
    }


    public void setCorrelated(boolean b)
    {
        correlated = b;
    }


    public boolean isCorrelated()
    {
        return correlated;
    }


    public boolean isProfile()
    {
        return profile;
    }


    public void setProfile(boolean b)
    {
        profile = b;
    }


    /**
     * Generate and layout the diagram from the given roots
     */
    public void generate(Collection<INode> roots)
            throws NoGraphDataException
    {
        if (this.modifiers.size() == 0)
            addDefaultModifiers();

        ICallGraphGenerator gen = getCallGraphGenerator();
        if (gen != null)
        {
            LoggerManager.debug(getClass(), "Generating diagram with: " + gen);
            gen.createLayout();
            gen.generateCallGraph(roots);
            isGenerated = true;
            LoggerManager.debug(getClass(), "Diagram populated ...");
            // The summary is computed once the graph is populated and isGenerated is set, but
            // before layout setup and before modifiers hear of the generation.
            updateGraphSummary();
            gen.setupLayout();
            gen.finishCallGraph();
            IVisualModifier[] modifiers = getPossibleModifiers();
            for (int i = 0; i < modifiers.length; i++)
                modifiers[i].objectGenerated(this);
        }
        setInitialized(true);
    }


    public void setSubgraphVisible(ICalledObjectShape shape, boolean vis)
    {
        final IVisualModifier[] modifiers = getPossibleModifiers();

        List visitor = new ArrayList();
        visitor.add(new ISubgraphVisitor()
        {
            public boolean visit(ICalledObjectShape s, IMethodCallShape l, ISubgraphIterator i)
            {
                // tell the enabled filters about the visibility change
                for (int z = 0; z < modifiers.length; z++)
                {
                    if (modifiers[z].isEnabled() && (modifiers[z] instanceof IFilter)
                            && (modifiers[z] instanceof IVisualDiagramModifier))
                    {
                        IFilter filter = (IFilter) modifiers[z];
                        filter.userModifiedVisibility(s, vis);
                    }
                }
                return true;
            }
        });
        shape.setSubgraphVisible(vis, visitor);
        updateGraphSummary();
    }


    public void setAllVisible(boolean visible)
    {
        IVisualModifier[] modifiers = getPossibleModifiers();

        // disable all the filters
        for (int i = 0; i < modifiers.length; i++)
        {
            // Only enabled diagram filters are switched off, so no filter hides shapes again after
            // everything is made visible.
            if (modifiers[i].isEnabled() && (modifiers[i] instanceof IFilter)
                    && (modifiers[i] instanceof IVisualDiagramModifier))
            {
                modifiers[i].setEnabled(false);
            }
        }

        super.setAllVisible(visible);
        updateGraphSummary();
    }


    public void updateGraphSummary()
    {
        graphSummary.resetGraphSummary();

        // handle disabled plugins
        boolean modifierDisabled = false;
        // This flag is set but not read further on in this method.
        boolean modifierEnabled = false;
        IVisualModifier[] modifiers = getPossibleModifiers();
        List disabledList = new ArrayList();
        for (int i = 0; i < modifiers.length; i++)
        {
            if (modifiers[i].isEnabled())
            {
                if (!modifiers[i].wasEnabledLastUpdate())
                    modifierEnabled = true;
                modifiers[i].setEnabledLastUpdate(true);
            }
            else
            {
                // Only modifiers switched off since the last update are collected, so each shape
                // is reset once per disable and not on every refresh.
                if (modifiers[i].wasEnabledLastUpdate())
                {
                    modifierDisabled = true;
                    if (modifiers[i] instanceof IVisualDiagramModifier)
                        disabledList.add(modifiers[i]);
                }
                modifiers[i].setEnabledLastUpdate(false);
            }
        }

        // populate the data
        Iterator shapes = getShapeIterator();
        IVisualDiagramModifier[] disabledModifiers = (IVisualDiagramModifier[]) disabledList.toArray(new IVisualDiagramModifier[disabledList.size()]);
        while (shapes.hasNext())
        {
            IShape shape = (IShape) shapes.next();

            // if a modifier was disabled reset the shape
            if (modifierDisabled)
            {
                for (int i = 0; i < disabledModifiers.length; i++)
                    disabledModifiers[i].reset(shape);
            }

            // run this after the modifiers are disabled
            graphSummary.visit(shape);
        }

        updateModifiers();
    }


    /**
     * Update the modifiers that require a second iterate to finish up
     */
    public void updateModifiers()
    {
        // Second pass: only enabled diagram modifiers that ask for a visit go through the shapes,
        // and each gets the fresh summary before its visit.
        List visiting = new ArrayList();
        IVisualModifier[] modifiers = getPossibleModifiers();
        for (int i = 0; i < modifiers.length; i++)
        {
            // find the modifiers that are enabled and implement IVisualDiagramModifier
            if (modifiers[i].isEnabled())
            {
                if (modifiers[i] instanceof IVisualDiagramModifier)
                {
                    IVisualDiagramModifier diagramMod = (IVisualDiagramModifier)
                            modifiers[i];
                    diagramMod.setGraphSummary(graphSummary);
                    if (diagramMod.requiresVisit())
                        visiting.add(diagramMod);
                }
            }
        }
        IVisualDiagramModifier[] visitors =
                (IVisualDiagramModifier[]) visiting.toArray(new IVisualDiagramModifier[0]);

        // iterate through shapes
        Iterator shapes = getShapeIterator();
        while (shapes.hasNext())
        {
            IShape shape = (IShape) shapes.next();
            for (int v = 0; v < visitors.length; v++)
            {
                visitors[v].visit(shape);
            }
        }

        // give the modifiers a chance to finish up after the iteration
        for (int v = 0; v < visitors.length; v++)
            visitors[v].finish();

        fireDiagramChanged();
    }


    /**
     * Layout the diagram
     */
    public void initializeGraph()
    {
        super.initializeGraph();

        ICallGraphGenerator gen = getCallGraphGenerator();
        // A full relayout runs only on the first layout; afterwards the existing layout is reused.
        if (!gen.layedOutOnce())
            relayoutDiagram();
    }


    public void relayoutDiagram()
    {
        try
        {
            ICallGraphGenerator gen = getCallGraphGenerator();
            gen.createLayout();
            gen.setupLayout();
            gen.runLayout();
            gen.resetLinks();
        }
        catch (NoGraphDataException ngde)
        {
            // We shouldn't get here, because we have to have data to
            // get to a layout.
            LoggerManager.severe(getClass(), "NoGraphData: Shouldn't happen here", ngde);
        }
    }


    public void setInstance(String anInstanceName, String startTime, String endTime)
            throws NumberFormatException
    {
        instanceName = anInstanceName;
        // A null time string keeps the current bound; a malformed one throws NumberFormatException
        // before later fields are set.
        if (null != startTime)
        {
            instanceStart = TimestampUtil.parseTimestamp(startTime);
        }
        if (null != endTime)
        {
            instanceEnd = TimestampUtil.parseTimestamp(endTime);
        }
    }


    public void setInstance(String anInstanceName, long startTime, long endTime)
            throws NumberFormatException
    {
        instanceName = anInstanceName;
        instanceStart = startTime;
        instanceEnd = endTime;
    }


    public String getInstanceName()
    {
        return instanceName;
    }


    public long getFilterStart()
    {
        if (modifiers.size() == 0)
            addDefaultModifiers();
        return instanceStart;
    }


    public long getFilterEnd()
    {
        if (modifiers.size() == 0)
            addDefaultModifiers();
        return instanceEnd;
    }


    public String getFilterThreadID()
    {
        if (modifiers.size() == 0)
            addDefaultModifiers();
        return filterThreadID;
    }


    public boolean isExclusiveAvailable()
    {
        return exclusiveAvailable;
    }


    /**
     * Automatically called when an diagram is read from disk
     * @param stream the stream to read the diagram from
     */
    private void readObject(ObjectInputStream stream)
            throws IOException, ClassNotFoundException
    {
        // A stream from before the version field existed leaves this at -1, which the v0 handling
        // below relies on.
        version = -1;

        stream.defaultReadObject();

        // Restored diagrams count as generated so opening a saved file does not rebuild the call
        // graph.
        isGenerated = true;     // Don't regenerate on open, we're restoring from disk

        boolean summaryUpdateNeeded = false;

        // Dumps older than version 1 only stored a name for profiles, so a name without the
        // profile flag marks a v0 profile.
        if (version < 1)
        {
            // There are certain things that we didn't add to v0 of
            // the dump format that we need to work around here:
            if (null != instanceName && !profile)
            {	// v0 was only saved for profiles
                profile = true;
                // In v0 the instance name "<total>" denoted the aggregate profile.
                if (instanceName.equals("<total>"))
                {
                    aggregate = true;
                }
                // v0 didn't track these
                showDiagram = true;
                showTable = true;
            }
        }

        // A null summary means the dump did not carry it, so it is recreated and the summary has
        // to be recomputed.
        if (graphSummary == null)
        {
            graphSummary = new GraphSummary(this);
            summaryUpdateNeeded = true;
        }
        else if (graphSummary.getDiagram() != this)
            graphSummary.setDiagram(this);

        if (this.modifiers == null)
        {
            this.modifiers = new ArrayList();
            summaryUpdateNeeded = true;
        }
        // Deserialized modifiers may still point at another diagram instance; they are re-bound to
        // this one before any summary update uses them.
        IVisualModifier[] modifiers = getPossibleModifiers();
        for (int i = 0; i < modifiers.length; i++)
            if (modifiers[i] instanceof IVisualDiagramModifier)
            {
                IVisualDiagramModifier diagramMod = (IVisualDiagramModifier)
                        modifiers[i];
                if (diagramMod.getDiagram() != this)
                    diagramMod.setDiagram(this);
            }

        // Version 1 is the only format that needs its latency properties rebuilt; v0 and current
        // dumps skip this.
        if (1 == version)
        {
            // For v1 the latency value was a binary value ("include recursion / don't include recursion")
            // instead of the multi-value setting we have in CURRENT_VERSION.  Convert to the new settings.
            String oldLatencyType = LATENCY_TYPE_NAMES[0];
            boolean oldNonRecursiveLatency = false;
            String oldLatencyAggregation = LATENCY_AGG_NAMES[0];

            // Save the old settings and delete the properties
            IModifierProperty[] modifierProperties = getProperties();
            int numProps = modifierProperties.length;
            for (int index = 0; index < numProps; index++)
            {
                IModifierProperty curProp = modifierProperties[index];

                // This is the version 1 boolean property; it is read here and, like every other
                // property, removed by the loop below.
                if (curProp.getName().equals("Non-Recursive Latency Only"))
                {
                    oldNonRecursiveLatency = ((BooleanProperty) curProp).getValue();
                }
                else if (curProp.getName().equals(LATENCY_TYPE_GROUP_NAME))
                {
                    BooleanPropertyGroup group = (BooleanPropertyGroup) curProp;
                    BooleanProperty selected = group.getSelectedProperty();
                    if (selected != null)
                    {
                        oldLatencyType = selected.getName();
                    }
                }
                else if (curProp.getName().equals(LATENCY_AGG_GROUP_NAME))
                {
                    BooleanPropertyGroup group = (BooleanPropertyGroup) curProp;
                    BooleanProperty selected = group.getSelectedProperty();
                    if (selected != null)
                    {
                        oldLatencyAggregation = selected.getName();
                    }
                }
                // Every existing property is removed, not only the latency ones, so
                // addDefaultProperties can recreate the full default set without duplicates.
                removeProperty(curProp);
            }

            // Add the new properties (which will set some things to defaults)
            addDefaultProperties();

            // Go back through and set the property values using what we previously saved
            modifierProperties = getProperties();
            int numNewProps = modifierProperties.length;
            for (int index = 0; index < numNewProps; index++)
            {
                IModifierProperty curProp = modifierProperties[index];

                if (curProp.getName().equals(LATENCY_TYPE_GROUP_NAME))
                {
                    BooleanPropertyGroup group = (BooleanPropertyGroup) curProp;
                    if (!oldNonRecursiveLatency)
                    {
                        // Restore the previously selected latency type
                        group.setSelectedProperty(oldLatencyType, true);
                    }
                    else
                    {
                        // When we were displaying the non-recursive time, pick one of the two options which
                        // specify displaying both times.  Specifying this gets us the right answer for all
                        // the places that deal with the non-recursive time and no changes in the ones that
                        // are worried about the total time.
                        group.setSelectedProperty(LATENCY_TYPE_NAMES[2], true);
                    }
                }
                else if (curProp.getName().equals(LATENCY_AGG_GROUP_NAME))
                {
                    BooleanPropertyGroup group = (BooleanPropertyGroup) curProp;
                    group.setSelectedProperty(oldLatencyAggregation, true);
                }
            }

            summaryUpdateNeeded = true;
        }

        if (summaryUpdateNeeded)
        {
            updateGraphSummary();
        }

        // The object is marked as the current format so the next save writes version 2.
        version = CURRENT_VERSION;
    }


}
