/*
 * Fills an inspector's property list for the record selected in a call-profile tree table. After
 * the base build, a later Swing-thread task registers a selection listener on the tree table, and
 * each selection posts a further Swing task that calls inspect with the selected record.
 * loadProperties reads the record under inspection and adds method details for method data or a
 * display name for fragment data. dispose removes the listener before the base cleanup runs.
 */
package com.melsaro.diagnostics.client.feature.callgraph;

import com.melsaro.diagnostics.client.component.helpers.AggregateRecordInspector;
import com.melsaro.diagnostics.client.gui.diagram.swing.TreeTablePanel;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.common.data.graph.IInstanceNode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.node.FragmentData;
import com.melsaro.diagnostics.common.data.graph.node.LayerData;
import com.melsaro.diagnostics.common.data.graph.node.MethodData;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

public class CallProfileInspector extends AggregateRecordInspector {

    private final TreeTablePanel treeTable;
    private TreeTablePanel.Listener treeTableListener;
    private final ProbeData probeData;

    public CallProfileInspector(ProbeData probeData,
                                TreeTablePanel treeTable,
                                SolutionState solutionState,
                                IResourceManager resources,
                                boolean isInstanceTree)
    {
        super(solutionState, resources, isInstanceTree);
        this.treeTable = treeTable;
        this.probeData = probeData;
    }


    /**
     * Base properties are loaded first, then type-specific ones; a record whose data is neither
     * MethodData nor FragmentData gets only the base properties.
     */
    public void loadProperties() {
        super.loadProperties();

        IRecord record = recordUnderInspection;
        if (record.getData() instanceof MethodData)
            inspectMethodData(record);
        else if(record.getData() instanceof FragmentData)
            inspectFragmentData(record);
        
    }

    /**
     * Every property here goes into the default category for the method data. An empty package
     * name is replaced by the localized default-package text.
     */
    private void inspectMethodData(IRecord record) {
        MethodData methodData = (MethodData)(record.getData());
        String category = getDefaultCategory(methodData);
        setProperty(getResources().getString("inspector.displayName"),methodData.getClassAndMethodName(), category);
        String packageName = methodData.getPackageName();
        if (packageName.length()==0)
            packageName = getResources().getString("inspector.package.default");
        // The label key is "inspector.package." followed by the probe type; when probeData is
        // null, or that lookup yields null, the generic "inspector.package" label is used.
        String packageLabel = null;
        if (null != probeData) {
            packageLabel = getResources().getString("inspector.package."+probeData.getType());
        }
        if (null==packageLabel) {
            packageLabel = getResources().getString("inspector.package");
        }
        setProperty(packageLabel, packageName, category);

        String argument = null;
        // Instance-tree nodes carry per-call arguments, which take priority; the method data's own
        // argument is used only when the node gives null or an empty string.
        if (record instanceof IInstanceNode) {
            IInstanceNode node = (IInstanceNode)record;
            argument = node.getArguments();
        }

        if (null==argument || argument.length()==0) {
            argument = methodData.getArgument() ;        
        }
        // The arguments row is added only when the chosen value is non-empty.
        if (argument!=null && argument.length()>0)
            setProperty(getResources().getString("inspector.arguments"), argument, category);

        // The return type and layer rows appear only when present, so a method without them shows
        // fewer rows.
        String returnType = methodData.getReturnTypeName();
        if (returnType!=null && returnType.length()>0)
            setProperty(getResources().getString("inspector.return_type"), methodData.getReturnTypeName(), category);

        LayerData layerData = methodData.getLayerData();
        if (layerData != null)
            setProperty(getResources().getString("inspector.layer"), layerData.getDisplayName(), category);
    }


    /**
     * Fragment data adds only its display name, in the fragment's default category.
     */
    private void inspectFragmentData(IRecord record) {
        FragmentData fragmentData = (FragmentData)(record.getData());
        String category = getDefaultCategory(fragmentData);

        setProperty(getResources().getString("inspector.displayName"), fragmentData.getDisplayName(), category);

    }

    /**
     * The listener is removed before the base dispose so the tree table stops posting inspect
     * calls; nulling it makes a second dispose skip this step.
     */
    public void dispose() 
    {
        if (null != treeTableListener) {
            treeTable.removeListener(treeTableListener);
            treeTableListener = null;
        }
        super.dispose();
    }

    /**
     * Does the swing building portion of this view. The tree table listener
     * is created later on the Swing thread.
     */
    protected void build() {
        super.build();

        SwingRunnable createListenerRunnable = new SwingRunnable(){
            protected void doSwingWork() {
                createTreeTableListener();
            }
        };
        // Because creation is deferred, selections made before this task runs are not reported to
        // the inspector.
        SwingThreader.callInSwingThreadLater(createListenerRunnable);
    }

    /**
     * Removing any previous listener before creating a new one keeps exactly one registered, so
     * repeated builds do not cause duplicate inspections.
     */
    private void createTreeTableListener()
    {
        // create the selection listener
        if (treeTableListener != null)
        {
            treeTable.removeListener(treeTableListener);
        }
        treeTableListener = new TreeTablePanel.Listener()
        {
            // Inspection is posted as a later Swing task instead of running inline; selected is
            // final so the runnable can capture it.
            public void selectionChanged(final IRecord selected){
                SwingRunnable swingWork = new SwingRunnable() {
                    protected void doSwingWork() {
                        inspect(selected);
                    }
                };
                SwingThreader.callInSwingThreadLater(swingWork);
            }
        } ;

        treeTable.addListener(treeTableListener);

    }
}
