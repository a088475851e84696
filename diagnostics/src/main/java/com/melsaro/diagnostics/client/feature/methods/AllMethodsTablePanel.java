/*
 * Shows the all-methods table with a filter bar above it and an instruction line below it, and
 * opens a method's profile when its row is double-clicked. The table model is an
 * AllMethodsTableModel, and every control change ends in a call to its applyTypeFilter with the
 * checkbox state and the type value at the combo's selected index. Ticking the outbound-only
 * checkbox shows the type label and combo and resets the combo to its first entry; clearing it
 * hides them. setNavigationContext sets the same controls from an AllMethodsFilteringContext, so
 * navigation runs through the same listeners the user triggers.
 */
package com.melsaro.diagnostics.client.feature.methods;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.component.helpers.RecordTablePanel;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.common.data.graph.impl_oo.RootList;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class AllMethodsTablePanel extends RecordTablePanel
        implements ProfilerFeature, SolutionElement {

    private static final String KEY_PREFIX = "profiler.all_methods_panel";
    private final JCheckBox outboundOnlyChkBox;
    private final JLabel typeFilterLabel;
    private final JComboBox typeFilterCombo;
    /**
     * Filter values sent to the table model, index-aligned with the combo's display names; index 0
     * is null, meaning every outbound type.
     */
    private final String[] typeFilterValues;

    //
    // CONSTRUCTOR
    //

    public AllMethodsTablePanel(
            DataSource control,
            final SolutionNavigator solutionNavigator,
            final IResourceManager resources) {
        super(control, solutionNavigator, new AllMethodsTableModel(resources), resources);

        JLabel message = new JLabel(resources.getString(KEY_PREFIX + ".instructions"), SwingConstants.CENTER);
        Dimension d = message.getPreferredSize();
        // Adds 20 pixels to the message's preferred height to leave room around it, and keeps its
        // preferred width.
        message.setPreferredSize(new Dimension((int) d.getWidth(), (int) d.getHeight() + 20));

        // we add the outbound only filtering here to the sub panel, which is displayed at the top
        // of the record table panel
        outboundOnlyChkBox = new JCheckBox(resources.getString(KEY_PREFIX + ".outbound_only_label"));
        outboundOnlyChkBox.setOpaque(false);
        // This listener reads the combo, the label and the value array, all assigned further down;
        // it runs only on state changes after the constructor has finished.
        outboundOnlyChkBox.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                boolean selected = e.getStateChange() == ItemEvent.SELECTED;
                // Resetting to index 0 also fires the combo's action listener. The filter is then
                // applied once more here, with the new checkbox state and a null type.
                typeFilterCombo.setSelectedIndex(0);
                typeFilterLabel.setVisible(selected);
                typeFilterCombo.setVisible(selected);
                ((AllMethodsTableModel) tableModel).applyTypeFilter(selected, typeFilterValues[0]);
            }
        });

        // If you add or remove a value here, be sure to also update the translation file
        typeFilterValues = new String[]{null, "Web Service", "rmi", "cics", "sap", "jms"};
        String[] typeFilterNames = new String[]{resources.getString("type_filter.all"),
                resources.getString("type_filter.Web_Service"),
                resources.getString("type_filter.RMI"),
                resources.getString("type_filter.CICS"),
                resources.getString("type_filter.SAP_R3"),
                resources.getString("type_filter.JMS")
        };
        typeFilterLabel = new JLabel(resources.getString(KEY_PREFIX + ".filter_label"));
        typeFilterLabel.setVisible(false);

        typeFilterCombo = new JComboBox(typeFilterNames);
        typeFilterCombo.setVisible(false);
        typeFilterCombo.setBackground(Color.WHITE);
        typeFilterCombo.setFocusable(false);
        typeFilterCombo.setSelectedIndex(0);
        typeFilterCombo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                int selectedIdx = typeFilterCombo.getSelectedIndex();
                ((AllMethodsTableModel) tableModel).applyTypeFilter(outboundOnlyChkBox.isSelected(), typeFilterValues[selectedIdx]);
            }
        });

        // The columns are a 2dlu gap, the checkbox, a 16dlu gap, the type label, a 2dlu gap and
        // the combo; each nextColumn call below steps past a gap to the next component column.
        FormLayout formLayout = new FormLayout("2dlu,pref,16dlu,pref,2dlu,pref");
        PanelBuilder builder = new PanelBuilder(formLayout);
        builder.appendRow("pref");
        builder.nextColumn(1);
        builder.add(outboundOnlyChkBox);

        builder.nextColumn(2);
        builder.add(typeFilterLabel);

        builder.nextColumn(2);
        builder.add(typeFilterCombo);

        JPanel typeFiltersPanel = builder.getPanel();
        // let the parent's background show through the filter controls
        typeFiltersPanel.setOpaque(false);
        typeFiltersPanel.setBorder(BorderFactory.createEmptyBorder(7, 2, 7, 2));
        // The filters go at the top of the view and the instructions at the bottom.
        this.getView().add(typeFiltersPanel, BorderLayout.NORTH);
        this.getView().add(message, BorderLayout.SOUTH);
    }

    //
    // CLASS SpecificS
    //

    public Icon getIcon() {
        return Icons.TABLE;
    }

    public String getTooltip() {
        return resources.getString(KEY_PREFIX + ".tool_tip");
    }

    public void setNavigationContext(NavigationContext newContext) {
        // Contexts of any other type are ignored and leave the filters as they are.
        if (newContext instanceof AllMethodsFilteringContext) {
            boolean outbound = ((AllMethodsFilteringContext) newContext).isShowOutboundOnly();
            String type = ((AllMethodsFilteringContext) newContext).getTypeFilter();

            // The checkbox fires its item listener only when its state actually changes, which
            // resets the combo; the combo selection that follows then applies the requested type.
            outboundOnlyChkBox.setSelected(outbound);
            // The type is matched against the combo's display names, not the raw filter values, so
            // a context must carry a translated name such as the one for type_filter.Web_Service.
            if (null != type)
                typeFilterCombo.setSelectedItem(type);
            else
                typeFilterCombo.setSelectedIndex(0);
        }
    }

    //
    // SolutionElement IMPLEMENTATION
    //

    public int getPriority() {
        return 10;
    }

    //
    // ProfilerFeature IMPLEMENTATION
    //

    public com.melsaro.diagnostics.client.solution.navigation.Target getTarget() {
        return com.melsaro.diagnostics.client.solution.navigation.Target.METHODS;
    }

    public Feature.Description getDescription() {
        return new Feature.Description.Impl(resources.getString(KEY_PREFIX + ".title"));
    }

    public DiagnosticsFeatureState getFeatureState() {
        return null;
    }

    public void startUpdating() {
    }

    public void stopUpdating() {
    }

    //
    // OVERRIDDEN METHODS
    //

    protected void rowDoubleClicked(SolutionNavigator solutionNavigator, MouseEvent clickEvent, Object data) {
        // The RootList stored by the model at the last data update is passed along with the row,
        // and the row must be an IAggregateRecord, as the model's listener adds.
        RootList rootList = ((AllMethodsTableModel) getTableModel()).getRootList();
        solutionNavigator.openProfileForAggregate((com.melsaro.diagnostics.common.data.graph.IAggregateRecord) data, rootList);
    }

    public void activate() {
        /* empty */
    }

    public void deactivate() {
        /* empty */
    }

    public com.melsaro.diagnostics.client.datasource.SummaryDataHandle getDataHandle() {
        return null;
    }

    public com.melsaro.diagnostics.client.feature.view.FeatureView getFeatureView(FeatureViewType viewType) {
        return null;
    }

    public boolean isExportable() {
        return false;
    }

    /**
     * Always throws, which matches isExportable returning false.
     */
    public void export() throws com.melsaro.diagnostics.client.feature.ExportException {
        throw new com.melsaro.diagnostics.client.feature.ExportException("Export not implemented");
    }

    public java.lang.String toXML() {
        return null;
    }

    public void addListener(
            com.melsaro.diagnostics.client.feature.Feature.Listener listener) {
    }

    public boolean removeListener(
            com.melsaro.diagnostics.client.feature.Feature.Listener listener) {
        return false;
    }
}
