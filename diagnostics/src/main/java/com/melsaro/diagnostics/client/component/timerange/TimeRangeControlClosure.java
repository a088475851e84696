package com.melsaro.diagnostics.client.component.timerange;

import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.helpers.DataInterval;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;

/**
 * The feature state listener of a {@link TimeRangeControl}: it keeps the view's granularity
 * buttons in step with the feature state, follows the solution state while the feature is
 * shown, and turns zooms into a custom granularity (zoom in) or the next longer one (zoom out).
 */
class TimeRangeControlClosure extends AbstractComponentControl.FeatureStateListener {
    private final TimeRangeControl<?, ?, ?> control;

    TimeRangeControlClosure(TimeRangeControl<?, ?, ?> control) {
        control.super();
        this.control = control;
    }

    protected void activated(FeatureState.Status oldStatus) {
        super.activated(oldStatus);
        if (null == control.solutionStateListener && null != control.solutionState) {
            control.solutionStateListener = control.createSolutionStateListener();
            control.solutionState.addListener(control.solutionStateListener);
        }
        control.setViewGranularities();
    }

    protected void disposed(FeatureState.Status oldStatus) {
        if (null != control.solutionStateListener) {
            control.solutionState.removeListener(control.solutionStateListener);
            control.solutionStateListener = null;
        }
        super.disposed(oldStatus);
    }

    public void granularityChanged(IGranularityData newGranularity) {
        control.getView().setSelectedGranularity(newGranularity);
    }

    public void dataIntervalChanged(DataInterval dataInterval) {
        control.getView().updateCustomTimeRange(dataInterval);
    }

    public void willZoom(long start, long end, IGranularityData targetZoomGranularity) {
        DiagnosticsFeatureState featureState = control.getFeatureState();
        IGranularityData target = (null != targetZoomGranularity)
                ? targetZoomGranularity : control.getNextGranularity(featureState.getGranularity());
        featureState.setGranularity(control.createCustomGranularity(target));
        featureState.activateZoom();
    }

    public void willZoomOut() {
        DiagnosticsFeatureState featureState = control.getFeatureState();
        featureState.setGranularity(control.getPreviousGranularity(featureState.getGranularity()));
        featureState.activate();
    }
}
