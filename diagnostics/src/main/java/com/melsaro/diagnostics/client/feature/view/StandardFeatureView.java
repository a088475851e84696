/*
 * Splits a feature into a chart above a table on the left and a scrolling column of collapsible
 * filter panes on the right. build sorts the collected component views into slots by type,
 * requires a chart, a table and an inspector, and assembles the parts through three protected
 * hooks that subclasses can override. Each optional filter view gets a collapsed subtitled pane
 * and a SubTitleListener that copies the view's subtitle onto that pane. A second state listener,
 * running alongside the base class's, disposes those subtitle listeners when the feature becomes
 * DISPOSED.
 */
package com.melsaro.diagnostics.client.feature.view;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.pane.CollapsiblePane;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideSplitPane;
import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.datafilter.DataFilterView;
import com.melsaro.diagnostics.client.component.timerange.TimeRangeView;
import com.melsaro.diagnostics.client.component.topN.TopNView;
import com.melsaro.diagnostics.client.component.typefilter.TypeFilterView;
import com.melsaro.diagnostics.client.component.view.DiagnosticsInspector;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.MultiChartView;
import com.melsaro.diagnostics.client.component.view.ProbeGroupView;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.gui.jide.pane.SubtitledCollapsiblePane;
import com.melsaro.diagnostics.client.gui.jide.pane.TransparentCollapsiblePane;
import com.melsaro.diagnostics.client.gui.jide.swing.GripperSplitPane;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyVetoException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * This is a rather generic feature view implementation that splits the
 * feature into two sides. The left side contains charts/graphs and
 * tables. The right side contains all of the filter elements.
 */
public class StandardFeatureView extends AbstractFeatureView {
    /**
     * Each of these is set only if its view was present when buildFilterPanel ran, and stays null
     * otherwise; the DISPOSED handler disposes and nulls only the non-null ones.
     */
    private SubTitleListener timeRangeListener;
    private SubTitleListener probeGroupListener;
    private SubTitleListener topNListener;
    private SubTitleListener typeListener;
    private SubTitleListener dataListener;
    /**
     * Field initializers run after the base constructor returns, so this listener already exists
     * when the constructor body registers it.
     */
    private final FeatureState.Listener featureStateListener = createFeatureStateListener();

    public StandardFeatureView(AbstractComponentControl[] components, FeatureViewType type, FeatureState featureState) {
        super(components, type, featureState);
        // This is a second registration; super has already registered the base class's own
        // listener, and both run on every status change.
        featureState.addListener(featureStateListener);
    }

    protected JPanel build() {
        // Iter through the components we know about...
        MultiChartView chart = null;
        TimeRangeView timeRange = null;
        TopNView topN = null;
        ProbeGroupView probeGroup = null;
        DiagnosticsTable table = null;
        DiagnosticsInspector inspector = null;

        TypeFilterView typeFilter = null;
        DataFilterView dataFilter = null;

        // Two independent if-chains: each view is tested against both, so one object could fill a
        // slot in each, and a later view of the same type replaces an earlier one.
        for (DiagnosticsView diagView : componentViews) {
            if (diagView instanceof MultiChartView) {
                chart = (MultiChartView) diagView;
                // Clears the concise flag, which SingleComponentFeatureView sets for the CONCISE
                // type.
                chart.setInConciseView(false);
            } else if (diagView instanceof TimeRangeView) {
                timeRange = (TimeRangeView) diagView;
            } else if (diagView instanceof TopNView) {
                topN = (TopNView) diagView;
            } else if (diagView instanceof ProbeGroupView) {
                probeGroup = (ProbeGroupView) diagView;
            }

            if (diagView instanceof DiagnosticsTable) {
                table = (DiagnosticsTable) diagView;
            } else if (diagView instanceof DiagnosticsInspector) {
                inspector = (DiagnosticsInspector) diagView;
            } else if (diagView instanceof TypeFilterView) {
                typeFilter = (TypeFilterView) diagView;
            } else if (diagView instanceof DataFilterView) {
                dataFilter = (DataFilterView) diagView;
            }
        }

        // Chart, table and inspector are required; time range, top-N, probe group and both filters
        // are optional and are simply left out when null.
        if (null == chart)
            throw new IllegalStateException("No DiagnosticsChart was specified!");
        if (null == table)
            throw new IllegalStateException("No DiagnosticsTable was specified!");
        if (null == inspector)
            throw new IllegalStateException("No DiagnosticsInspector was specified!");

        JComponent chartPanel = buildChartPanel(chart);
        JComponent filterPanel = buildFilterPanel(timeRange, topN, probeGroup, typeFilter, dataFilter, inspector);
        JComponent tablePanel = buildTablePanel(table);


        //create the top bottom split pane
        JideSplitPane chartTableSplitter = new GripperSplitPane(JideSplitPane.VERTICAL_SPLIT);
        // Preferred heights of 70 and 30 at equal width put the chart and the table in a 70:30
        // ratio.
        chartPanel.setPreferredSize(new Dimension(100, 70));
        tablePanel.setPreferredSize(new Dimension(100, 30));
        chartTableSplitter.addPane(chartPanel);
        chartTableSplitter.addPane(tablePanel);

        // create the left right split pane
        JideSplitPane leftRightSplitter = new GripperSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        // In the same way, widths of 75 and 25 give the chart/table side and the filter side a
        // 75:25 ratio.
        chartTableSplitter.setPreferredSize(new Dimension(75, 100));
        filterPanel.setPreferredSize(new Dimension(25, 100));
        leftRightSplitter.addPane(chartTableSplitter);
        leftRightSplitter.addPane(filterPanel);

        //add the split panes to a new pane
        JPanel featureView = new JPanel(new BorderLayout());
        featureView.setBackground(ColorsAndBorders.TRANSPARENT);
        featureView.setOpaque(false);
        featureView.setDoubleBuffered(true);
        // Added to the BorderLayout center, so the outer split pane fills the panel.
        featureView.add(leftRightSplitter);

        return featureView;
    }

    /**
     * Build the chart panel. By default, the chart view is simply returned with
     * no additional decoration.
     *
     * @param chart chart view to embed
     */
    protected JComponent buildChartPanel(MultiChartView chart) {
       // Hook for subclasses; build later sets a preferred size on whatever component is returned.
       return chart;
    }

    /**
     * Build the filter panel. The filter panel is built from the given
     * various diagnostics views. TimeRange, TopN, ProbeGroup, TypeFilter,
     * DataFilter and the inspector.
     */
    protected JComponent buildFilterPanel(TimeRangeView timeRange,
                                          TopNView topN,
                                          ProbeGroupView probeGroup,
                                          TypeFilterView typeFilter,
                                          DataFilterView dataFilter,
                                          DiagnosticsInspector inspector) {
        JPanel content = new JPanel();
        // Three columns: a 4dlu gap on each side of a content column that starts at 10dlu and
        // grows to the panel's width.
        FormLayout layout = new FormLayout("4dlu, fill:10dlu:grow, 4dlu");
        PanelBuilder builder = new PanelBuilder(layout, content);
        // skip the left gap column.
        builder.nextColumn();
        // zero-offset first row.
        builder.appendRow("0dlu");
        // Panes stack in this fixed order: time range, top-N, probe group, type filter, data
        // filter, then the inspector. With only time range and top-N present, the rows are 0dlu,
        // pref, 2dlu, pref, 2dlu and then the inspector row, because each helper call leaves the
        // cursor on its own 2dlu spacer.
        if (null != timeRange)
            timeRangeListener = createCollapsiblePaneWithView(timeRange, builder);
        if (null != topN)
            topNListener = createCollapsiblePaneWithView(topN, builder);
        if (null != probeGroup)
            probeGroupListener = createCollapsiblePaneWithView(probeGroup, builder);
        if (null != typeFilter)
            typeListener = createCollapsiblePaneWithView(typeFilter, builder);
        if (null != dataFilter)
            dataListener = createCollapsiblePaneWithView(dataFilter, builder);

        // Unlike the filter panes, the inspector is not built here, gets no subtitle listener and
        // is not collapsed.
        if (null != inspector) {
            // the inspector fills the remaining space.
            TransparentCollapsiblePane inspectorPane = new TransparentCollapsiblePane(inspector.getTitle());
            inspectorPane.getContentPane().add(inspector);

            // This growing row is appended after the spacer the cursor sits on, so nextRow moves
            // onto it and the inspector takes all remaining height.
            builder.appendRow("fill:min:grow");
            builder.nextRow();
            builder.add(inspectorPane);
        }

        // make the content panel transparent within the filter scroller.
        content.setOpaque(false);
        content.setBackground(ColorsAndBorders.TRANSPARENT);
        // A vertical bar appears when the stacked panes are taller than the viewport; the content
        // never scrolls sideways.
        JScrollPane scroller = new JScrollPane(content,
                                               ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                               ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        scroller.setOpaque(false);
        scroller.setBackground(ColorsAndBorders.TRANSPARENT);
        scroller.getViewport().setOpaque(false);
        scroller.getViewport().setBackground(ColorsAndBorders.TRANSPARENT);
        return scroller;
    }

    /**
     * Build the table panel. The table is wrapped in a scroll pane that
     * fills the panel.
     */
    protected JComponent buildTablePanel(DiagnosticsTable table) {
        // Wraps the table in a JIDE scroll pane with a grey border; the scroll pane and its
        // viewport are made transparent.
        JideScrollPane scrollpane = new JideScrollPane(table);
        scrollpane.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        scrollpane.setOpaque(false);
        scrollpane.setBackground(ColorsAndBorders.TRANSPARENT);
        scrollpane.getViewport().setOpaque(false);
        scrollpane.getViewport().setBackground(ColorsAndBorders.TRANSPARENT);

        FormLayout layout = new FormLayout("fill:default:grow");
        PanelBuilder builder = new PanelBuilder(layout);
        // A single cell with a minimum height of 20dlu that grows with the panel, so the scroll
        // pane fills it.
        builder.appendRow("fill:20dlu:grow");
        builder.add(scrollpane);
        // The panel is created by the builder itself and is fetched only after the scroll pane has
        // been added.
        JPanel tablePanel = builder.getPanel();

        tablePanel.setOpaque(false);
        tablePanel.setBackground(ColorsAndBorders.TRANSPARENT);

        return tablePanel;
    }

    protected String getMetaName() {
        return "StandardView";
    }

    /**
     * Mirrors a DiagnosticsView's subtitle onto its collapsible pane; it registers itself on the
     * view when constructed and stays registered until dispose is called.
     */
    private static class SubTitleListener extends DiagnosticsView.Listener.Adapter {
        private CollapsiblePane pane;
        private DiagnosticsView view;

        public SubTitleListener(CollapsiblePane pane, DiagnosticsView view) {
            this.pane = pane;
            this.view = view;
            view.addListener(this);
        }

        public void subTitleChanged(String newSubTitle) {
            // Panes of any other type are ignored; createCollapsiblePaneWithView always passes a
            // SubtitledCollapsiblePane.
            if (pane instanceof SubtitledCollapsiblePane) {
                ((SubtitledCollapsiblePane) pane).setSubTitle(newSubTitle);
            }
        }

        /**
         * Call this at most once: it nulls view, so a second call would throw
         * NullPointerException.
         */
        public void dispose() {
            view.removeListener(this);
            view = null;
            pane = null;
        }
    }

    /**
     * VIEW is both a JPanel, so it can be added to the pane, and a DiagnosticsView, so it can be
     * built and listened to; the view is built first, before its title is read and it is embedded.
     */
    private <VIEW extends JPanel & DiagnosticsView> SubTitleListener createCollapsiblePaneWithView(VIEW view,
                                                                                                   PanelBuilder builder) {
        ((DiagnosticsView) view).build();

        SubtitledCollapsiblePane collapsiblePane = new SubtitledCollapsiblePane(((DiagnosticsView) view).getTitle());
        collapsiblePane.getContentPane().add(view);
        SubTitleListener subTitleListener = new SubTitleListener(collapsiblePane, (DiagnosticsView) view);
        // The pane starts collapsed; if a listener vetoes the change, the exception is dropped and
        // the pane keeps its current state.
        try {
            collapsiblePane.setCollapsed(true);
        } catch (PropertyVetoException e) {/* silently fail */}
        // Appends a pref-height row for the pane and then a 2dlu spacer, leaving the cursor on the
        // spacer so that the next call's nextRow lands on its own new row.
        builder.appendRow("pref");
        builder.nextRow();
        builder.add(collapsiblePane);
        builder.appendRow("2dlu");
        builder.nextRow();
        return subTitleListener;
    }

    private FeatureState.Listener createFeatureStateListener() {
        FeatureState.Listener listener = new FeatureState.Listener.Adapter() {
            public void statusChanged(FeatureState.Status oldStatus, FeatureState.Status newStatus) {
                // Only DISPOSED is handled; each non-null subtitle listener is unregistered from
                // its view and then nulled, so a repeated DISPOSED event does not dispose it
                // twice.
                if(FeatureState.Status.DISPOSED == newStatus){
                    if(null != timeRangeListener) {
                        timeRangeListener.dispose();
                        timeRangeListener = null;
                    }
                    if(null != probeGroupListener) {
                        probeGroupListener.dispose();
                        probeGroupListener = null;
                    }
                    if(null != topNListener) {
                        topNListener.dispose();
                        topNListener = null;
                    }
                    if(null != typeListener) {
                        typeListener.dispose();
                        typeListener = null;
                    }
                    if(null != dataListener) {
                        dataListener.dispose();
                        dataListener = null;
                    }
                    // Unregisters this second listener only; the base class's listener unregisters
                    // itself separately.
                    featureState.removeListener(featureStateListener);
                }
            }
        };
        return listener;
    }
}
