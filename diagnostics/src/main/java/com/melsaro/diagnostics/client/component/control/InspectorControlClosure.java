package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureSelection;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;

/**
 * The activation listener of an {@link InspectorControl}: when its feature becomes active or
 * zoomed, the inspector takes the feature's current selection as the summary under inspection,
 * so the next summary set shows it.
 */
class InspectorControlClosure extends FeatureState.Listener.Adapter {
    private final InspectorControl<?, ?, ?> control;
    private final DiagnosticsFeatureState featureState;

    InspectorControlClosure(InspectorControl<?, ?, ?> control, DiagnosticsFeatureState featureState) {
        this.control = control;
        this.featureState = featureState;
    }

    public void statusChanged(FeatureState.Status oldStatus, FeatureState.Status newStatus) {
        if (FeatureState.Status.ACTIVE == newStatus || FeatureState.Status.ZOOMED == newStatus) {
            DiagnosticsFeatureSelection selection = featureState.getSelected();
            control.summaryUnderInspection = (null == selection) ? null : selection.getUniqueKey();
        }
    }
}
