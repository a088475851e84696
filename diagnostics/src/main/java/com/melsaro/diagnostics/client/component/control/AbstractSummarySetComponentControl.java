/*
 * Keeps at most one summary-set listener, built by the subclass, registered on the inherited
 * summarySetDataHandle. createAndAddDataHandleListener replaces any current listener with a new
 * one, but only while zooming or while the feature state is active, and only when the handle has a
 * granularity. Before the handle is recreated, the listener is detached from the old handle and
 * the field is cleared. The new handle then starts with no listener from this control, and the
 * next createAndAddDataHandleListener call registers a fresh one.
 */
package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.properties.QueryingComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.datasource.DataHandleListener;
import com.melsaro.diagnostics.client.datasource.SummaryDataHandle;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.util.Set;

/** A <code>AbstractComponentControl</code> that attaches a  DataHandleListener<Set<Summary>> to a 
 *  summarySetDataHandle */
public abstract class AbstractSummarySetComponentControl<
        VIEW extends DiagnosticsView,
        STATE extends DiagnosticsFeatureState,
        PROPS extends QueryingComponentProperties
>
        extends AbstractQueryingComponentControl<VIEW, STATE, PROPS>
{
///////////////////////////////////////////////////////////////////////////////
//  Protected Abstract methods

    protected abstract DataHandleListener<Set<Summary>> createSummarySetDataHandleListener(boolean zooming);

///////////////////////////////////////////////////////////////////////////////
//  Construction

    protected AbstractSummarySetComponentControl(
                        PROPS componentProperties,
                        STATE featureState,
                        VIEW diagnosticsView,
                        SummaryDataHandle dataHandle,
                        IResourceManager resourceManager,
                        NavigationContext navigationContext) {

        super(componentProperties, featureState, diagnosticsView, resourceManager, navigationContext, dataHandle);

    }

    protected void recreateSummarySetDataHandle() {
        // Must run before the superclass call, because removal goes through the current handle,
        // which that call replaces.
        removeAndNullifyDataHandleListener();
        super.recreateSummarySetDataHandle();
    }

///////////////////////////////////////////////////////////////////////////////
//  Data Handle Listener Management

    /** @param zooming boolean representing whether the time range is zooming or not */
    protected void createAndAddDataHandleListener(boolean zooming) {
        // update summary records when state changes
        if (zooming || featureState.isActive()) {
            // With a null granularity nothing changes: any existing listener stays registered and
            // no new one is built.
            if (null!=summarySetDataHandle.getGranularity()) {
                // The old listener is removed first so the handle never holds two listeners from
                // this control after a replacement.
                if (null != summarySetDataHandleListener) {
                    summarySetDataHandle.removeListener(summarySetDataHandleListener);
                }
                summarySetDataHandleListener = createSummarySetDataHandleListener(zooming);

                // A subclass may return null, in which case the field stays null and the handle
                // gets no listener from this control.
                if (null != summarySetDataHandleListener) {
                    summarySetDataHandle.addListener(summarySetDataHandleListener);
                }
            }
        }
    }

    protected void removeAndNullifyDataHandleListener() {
        // If this is non-null it will cause problems if we continue without nullifying it
        // (because it is registered with the datahandle that we are replacing)
        if (null != summarySetDataHandleListener) {
            summarySetDataHandle.removeListener(summarySetDataHandleListener);
            summarySetDataHandleListener = null;
        }
    }

    /**
     * The listener currently registered on summarySetDataHandle, or null when there is none; the
     * two methods above set it together with the matching add or remove call.
     */
    protected DataHandleListener<Set<Summary>> summarySetDataHandleListener;
}
