/*
 * Drives a hosts table whose rows are narrowed by a QueryingHostsFilter, keeping the filter in
 * step with the feature state. Feature-state events pass through the inner listener. Activation
 * and zoom activation register a filter listener and start the filter, while deactivation and
 * disposal unregister it and stop the filter. Probe group, granularity and zoom-range changes are
 * forwarded to the filter. Each filterChanged notification refilters the table model and then
 * restores a selection; a key captured in setupInitialSelection is tried once, on the first filter
 * change after it, before the default selection logic takes over.
 */
package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.application.navigation.ExternalEnvironment;
import com.melsaro.diagnostics.client.component.colormanager.ColorManager;
import com.melsaro.diagnostics.client.component.metricfilter.MetricFilter;
import com.melsaro.diagnostics.client.component.properties.TableComponentProperties;
import com.melsaro.diagnostics.client.component.topN.TopNControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsTable;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.Set;

public class HostsTableControl
    extends TableControl<DiagnosticsTable, DiagnosticsFeatureState, TableComponentProperties, FilteredTableModel>
{
    private final QueryingHostsFilter hostsFilter;
    private QueryingHostsFilter.Listener filterListener;
    /**
     * Key of the feature-state selection seen in setupInitialSelection; if nothing was selected
     * then, it keeps whatever value it had before.
     */
    private EntityKey initialSelection;
    /**
     * True from setupInitialSelection until the next filterChanged; while true, that callback
     * tries initialSelection before falling back to setSelection.
     */
    private boolean selectionInitialized;

    public HostsTableControl( TableComponentProperties componentProperties,
                              DiagnosticsFeatureState featureState,
                              DiagnosticsTable diagnosticsTable,
                              SummaryDataHandle dataHandle,
                              IResourceManager resourceManager,
                              ExternalEnvironment externalEnv,
                              NavigationContext navContext,
                              QueryingHostsFilter filter,
                              MetricFilter metricFilter )
    {
        super( componentProperties,
               featureState,
               diagnosticsTable,
               dataHandle,
               resourceManager,
               navContext,
               externalEnv,
               metricFilter );

        hostsFilter = filter;
        // The table model consults this filter, so the rows it shows follow the filter's notion of
        // which hosts qualify.
        tableModel.setFilter( filter );

        selectionInitialized = false;
    }


    protected FilteredTableModel buildTableModel( ColorManager.ColorMap colorMap )
    {
        Object[][] columns = buildTableColumns();
        return new FilteredTableModel( featureState, dataHandle, formatting, columns, columnList, colorMap );
    }


    /**
     * Idempotent, because activated and zoomActivated both call it and a second registration would
     * refilter the table twice per change.
     */
    private void ensureHasFilterListener()
    {
        if( filterListener != null )
        {
            return;
        }
        filterListener = new QueryingHostsFilter.Listener()
        {
            public void filterChanged()
            {
                // Refiltering first makes row indexes refer to the rows now visible, which
                // findSummaryRow depends on.
                tableModel.refilterTableModel();
                boolean validInitialSelection = false;
                if( selectionInitialized )
                {
                    int initialSelectionRow = findSummaryRow( initialSelection );
                    // A negative row means the remembered host is not among the filtered rows, so
                    // the default selection is used instead.
                    if( initialSelectionRow >= 0 )
                    {
                        validInitialSelection = true;
                        view.selectRow( initialSelectionRow );

                        // The feature-state selection is filled in only when nothing is selected
                        // and the graph uses the custom top-N setting; otherwise only the table
                        // row is highlighted.
                        if( ( featureState.getSelected() == null ) &&
                            ( featureState.getGraphTopN().equals( TopNControl.CUSTOM_TOP_N ) ) )
                        {
                            featureState.setSelected( initialSelection );
                        }
                    }
                    // Cleared whether or not the row was found, so the remembered selection gets
                    // exactly one attempt.
                    selectionInitialized = false;
                }

                if( !validInitialSelection )
                {
                    setSelection();
                }
            }
        };
        hostsFilter.addListener( filterListener );
    }


    protected void setupInitialSelection( Set<Summary> summaries )
    {
        super.setupInitialSelection(summaries);

        if(featureState.getSelected() != null) initialSelection = featureState.getSelected().getUniqueKey();
        // Set even when there is no selection, so the next filter change still runs the one-time
        // branch and may reuse an older key.
        selectionInitialized = true;
    }


    private void removeFilterListener()
    {
        if( filterListener == null )
        {
            return;
        }
        hostsFilter.removeListener( filterListener );
        filterListener = null;
    }


    /**
     * Returns an empty string when no filter was supplied, otherwise the filter's own XML form.
     */
    protected String getCustomXML()
    {
        String xml = "";
        if( null != hostsFilter )
        {
            xml = hostsFilter.toXML();
        }
        return xml;
    }


    protected String getMetaName()
    {
        return "HostsTable";
    }


    protected FeatureState.Listener createFeatureStateListener()
    {
        return new DiagnosticsFeatureStateListener();
    }


    protected class DiagnosticsFeatureStateListener
        extends TableControl<DiagnosticsTable,DiagnosticsFeatureState,TableComponentProperties,FilteredTableModel>.DiagnosticsFeatureStateListener
    {
        protected DiagnosticsFeatureStateListener()
        {
            super();
        }


        public void activated( FeatureState.Status oldStatus )
        {
            super.activated(oldStatus);
            // The listener is registered before the filter is activated, so changes the filter
            // reports while activating reach the table.
            ensureHasFilterListener();
            hostsFilter.activateFilter();
        }


        public void zoomActivated( FeatureState.Status oldStatus )
        {
            super.zoomActivated(oldStatus);
            ensureHasFilterListener();
            hostsFilter.zoomActivated();
        }


        public void deactivated( FeatureState.Status oldStatus )
        {
            // Removing the listener before deactivating the filter means notifications sent during
            // shutdown no longer refilter this table; the base class runs last.
            removeFilterListener();
            hostsFilter.deactivateFilter();
            super.deactivated(oldStatus);
        }


        public void disposed( FeatureState.Status oldStatus )
        {
            removeFilterListener();
            hostsFilter.disposeFilter();
            super.disposed(oldStatus);
        }


        public void probeGroupChanged( ProbeGroupData probeGroup )
        {
            super.probeGroupChanged(probeGroup);
            // When zoomed, the zoom is reactivated for the new probe group before the filter is
            // told, together with the current zoom flag.
            if( featureState.isZoomed() )
            {
                featureState.activateZoom();
            }
            hostsFilter.updateProbeGroup( probeGroup, featureState.isZoomed() );
        }


        public void granularityChanged( IGranularityData granularity )
        {
            super.granularityChanged(granularity);
            hostsFilter.updateGranularity( granularity );
        }


        public void zoomed( long start, long end )
        {
            super.zoomed(start, end);
            hostsFilter.updateZoomed( start, end );
        }
    }
}
