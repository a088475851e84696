/*
 * Drives a hierarchical heat chart table whose rows are probe-group summaries, each of which
 * expands into a panel holding a hosts table and a probes table obtained from an
 * EmbeddedTableFactory. The constructor builds that factory, settles the table order, installs a
 * component factory on the view and listens to the row model so that small charts get expanded.
 * When the view asks for a row's child component, the component factory creates and caches one
 * ProbeGroupPanel per probe group, which registers its embedded controls with the event manager
 * and its views with the outer view. Click handlers copy the chosen probe group into the feature
 * state, and disposal detaches the row listener and disposes every cached panel.
 */
package com.melsaro.diagnostics.client.component.control.heatchart;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.TreeLikeHierarchicalPanel;
import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.control.DiagnosticsTableModel;
import com.melsaro.diagnostics.client.component.control.TableControl;
import com.melsaro.diagnostics.client.component.metricfilter.MetricFilter;
import com.melsaro.diagnostics.client.component.properties.HeatChartComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.heatchart.EmbeddedTable;
import com.melsaro.diagnostics.client.component.view.heatchart.HeatChartView;
import com.melsaro.diagnostics.client.datasource.DataHandleFactory;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.feature.state.HeatChartFeatureState;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;
import com.melsaro.diagnostics.client.solution.SolutionState;
import com.melsaro.diagnostics.client.solution.navigation.BACNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.LRNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.client.xml.XmlUtil;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;

import junit.framework.Assert;

/**
 * Control for the heat chart view.
 * <p/>
 * Note: This component is only effective as a single layer of components.  There is support code
 * for a deeper hierarchy, but it is not complete.  In particular, it would require the table
 * factories to understand the parent/child relationship.
 */
public class HeatChartControl
        extends TableControl<HeatChartView, HeatChartFeatureState, HeatChartComponentProperties, HeatChartModel> {

    public static final String PROBES = "probes";
    public static final String HOSTS = "hosts";

    private EmbeddedTableFactory tableFactory;
    private final HeatChartComponentFactory panelFactory;
    private final TableModelListener modelListener;
    /**
     * After the constructor this holds either "probes_first" or "hosts_first", and build() relies
     * on that to place the two tables.
     */
    private String tableOrder;
    private RowExpander rowExpander;

    public HeatChartControl(HeatChartComponentProperties templateProperties,
                            HeatChartFeatureState featureState,
                            HeatChartView table,
                            SummaryDataHandle dataHandle,
                            IResourceManager resourceManager,
                            SolutionState solutionState,
                            DataHandleFactory dataHandleFactory,
                            NavigationContext navContext,
                            ExternalEnvironment externalEnv,
                            MetricFilter metricFilter,
                            XmlUtil xmlUtil) {
        // The superclass gets a copy of the template properties tied to the probe-groups data
        // handle type, while the embedded table factory below receives the template itself.
        super(new HeatChartComponentProperties(templateProperties,
                DataHandleFactory.DataHandleType.PROBE_GROUPS_DATA_HANDLE_TYPE.getType()),
                featureState,
                table,
                dataHandle,
                resourceManager,
                navContext,
                externalEnv,
                metricFilter);

        this.tableFactory =
                new EmbeddedTableFactory(externalEnv, featureState, templateProperties, resourceManager,
                        solutionState, dataHandle, dataHandleFactory, metricFilter, xmlUtil);

        // The "tableOrder" property may be absent, in which case the returned value is null.
        // equals is called on the constants.
        tableOrder = componentProperties.getProperty("tableOrder");

        // Any other value, null included, falls back to probes_first; for example "HOSTS_FIRST"
        // also becomes probes_first because equals is case-sensitive.
        if (!"probes_first".equals(tableOrder) && !"hosts_first".equals(tableOrder)) {
            tableOrder = "probes_first";
        }

        // The factory has to be installed before rows are expanded, because the view asks it for
        // each row's child component.
        this.panelFactory = new HeatChartComponentFactory();
        view.setComponentFactory(panelFactory);

        rowExpander = new RowExpander();

        // Every model change schedules an expansion check; the listener is kept in a field so the
        // disposal path can remove it.
        modelListener = new TableModelListener() {
            public void tableChanged(TableModelEvent evt) {
                rowExpander.expand();
            }
        };
        tableModel.addTableModelListener(modelListener);

    }

    /**
     * Only selections whose unique key ends in a ProbeGroupData are handled; a null selection or
     * null key gives false instead of throwing.
     */
    public boolean shouldHandleSelection(DiagnosticsFeatureSelection selection) {
        return null != selection && null != selection.getUniqueKey() &&
                selection.getUniqueKey().getLast() instanceof ProbeGroupData;
    }

    /**
     * Always throws, so no initial state is ever built from a BAC context.
     */
    protected boolean setupInitialStateFromBAC(BACNavigationContext barContext,
                                               Set<Summary> selections) {
        throw new UnsupportedOperationException(
                "Features with a Heat Chart not supported for BAC drill downs");
    }

    /**
     * Always throws, so no initial selection is ever built from an LR context.
     */
    public boolean setupInitialSelectionFromLR(LRNavigationContext context,
                                               Set<Summary> passedAlongFilter) {
        throw new UnsupportedOperationException(
                "Features with a Heat Chart not supported for LR drill downs");
    }

    /**
     * Columns are rebuilt from the current properties on each call and passed with the shared
     * column list to the new model.
     */
    protected HeatChartModel buildTableModel(ColorManager.ColorMap colorMap) {
        Object[][] columns = buildTableColumns();

        return new HeatChartModel(featureState, dataHandle, formatting, columns, columnList, colorMap);
    }

    public DiagnosticsView.Listener createViewListener() {
        return new HeatChartListener();
    }

    /**
     * Hands the controls to the embedded table factory, from which ProbeGroupPanel later gets its
     * host and probe tables.
     */
    public void setTableFactoryControls(List<AbstractComponentControl> controls) {
        tableFactory.initialize(controls);
    }

    /**
     * Validation waits until the view shows at least one row.
     */
    public boolean isReadyToValidate() {
        return view.getRowCount() > 0;
    }

    public FeatureState.Listener createFeatureStateListener() {
        // Removes the row listener first so no more expansions get queued, then disposes every
        // cached panel, then lets the base listener finish.
        return new TableControl.DiagnosticsFeatureStateListener() {
            public void disposed(FeatureState.Status oldStatus) {
                tableModel.removeTableModelListener(modelListener);
                panelFactory.dispose();
                super.disposed(oldStatus);
            }
        };
    }


    /**
     * Always returns null, so callers get no probe group from this control.
     */
    public ProbeGroupData getProbeGroupForDataHandle() {
        //TODO: remove this from the interface?
        return null;
    }

    protected String getMetaName() {
        return "HeatChart";
    }

    /**
     * Keeps the feature state's selected probe group in step with user clicks before the base
     * table listener handles them.
     */
    protected class HeatChartListener extends TableControl.DiagnosticsTableListener {

        // listen for details click and set selected probe group on feature state
        protected void summarySelected(Summary summary) {
            // A summary holding anything other than ProbeGroupData goes to the base handler
            // without changing the selected probe group.
            if (summary.getData() instanceof ProbeGroupData) {
                featureState.setSelectedProbeGroup((ProbeGroupData) summary.getData());
            }
            super.summarySelected(summary);
        }

        public void viewDoubleClicked(Object selectedValue, MouseEvent mouseEvent) {
            // Only double-clicks whose source is the heat chart view itself are handled; those
            // from any other source are dropped, and the base handler never sees them.
            if (mouseEvent.getSource() == HeatChartControl.this.view) {
                // The NO_DATA_SUMMARY placeholder row is skipped; any other value is cast to a
                // Summary holding ProbeGroupData, so a different payload throws
                // ClassCastException.
                if (selectedValue != DiagnosticsTableModel.NO_DATA_SUMMARY) {
                    // make sure the probe group is set on feature state whenever the table is clicked
                    featureState.setSelectedProbeGroup((ProbeGroupData) ((Summary) selectedValue).getData());
                    super.viewDoubleClicked(selectedValue, mouseEvent);
                }
            }
        }

        protected HeatChartListener() {
        }
    }

    /**
     * Factory for creating row panels on demand.  These panels contain the embedded
     * tables for the corresponding row.
     */
    private class HeatChartComponentFactory implements HierarchicalTableComponentFactory {

        /**
         * One panel per probe group, so repeated requests for the same row reuse the panel and its
         * embedded tables; entries are only added, never removed, here.
         */
        private final HashMap<ProbeGroupData, ProbeGroupPanel> components;

        public HeatChartComponentFactory() {
            components = new HashMap();
        }

        /**
         * Creates and caches a panel for a Summary value; for any other value it logs a severe
         * message and returns null.
         */
        private Component createComponent(Object value) {
            //NOTE: there may be an issue with this cast
            //when showing the combined graph
            if (value instanceof Summary) {
                ProbeGroupData probeGroup = (ProbeGroupData) ((Summary) value).getData();
                // Building the panel fetches and registers the embedded tables, so this line has
                // side effects beyond creating a component.
                ProbeGroupPanel panel = new ProbeGroupPanel(probeGroup);
                panel.setBackground(ColorsAndBorders.TRANSPARENT);
                panel.setOpaque(false);
                components.put(probeGroup, panel);
                return panel;
            } else {
                Loggers.USER_INTERFACE.severe(
                        "Value of row in heat chart is not a Summary object!");
                return null;
            }
        }

        /**
         * Return component
         * Note: This method could be called multiple times for a root component.
         */
        public Component createChildComponent(HierarchicalTable table, Object value, int row) {
            if (value instanceof Summary) {
                ProbeGroupData probeGroup = (ProbeGroupData) ((Summary) value).getData();
                // The cache is keyed by ProbeGroupData, so lookups depend on its equals and
                // hashCode.
                Component component = components.get(probeGroup);
                if (component == null) {
                    component = createComponent(value);
                }
                //component exists.  any who requests it must wrap it in a TreeLike
                if (component == null) {
                    throw new IllegalStateException(
                            new StringBuffer().append("ProbeGroupPanel not created for probe group '").append(
                                    probeGroup).append("'").toString());
                }
                // Each call wraps the cached panel in a new TreeLikeHierarchicalPanel; adding a
                // Swing component to a new container takes it out of its old one.
                TreeLikeHierarchicalPanel cellPanel = new TreeLikeHierarchicalPanel(component);
                cellPanel.setBackground(ColorsAndBorders.TRANSPARENT);
                cellPanel.setOpaque(false);
                return cellPanel;
            } else {
                // Non-Summary values fail here instead of returning null to the table.
                throw new IllegalStateException(
                        new StringBuffer().append("Not returning a child component because object is ").append(value).toString());
            }
        }

        /**
         * Nothing is released here; cached panels live until dispose() runs.
         */
        public void destroyChildComponent(HierarchicalTable table, Component component, int row) {
            //not sure if there's anything to do for destroying components currently
        }

        //disposes any user interface aspects
        protected void dispose() {
            // Each cached panel is disposed, but the map itself is not cleared.
            Iterator<ProbeGroupPanel> iterator = components.values().iterator();
            while (iterator.hasNext()) {
                ProbeGroupPanel panel = iterator.next();
                panel.dispose();
            }
        }
    }

    @TestingMethod
    public EmbeddedTableControl getFirstProbeTableControl() {
        // Uses JUnit assertions, so calling this on an empty chart or with row 0 collapsed throws
        // an assertion failure instead of returning.
        Assert.assertTrue("Heat chart must contain probe groups.", view.getRowCount() > 0);
        Assert.assertTrue("First heat chart row must be expanded.", view.isExpanded(0));

        // get the first row, which is the first probe group
        int actualRow = view.getActualRowAt(0);
        IRecord record = tableModel.getRecord(actualRow);
        ProbeGroupData probeGroup = (ProbeGroupData) record.getData();

        // get the standAlone table component control for this probeGroup; do not create it
        return tableFactory.getProbeTable(probeGroup);
    }

    /**
     * Panel that contains the embedded tables for a probe group.
     */
    protected class ProbeGroupPanel extends JPanel {

        private final EmbeddedHostsTableControl hostsControl;
        private final EmbeddedTableControl probesControl;
        private final TableModelListener modelListener;
        protected ProbeGroupData probeGroup;

        public ProbeGroupPanel(ProbeGroupData probeGroup) {
            // Column 1 is a 4dlu indent and column 2 holds the tables; rows 2 and 4 hold the two
            // tables, with a 4dlu gap between them and 1dlu margins.
            super(new FormLayout("4dlu, fill:pref:grow", "1dlu, fill:min, 4dlu, fill:min, 1dlu"));
            setBackground(ColorsAndBorders.TRANSPARENT);
            setOpaque(false);
            this.probeGroup = probeGroup;
            // Either control may come back null; the code below checks for that before
            // registering.
            hostsControl = tableFactory.getHostTable(probeGroup);
            probesControl = tableFactory.getProbeTable(probeGroup);

            // The event manager's input listener is told only about the controls that exist, and
            // nothing is sent when both are null.
            if (hostsControl != null || probesControl != null) {
                // register new controls
                List addedControls = new ArrayList();
                if (hostsControl != null) {
                    addedControls.add(hostsControl);
                }
                if (probesControl != null) {
                    addedControls.add(probesControl);
                }
                //insert the new table components
                eventManager.getInputListener().controlsAdded(addedControls);
            }

            //listen to changes in relation instances
            modelListener = new TableModelListener() {
                public void tableChanged(TableModelEvent event) {
                    // Only row inserts and deletes change how tall the embedded tables need to be,
                    // so updates do not trigger a revalidate.
                    if (event.getType() == TableModelEvent.INSERT || event.getType() == TableModelEvent.DELETE) {
                        //TODO: should only revalidate this panel.  This method is too heavy weight for every small change to the table models.
                        ProbeGroupPanel.this.revalidate();
                    }
                }
            };

            // register back end tables with the containing heat chart table
            if (null != probesControl) {
                if (null != probesControl.getModel()) {
                    probesControl.getModel().addTableModelListener(modelListener);
                }
                // Embedded views are added to the outer heat chart view, which dispose() later
                // clears.
                view.addTable(probesControl.getView());
            }
            if (null != hostsControl) {
                if (null != hostsControl.getModel()) {
                    hostsControl.getModel().addTableModelListener(modelListener);
                }
                view.addTable(hostsControl.getView());
            }

            // build() runs last because it reads hostsControl, probesControl and tableOrder.
            build();

        }

        private void build() {
            CellConstraints cc = new CellConstraints();
            int probesStart;
            int hostsStart;
            // Rows 2 and 4 are the fill:min rows of the layout; hosts_first puts hosts at row 2
            // and probes at row 4, and probes_first swaps them.
            if ("probes_first".equals(tableOrder)) {
                probesStart = 2;
                hostsStart = 4;
            } else /* tableOrder == hosts_first */ {
                hostsStart = 2;
                probesStart = 4;
            }

            add(new EmbeddedTablePane(hostsControl), cc.xy(2, hostsStart));
            add(new EmbeddedTablePane(probesControl), cc.xy(2, probesStart));
        }

        public void dispose() {
            // Clears every table and listener on the outer view, not just the ones this panel
            // added, and then detaches this panel's listener from both models.
            view.removeAllTables();
            view.removeAllListeners();
            hostsControl.getModel().removeTableModelListener(modelListener);
            probesControl.getModel().removeTableModelListener(modelListener);
        }

    }

    /**
     * One of possibly many tables in a Probe Group panel.
     */
    private class EmbeddedTablePane extends JScrollPane {

        private final EmbeddedTable table;

        public EmbeddedTablePane(EmbeddedTableControl control) {
            // The embedded table becomes the viewport view, and its header becomes the scroll
            // pane's column header.
            super(control.getView());
            table = control.getView();

            //do whatever's needed to make the scroll pane easily resizable.
            // without this it is difficult to resize the table heights in
            // the heat chart when there's no column header
            JTableHeader header = table.getTableHeader();
            // When the header is resized, the pane is marked invalid and the topmost ancestor is
            // validated, so the heat chart lays out row heights again.
            header.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent evt) {
                    EmbeddedTablePane.this.invalidate();
                    Container p = EmbeddedTablePane.this.getParent();
                    while (p.getParent() != null) {
                        p = p.getParent();
                    }
                    p.validate();
                }
            });

            setBorder(new LineBorder(Color.GRAY, 1));
            // With both scroll bars off, the pane has to be sized to show every row, and
            // getMinimumSize supplies that height.
            setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            setOpaque(false);
        }

        public Dimension getMinimumSize() {
            // Height is header preferred height + 1 + rowHeight × rowCount; for example a 20 px
            // header with five 16 px rows gives 20 + 1 + 80 = 101 px, and the width is the table's
            // own minimum.
            Dimension size = new Dimension(table.getMinimumSize().width,
                    table.getTableHeader().getPreferredSize().height + 1 +
                            (table.getRowHeight() * table.getRowCount()));
            return size;
        }

    }

    private class RowExpander {

        public void expand() {
            SwingRunnable swingWork = new SwingRunnable() {
                protected void doSwingWork() {
                    // Only charts with fewer than three rows are expanded whole; for example two
                    // probe groups both open, while three are left as they are.
                    if (view != null && view.getRowCount() < 3) {
                        view.expandAllRows();
                    }
                }
            };
            // The check is queued through SwingThreader instead of running inside the model event
            // that triggered it.
            SwingThreader.callInSwingThreadLater(swingWork);
        }
    }
}
