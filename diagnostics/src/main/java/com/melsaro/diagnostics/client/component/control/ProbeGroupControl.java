/*
 * Lets the user pick a probe group, whose value is written to the feature state. The constructor
 * sets the starting group from a probe-group navigation context or, if the state has none,
 * defaults it to the all-groups entry. Each summary set received while active is turned into a
 * list of probe groups sorted by name and distributed source, with the all-groups entry always
 * first. The view is refreshed with that list and the state's group is reselected. A selection in
 * the view sets the feature state's probe group. The view is hidden in BAC and probe-group
 * navigation contexts.
 */
package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.properties.QueryingComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.component.view.ProbeGroupView;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.BACNavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.solution.navigation.ProbeGroupNavigationContext;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ProbeGroupControl<VIEW extends ProbeGroupView,STATE extends DiagnosticsFeatureState,PROPS extends QueryingComponentProperties>
    extends AbstractSummarySetComponentControl<VIEW,STATE,PROPS>
{
    public ProbeGroupControl( PROPS componentProperties,
                              STATE featureState,
                              VIEW view,
                              SummaryDataHandle handle,
                              IResourceManager resourceManager,
                              NavigationContext navContext )
    {
        super( componentProperties, featureState, view, handle, resourceManager, navContext );
        // A probe-group context with a null group changes nothing, not even the all-groups default
        // applied in the other branch.
        if( navigationContext instanceof ProbeGroupNavigationContext)
        {
            ProbeGroupData probeGroup = ((ProbeGroupNavigationContext)navigationContext).getProbeGroup();
            if( probeGroup != null )
            {
                featureState.setProbeGroup(probeGroup);
            }
        }
        else if( featureState.getProbeGroup() == null )
        {
            featureState.setProbeGroup( DiagnosticsFeatureState.ALL_PROBE_GROUPS);
        }
    }


    protected void build()
    {
        if ( view.isEmpty() )
        {
            List probeGroupList = new ArrayList<ProbeGroupData>();
            probeGroupList.add(DiagnosticsFeatureState.ALL_PROBE_GROUPS);
            view.setProbeGroupList(probeGroupList);
        }
        view.build();

        // The all-groups entry is preselected only when the state has no group or already means
        // all groups; a specific group waits for the data listener to reselect it.
        if( ( (featureState.getProbeGroup() == null) ||
              (featureState.getProbeGroup().equals(DiagnosticsFeatureState.ALL_PROBE_GROUPS)) ) &&
            !view.isEmpty() )
        {
            view.setSelectedProbeGroup( DiagnosticsFeatureState.ALL_PROBE_GROUPS );
        }
    }


    public ProbeGroupData getProbeGroupForDataHandle()
    {
        return null;
    }


    protected FeatureState.Listener createFeatureStateListener()
    {
        return new AbstractComponentControl.FeatureStateListener();
    }

    protected DiagnosticsViewListener createViewListener()
    {
        return new DiagnosticsViewListener();
    }

    private void setProbeGroups( final Set<Summary> probeGroups )
    {
        Comparator<ProbeGroupData> probeGroupComparator = new Comparator<ProbeGroupData>()
        {
            // Orders by name, breaking ties by distributed source; for example web/src2, app,
            // web/src1 sort to app, web/src1, web/src2.
            public int compare( ProbeGroupData summary1, ProbeGroupData summary2 )
            {
                String group1 = summary1.getName();
                String group2 = summary2.getName();

                if( group1.equals( group2 ) )
                    return summary1.getDistributedSource().compareTo(summary2.getDistributedSource());

                return group1.compareTo( group2 );
            }
        };
        List<ProbeGroupData> probeGroupList = new ArrayList<ProbeGroupData>();

        Collection<INodeData> nodes = IRecord.Util.getKeysForRecords(probeGroups);

        for( INodeData node : nodes )
        {
            // The record keys must be ProbeGroupData; any other key type fails this cast.
            probeGroupList.add( ( ProbeGroupData )node );
        }

        Collections.sort( probeGroupList, probeGroupComparator );

        // Inserted after sorting so the all-groups entry stays first whatever its name.
        probeGroupList.add( 0, DiagnosticsFeatureState.ALL_PROBE_GROUPS );
        view.setProbeGroupList( probeGroupList );

        // Reselects the state's group after the list is replaced, so the visible choice survives
        // each refresh.
        if(featureState.getProbeGroup() != null)
            view.setSelectedProbeGroup( featureState.getProbeGroup());
    }

    public DataHandleListener<Set<Summary>> createSummarySetDataHandleListener( boolean oneTime )
    {
        DataHandleListener<Set<Summary>> listener = new DataHandleListener.Adapter<Set<Summary>>()
        {
            public void dataChanged( Set<Summary> summaries, Exception error )
            {
                // A null set returns before the one-time removal, so a one-time listener stays
                // registered until a non-null set arrives.
                if( null == summaries )
                {
                    return;
                }
                if( featureState.isActiveOrZoomed() )
                {
                    setProbeGroups(summaries);
                }
                // Only the listener currently installed removes itself, which leaves a newer
                // listener in place.
                if( oneTime && ( this == summarySetDataHandleListener ) )
                {
                    summarySetDataHandle.removeListener( summarySetDataHandleListener );
                    summarySetDataHandleListener = null;
                }
            }
        };
        return listener;
    }

    public boolean shouldShowView()
    {
        if( !componentProperties.isVisible() )
        {
            return false;
        }
        if( ( navigationContext instanceof BACNavigationContext )
            || ( navigationContext instanceof ProbeGroupNavigationContext ) )
        {
            // Writes the hidden state into the properties under isVisible as well as returning
            // false.
            componentProperties.put( "isVisible", "false" );
            return false;
        }

        return true;
    }


    protected String getMetaName()
    {
        return( "ProbeGroup" );
    }


    protected class DiagnosticsViewListener extends DiagnosticsView.Listener.Adapter
    {
        public void seriesSelected( Object selectedValue )
        {
            // The selected value is cast to ProbeGroupData; picking the all-groups entry sets that
            // entry as the state's group.
            featureState.setProbeGroup( (ProbeGroupData) selectedValue );
        }
    }
}
