/*
 * Shows one summary, chosen by the feature-state selection, out of the most recent summary set and
 * lets the user set a metric threshold for it. Summaries arrive either through the inherited
 * data-handle listener or through one-off queries started when the feature state reports a
 * threshold or metadata change. setSummaries stores each set and calls inspect, which looks up the
 * inspected key by unique key and hands the match, or null, to the view. A threshold entered in
 * the view is sent through a data handle derived for the inspected summary, and the value returned
 * is written back into the feature state. Two testing methods expose readiness and check expected
 * query and selection.
 */
package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.properties.InspectorComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsInspector;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.datasource.ThresholdDataHandle;
import com.melsaro.diagnostics.client.feature.error.ErrorManager;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.client.testing.TestingMethod;
import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.meta.NodeMetaData;
import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.listenable.SetDifferenceListenable;
import com.melsaro.diagnostics.common.util.listenable.SetListener;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

public class InspectorControl<VIEW extends DiagnosticsInspector,STATE extends DiagnosticsFeatureState,PROPS extends InspectorComponentProperties>
    extends AbstractSummarySetComponentControl<VIEW,STATE,PROPS>
{
    /**
     * Kept when no matching summary is found, so a later set that contains this key shows it
     * again.
     */
    protected EntityKey summaryUnderInspection;
    /**
     * Null until the first non-null set arrives; isReadyToValidate relies on that.
     */
    protected Set<Summary> mostRecentSummaries;
    private DataHandleListener<Double> thresholdSetListener;
    final FeatureState.Listener activationListener;
    /**
     * Holds each pending one-off query listener until its reply arrives, when the listener removes
     * itself.
     */
    Set<DataHandleListener<Set<Summary>>> summarySetListeners;
    private final ErrorManager errorManager;


    public InspectorControl( PROPS componentProperties,
                             STATE featureState,
                             VIEW inspector,
                             SummaryDataHandle dataHandle,
                             IResourceManager resourceManager,
                             NavigationContext navContext,
                             ErrorManager errorManager )
    {
        super( componentProperties, featureState, inspector, dataHandle, resourceManager, navContext );
        this.errorManager = errorManager;
        summarySetListeners = new HashSet<DataHandleListener<Set<Summary>>>();

        // Registered in the constructor, so this feature-state listener is in place for the whole
        // life of the control.
        activationListener = new InspectorControlClosure( this, featureState );
        featureState.addListener( activationListener );
    }


    protected void build()
    {
        view.build();
    }


    protected FeatureState.Listener createFeatureStateListener()
    {
        return new DiagnosticsFeatureStateListener();
    }


    protected String getMetaName()
    {
        return "Inspector";
    }


    protected DataHandleListener<Set<Summary>> createSummarySetDataHandleListener( boolean oneTime )
    {
        DataHandleListener<Set<Summary>> listener = new DataHandleListener.Adapter<Set<Summary>>()
        {
            public void dataChanged( Set<Summary> summaries, Exception error )
            {
                if( null != error )
                {
                    // An error returns before the one-time removal below, so a one-time listener
                    // stays registered after a failed delivery.
                    return;
                }
                if( featureState.isActiveOrZoomed() )
                {
                    setSummaries( summaries );
                }
                // Only the listener currently installed removes itself; a replaced, older one-time
                // listener leaves the current one alone.
                if( oneTime && ( this == summarySetDataHandleListener ) )
                {
                    summarySetDataHandle.removeListener( summarySetDataHandleListener );
                    summarySetDataHandleListener = null;
                }
            }
        };
        return listener;
    }


    private void queryNowForSummaries()
    {
        DataHandleListener<Set<Summary>> listener = new DataHandleListener.Adapter<Set<Summary>>()
        {
            public void dataChanged( Set<Summary> summaries, Exception error )
            {
                // Removed before the error check, so the pending set is emptied for failed replies
                // too.
                summarySetListeners.remove( this );

                if( null != error )
                {
                    return;
                }

                if( featureState.isActiveOrZoomed() )
                {
                    setSummaries( summaries );
                }
            }
        };

        summarySetListeners.add( listener );
        summarySetDataHandle.execute( listener );
    }

    protected InspectorListener createViewListener()
    {
        return new InspectorListener();
    }

    /**
     * A null set is ignored and leaves the previous summaries in place.
     */
    private void setSummaries( Set<Summary> newSummaries )
    {
        if( null == newSummaries )
        {
            return;
        }

        mostRecentSummaries = newSummaries;
        if( null == summaryUnderInspection )
        {
            view.inspect( null );
            return;
        }
        // With no key under inspection or an empty set the view is cleared, but the key is not
        // reset.
        if( newSummaries.isEmpty() )
        {
            view.inspect( null );
            return;
        }
        inspect( summaryUnderInspection );
    }


    /**
     * Linear search by unique key; for example, with key K and summaries {A, B} the view is
     * cleared, while K stays set for the next set.
     */
    private void inspect( EntityKey summaryKey )
    {
        summaryUnderInspection = summaryKey;

        if( ( null != mostRecentSummaries ) &&
            ( null != summaryKey ) )
        {
            for( Summary summary : mostRecentSummaries )
            {
                if( summaryKey.equals( summary.getUniqueKey() ) )
                {
                    view.inspect( summary );
                    return;
                }
            }
        }
        view.inspect( null );
    }


    private class DiagnosticsFeatureStateListener extends FeatureStateListener
    {

        private DiagnosticsFeatureStateListener()
        {
        }


        public void selectionChanged( Object selection )
        {
            if( selection instanceof DiagnosticsFeatureSelection )
            {
                inspect( ( (DiagnosticsFeatureSelection)selection ).getUniqueKey() );
            }
        }


        /**
         * Threshold and metadata changes alter the summaries, so a fresh query is run instead of
         * waiting for the next data-handle delivery.
         */
        public void thresholdSet( double threshold, Metric metric )
        {
            queryNowForSummaries();
        }


        public void metaDataSet( NodeMetaData nodeMetaData )
        {
            super.metaDataSet( nodeMetaData );
            queryNowForSummaries();
        }


        public void metricsChanged( Set<Metric> newMetrics )
        {
            // Metric removal is applied to the view only while the feature is active or zoomed;
            // the base handler runs in every case.
            if( featureState.isActiveOrZoomed() )
            {
                SetDifferenceListenable<Metric> metricChanges = new SetDifferenceListenable<Metric>( false );
                Set<Metric> oldMetrics = getFeatureMetrics();
                // Seeding the old metrics before the listener is attached keeps that first update
                // from reaching the view.
                metricChanges.setChanged( oldMetrics );

                SetListener<Metric> metricChangeListener = new SetListener<Metric>()
                {
                    public void added( Metric metric )
                    {
                    }


                    public void removed( Metric metric )
                    {
                        view.removeMetric( metric );
                    }
                };
                metricChanges.addListener( metricChangeListener );
                // Only the change from old to new reaches the listener; for example, old {cpu,
                // mem} and new {cpu} should remove mem from the view, and added metrics are
                // ignored.
                metricChanges.setChanged( newMetrics );
                metricChanges.removeListener( metricChangeListener );
            }

            super.metricsChanged( newMetrics );
        }
    }


    private class InspectorListener extends AbstractComponentControl.DiagnosticsViewListener
    {


        private InspectorListener()
        {
        }


        public void viewSetThreshold( double threshold, Metric metric )
        {
            setThreshold( threshold, metric );
        }
    }


    private class ExecutableThresholdSetListener extends DataHandleListener.Adapter<Double>
    {
        private final Metric metric;


        public ExecutableThresholdSetListener( Metric metric )
        {
            this.metric = metric;
        }


        public void dataChanged( Double threshold, Exception error )
        {
            // Cleared on every reply, success or failure.
            thresholdSetListener = null;
            if( error == null )
            {
                // The feature state receives the threshold value from the reply rather than the
                // value the user entered.
                featureState.setThreshold( threshold.doubleValue(), metric );
            }
            else
            {
                errorManager.postError( resourceManager.getString( "inspector.threshold_error" ) );
                Loggers.USER_INTERFACE.warning( "Server reports error on attempt to set threshold: " + error );
            }
        }
    }

    private void setThreshold( double threshold, Metric metric )
    {
        // The threshold applies to the summary under inspection at call time, via a data handle
        // derived from that key.
        SummaryDataHandle summaryDataHandle = summarySetDataHandle.deriveSummaryDataHandleFromSummaryKey( summaryUnderInspection );
        final ThresholdDataHandle thresholdDataHandle = summaryDataHandle.createThresholdDataHandle( threshold, metric );
        thresholdSetListener = new ExecutableThresholdSetListener( metric );
        thresholdDataHandle.execute( thresholdSetListener );
    }


    @TestingMethod
    public boolean isReadyToValidate()
    {
        // True once any non-null summary set has been stored, even an empty one.
        return mostRecentSummaries != null;
    }


    @TestingMethod
    public void validate( DiagnosticsFeatureState expectedState, DiagnosticsFeatureState actualState )
    {
        // Checks that the data handle queried with the expected granularity and probe group; the
        // selection is compared only when the expected state has one.
        summarySetDataHandle.validateDataHandleQuery( expectedState.getGranularity(), expectedState.getProbeGroup() );
        if( null != expectedState.getSelected() )
        {
            Assert.assertEquals( "Expected selection: " + expectedState.getSelected().getUniqueKey() + ". Actually selected: " + summaryUnderInspection,
                                 expectedState.getSelected().getUniqueKey(),
                                 summaryUnderInspection );
        }
    }
}
