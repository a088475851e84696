/*
 * Provides the root-events feature: a filter bar on top, the roots table in the middle, and a
 * bottom area that switches between a sub-table of worst instances and a "nothing selected" label.
 * Clicking a root row links the instance model to that record and shows the sub-table only if it
 * has rows. Double-clicking an instance row opens its profile. The type-filter combo and
 * navigation contexts both drive the table model's type filter through the combo's action
 * listener. Any table-model change sends the bottom area back to the "nothing selected" label.
 */
package com.melsaro.diagnostics.client.feature.roots;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;
import com.melsaro.diagnostics.client.component.helpers.RecordTablePanel;
import com.melsaro.diagnostics.client.datasource.DataSource;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.ProfilerFeature;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.view.AbstractFeatureView;
import com.melsaro.diagnostics.client.gui.swing.util.SwingRunnable;
import com.melsaro.diagnostics.client.gui.swing.util.SwingThreader;
import com.melsaro.diagnostics.client.resources.Icons;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.SolutionNavigator;
import com.melsaro.diagnostics.client.solution.navigation.Target;
import com.melsaro.diagnostics.common.data.graph.INode;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.ITreeNode;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.TableModelEvent;

public class RootEventsTablePanel extends RecordTablePanel implements ProfilerFeature, SolutionElement {
    private static final String KEY_PREFIX = "profiler.root_events_panel";
    
    /**
     * The instance model is given the clicked root record in _mouseClicked, and its row count
     * decides what the bottom area shows.
     */
    private WorstInstancesTableModel worstInstanceModel;
    private JLabel instanceLabel;
    private JPanel instancePanel;
    private JLabel nothingSelected;
    
    /**
     * Combo index i selects the filter value at typeFilterValues[i].
     */
    private final JComboBox typeFilterCombo;
    
    /**
     * Runs parallel to the combo's display names: index 0 is null (show all) and index 1 is "Web
     * Service".
     */
    private final String[] typeFilterValues;
    
    private final RecordTablePanel instances;
    
    public RootEventsTablePanel(DataSource dataSource, SolutionNavigator solutionNavigator, IResourceManager resourceManager) {
        // The combo listener casts tableModel back to RootEventsTableModel, which only works
        // because this exact model is passed here.
        super(dataSource, solutionNavigator, new RootEventsTableModel(resourceManager), resourceManager);

        worstInstanceModel = new WorstInstancesTableModel(resourceManager);
        instances = new RecordTablePanel(dataSource, solutionNavigator, worstInstanceModel, resourceManager) {
            // Opens a profile only when the double-clicked row is an IRecord whose node is an
            // ITreeNode; any other row is ignored.
            protected void rowDoubleClicked(SolutionNavigator _solutionNavigator, MouseEvent _clickEvent, Object _selectedObject) {
                if (_selectedObject instanceof IRecord) {
                    INode node = ((IRecord) _selectedObject).getNode();

                    if (node instanceof ITreeNode) {
                        _solutionNavigator.openProfileFor((ITreeNode) node, true);
                    }
                }
            }
        };
        
        JPanel instanceView = instances.getView();
        // The instance panel puts the instance table in the center and a label on top; it is kept
        // out of the view until a click finds instance rows.
        instancePanel = new JPanel();
        instancePanel.setLayout(new BorderLayout());
        instancePanel.add(instanceView, BorderLayout.CENTER);
        instancePanel.setOpaque(false);
        
        instanceLabel = new JLabel(resourceManager.getString(KEY_PREFIX + ".instance_panel_default"), JLabel.CENTER);
        instanceLabel.setBorder(BorderFactory.createEmptyBorder(4,2,4,2));
        instancePanel.add(instanceLabel, BorderLayout.NORTH);
        
        Dimension size = instanceView.getPreferredSize();
        //Set the number of rows.
        int height = instances.getTable().getRowHeight() * 5;
        // Keeps the preferred width but sets the height to five rows, so a row height of 16 gives
        // 80.
        size = new Dimension((int) size.getWidth(), height);
        instanceView.setPreferredSize(size);
        
        nothingSelected = new JLabel(resourceManager.getString(KEY_PREFIX + ".instance_panel_no_selection"), JLabel.CENTER);
        nothingSelected.setBackground(getView().getBackground());
        // Both bottom components share one preferred size, so swapping them leaves the layout the
        // same height.
        nothingSelected.setPreferredSize(size);
        // The view starts with the "nothing selected" label in the south slot.
        getView().add(nothingSelected, BorderLayout.SOUTH);

        typeFilterValues = new String[] {null, "Web Service"};
        
        String[] typeFilterNames = new String[] {resourceManager.getString("type_filter.all"), 
                                                 resourceManager.getString("type_filter.Web_Service")
                                                };
        
        typeFilterCombo = new JComboBox(typeFilterNames);
        typeFilterCombo.setOpaque(false);
        typeFilterCombo.setBackground(Color.WHITE);
        typeFilterCombo.setFocusable(false);
        // Index 0 is set before the listener is attached, so no filter is applied while the panel
        // is being built.
        typeFilterCombo.setSelectedIndex(0);
        typeFilterCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent _in_e) {
                int selected = typeFilterCombo.getSelectedIndex();
                ((RootEventsTableModel) tableModel).applyTypeFilter(typeFilterValues[selected]);            
            }
        });
        
        // Sets up four columns: gap, label, gap, combo. nextColumn(1) steps over the first gap,
        // and nextColumn(2) moves from the label to the combo column.
        FormLayout layout = new FormLayout("2dlu, pref, 2dlu, pref");
        
        PanelBuilder builder = new PanelBuilder(layout);
        builder.appendRow("pref");
        builder.nextColumn(1);
        
        builder.addLabel(resourceManager.getString(KEY_PREFIX + ".filter_label"));
        builder.nextColumn(2);
        
        builder.add(typeFilterCombo);
        
        JPanel typeFilterPanel = builder.getPanel();
        typeFilterPanel.setOpaque(false);
        typeFilterPanel.setBorder(BorderFactory.createEmptyBorder(7,2,7,2));
        
        // Puts the filter bar in the north slot, above the table.
        getView().add(typeFilterPanel, BorderLayout.NORTH);
    }
    
    public void tableChanged(TableModelEvent e) {
        // The superclass handles the table update first; the bottom area is reset afterwards.
        super.tableChanged(e);

        //TODO.  This can be null at constructor time but better protected invocations would be nice.
        if (null == nothingSelected)
            return;

        // Puts the swap to the "nothing selected" label through SwingThreader, so any model change
        // clears the instance view.
        SwingThreader.callInSwingThread(new SwingRunnable() {
            protected void doSwingWork() {
                setVisible(nothingSelected);
            }
        });
    }
    
    protected void _mouseClicked(Object _selectedObject, MouseEvent clickEvent) {  
        // Links the instance model to the clicked object before its row count is read below.
        worstInstanceModel.setLinkedEvent(_selectedObject);

        String name = "?";
        if (_selectedObject instanceof IRecord) {
            name = ((IRecord) _selectedObject).getData().getDisplayName();
        }
        //TODO. Have a nicer presentation around Trace vs. Management id.
        instanceLabel.setText(resources.getString(KEY_PREFIX + ".instance_panel_selection"));      
        
        // Shows the instance panel only if linking produced rows; otherwise the "nothing selected"
        // label is shown.
        if (worstInstanceModel.getRowCount() > 0)
            setVisible(instancePanel);
        else 
            setVisible(nothingSelected);
        
        // The superclass click handling runs last, after the bottom area has been updated.
        super._mouseClicked(_selectedObject, clickEvent);
    }

    /**
     * Makes sure that only the given component (and the table) appears in the area reserved for the
     * instances.
     */
    private void setVisible(Component instanceDetails) {
        // A component that already has a parent is left alone, so a repeat call changes nothing.
        // Otherwise the other component is removed and this one is added to the south slot.
        if (instanceDetails.getParent() == null) {
            if (instanceDetails == instancePanel)
                getView().remove(nothingSelected);
            else 
                getView().remove(instancePanel);
            
            getView().add(instanceDetails, BorderLayout.SOUTH);
            // Revalidate and repaint are needed because components were swapped in an already
            // laid-out view.
            getView().revalidate();
            getView().repaint();
        }
    }
    
    public Icon getIcon() {
        return Icons.SERVER_REQUESTS;
    }
    
    public void setNavigationContext(NavigationContext navigationContext) {
        // Only a RootEventsFilteringContext changes the filter; any other context leaves the combo
        // as it is.
        if (navigationContext instanceof RootEventsFilteringContext) {
            String typeFilter = ((RootEventsFilteringContext)navigationContext).getTypeFilter();
            
            // A null filter selects index 0, so TopNRoots' "view all" link, which passes null,
            // resets the table to show every record.
            if (null != typeFilter)
                typeFilterCombo.setSelectedItem(typeFilter);
            else
                typeFilterCombo.setSelectedIndex(0);
        }
    }

    public String getTooltip() {
        return resources.getString(KEY_PREFIX + ".tool_tip");
    }

    public int getPriority() {
        return 10;
    }

    public Target getTarget() {
        return Target.ROOTS;
    }

    public String toXML() {        
        return null;
    }

    // @see com.melsaro.diagnostics.client.feature.Feature#getDescription()
    public Feature.Description getDescription() {
         return new Feature.Description.Impl(resources.getString(KEY_PREFIX + ".title"));
    }

    // @see com.melsaro.diagnostics.client.feature.Feature#getFeatureState()
    // This feature does not need to maintain any user state
    public DiagnosticsFeatureState getFeatureState() {
        return null;
    }

    // @see com.melsaro.diagnostics.client.feature.Feature#startUpdating()
    public void startUpdating() {        
    }

    // @see com.melsaro.diagnostics.client.feature.Feature#stopUpdating()
    public void stopUpdating() {        
    }


    public void dispose() {
        // The nested instance panel is disposed before this panel's own superclass cleanup.
        instances.dispose();
        super.dispose();
    }

    public void activate() {
        // TODO. Add code for features observer optimization
    }

	@Override
	public void deactivate() {
	}

	@Override
	public SummaryDataHandle getDataHandle() {
		return null;
	}

	@Override
	public AbstractFeatureView getFeatureView(FeatureViewType viewType) {
		return null;
	}

	@Override
	public boolean isExportable() {
		// Returns false, matching export(), which always throws.
		return false;
	}

	@Override
	public void export() throws ExportException {
		throw new ExportException("Export not implemented");
		
	}

	@Override
	public void addListener(Feature.Listener _listener) {
	}

	@Override
	public boolean removeListener(Feature.Listener _listener) {
		return false;
	}

}
