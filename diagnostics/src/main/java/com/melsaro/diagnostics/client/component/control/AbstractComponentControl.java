package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.client.component.properties.ComponentProperties;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.feature.state.DiagnosticsFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.solution.navigation.NavigationContext;
import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.node.ProbeGroupData;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import java.awt.event.MouseEvent;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The control of a feature component: it joins a view, the feature state and the component
 * properties. It listens to the feature state and to its view, turns what the view reports into
 * control events for the feature (clicks, zooms, pans) and reacts to changes of the feature state
 * through a {@link FeatureStateListener}.
 *
 * @param <VIEW>  the view type
 * @param <STATE> the feature state type
 * @param <PROPS> the component properties type
 */
public abstract class AbstractComponentControl<
        VIEW extends DiagnosticsView,
        STATE extends DiagnosticsFeatureState,
        PROPS extends ComponentProperties> {

    /**
     * Told of what happens in a control's view that concerns the whole feature.
     */
    public interface Listener {
        void controlClicked(Object selectedValue, MouseEvent mouseEvent);

        void controlDoubleClicked(Object selectedValue, MouseEvent mouseEvent);

        void controlPanned(long start, long end, ChartControl.Pan direction, IGranularityData targetGranularity);

        void controlZoomed(long start, long end, boolean getData, IGranularityData targetZoomGranularity);

        void controlZoomedOut(boolean getData);

        void controlsAdded(List<AbstractComponentControl> controls);
    }

    protected final VIEW view;
    protected final STATE featureState;
    protected final PROPS componentProperties;
    protected final IResourceManager resourceManager;
    protected final NavigationContext navigationContext;
    protected final SwingEventListenable<Listener> eventManager;

    /** The listener registered on the feature state, or null while not listening. */
    protected FeatureState.Listener featureStateListener;
    /** The listener registered on the view, or null while not listening. */
    protected DiagnosticsView.Listener viewListener;
    /** The feature's metrics as this control last took them; {@link FeatureStateListener#metricsChanged} replaces them. */
    private Set<Metric> featureMetrics;

    protected AbstractComponentControl(PROPS componentProperties,
                                       STATE featureState,
                                       VIEW view,
                                       IResourceManager resourceManager,
                                       NavigationContext navigationContext) {
        this.componentProperties = componentProperties;
        this.featureState = featureState;
        this.view = view;
        this.resourceManager = resourceManager;
        this.navigationContext = navigationContext;
        this.eventManager = new SwingEventListenable<Listener>(Listener.class, 0);
        this.featureMetrics = copyOf(featureState.getMetrics());
    }

///////////////////////////////////////////////////////////////////////////////
//  Template methods

    /** The name of the control kind, as used in the feature XML. */
    protected abstract String getMetaName();

    /** Builds the view once the control is listening. */
    protected void build() {
        view.build();
    }

    protected FeatureState.Listener createFeatureStateListener() {
        return new FeatureStateListener();
    }

    protected DiagnosticsView.Listener createViewListener() {
        return new DiagnosticsViewListener();
    }

    /** Starts asking for data; controls that query data override it. */
    protected void createAndAddDataHandleListener(boolean zooming) {
    }

    /** Stops asking for data; controls that query data override it. */
    protected void removeAndNullifyDataHandleListener() {
    }

    /** Makes the data handle again after a change of granularity, probe group or filters. */
    protected void recreateSummarySetDataHandle() {
    }

///////////////////////////////////////////////////////////////////////////////
//  Public API

    /**
     * Registers the control on its feature state and view, builds the view and, when the feature
     * is active or zoomed, starts asking for data.
     */
    public void listenToFeatureState() {
        if (null == featureStateListener) {
            featureStateListener = createFeatureStateListener();
            if (null != featureStateListener) {
                featureState.addListener(featureStateListener);
            }
        }
        if (null == viewListener) {
            viewListener = createViewListener();
            if (null != viewListener) {
                view.addListener(viewListener);
            }
        }
        build();
        if (featureState.isActiveOrZoomed()) {
            createAndAddDataHandleListener(featureState.isZoomed());
        }
    }

    /** Undoes {@link #listenToFeatureState()}: data, feature state and view are no longer followed. */
    public void stopListening() {
        removeAndNullifyDataHandleListener();
        if (null != featureStateListener) {
            featureState.removeListener(featureStateListener);
            featureStateListener = null;
        }
        if (null != viewListener) {
            view.removeListener(viewListener);
            viewListener = null;
        }
    }

    public VIEW getView() {
        return view;
    }

    public PROPS getComponentProperties() {
        return componentProperties;
    }

    public STATE getFeatureState() {
        return featureState;
    }

    /** Whether the feature should show this control's view (the component's visible property). */
    public boolean shouldShowView() {
        return componentProperties == null || componentProperties.isVisible();
    }

    /**
     * The metrics of the feature as this control shows them, in a set of the caller's own (empty when none). While
     * the feature state tells of new metrics, they are still the old ones, until the control takes the new ones.
     */
    protected Set<Metric> getFeatureMetrics() {
        return copyOf(featureMetrics);
    }

    private static Set<Metric> copyOf(Set<Metric> metrics) {
        return null == metrics ? new LinkedHashSet<Metric>() : new LinkedHashSet<Metric>(metrics);
    }

    public void addListener(Listener listener) {
        eventManager.addListener(listener);
    }

    public void removeListener(Listener listener) {
        eventManager.removeListener(listener);
    }

    /** The XML describing this control: its kind, its properties and its view. */
    public String toXML() {
        StringBuffer xml = new StringBuffer();
        xml.append("<Control name=\"").append(getMetaName()).append("\" id=\"").append(System.identityHashCode(this)).append("\">\n");
        if (null != componentProperties) {
            xml.append(componentProperties.toXML());
        }
        xml.append(view.toXML());
        xml.append("</Control>\n");
        return xml.toString();
    }

    /** Whether the control has what {@link #validate} needs; by default always. */
    public boolean isReadyToValidate() {
        return true;
    }

    /**
     * Confirms that the control matches the expected feature state; fails with
     * IllegalStateException when the granularity or probe group differ.
     */
    public void validate(DiagnosticsFeatureState expectedState, DiagnosticsFeatureState actualState) {
        if (!equal(expectedState.getGranularity(), actualState.getGranularity())) {
            throw new IllegalStateException(getMetaName() + ": granularity " + actualState.getGranularity()
                    + " expected " + expectedState.getGranularity());
        }
        if (!equal(expectedState.getProbeGroup(), actualState.getProbeGroup())) {
            throw new IllegalStateException(getMetaName() + ": probe group " + actualState.getProbeGroup()
                    + " expected " + expectedState.getProbeGroup());
        }
    }

    /** Confirms that the feature state of this control has the expected status. */
    public void validateStatus(FeatureState.Status expectedStatus) {
        if (featureState.getStatus() != expectedStatus) {
            throw new IllegalStateException(getMetaName() + ": status " + featureState.getStatus()
                    + " expected " + expectedStatus);
        }
    }

    private static boolean equal(Object a, Object b) {
        return null == a ? null == b : a.equals(b);
    }

///////////////////////////////////////////////////////////////////////////////
//  Listeners

    /**
     * Follows the feature state: status changes arrive as {@link #activated}, {@link #zoomActivated},
     * {@link #deactivated} and {@link #disposed}, each with the status left. Data are asked for
     * while the feature is active or zoomed.
     */
    public class FeatureStateListener extends FeatureState.Listener.Adapter {

        public void statusChanged(FeatureState.Status oldStatus, FeatureState.Status newStatus) {
            if (FeatureState.Status.ACTIVE == newStatus) {
                activated(oldStatus);
            } else if (FeatureState.Status.ZOOMED == newStatus) {
                zoomActivated(oldStatus);
            } else if (FeatureState.Status.INACTIVE == newStatus) {
                deactivated(oldStatus);
            } else if (FeatureState.Status.DISPOSED == newStatus) {
                disposed(oldStatus);
            }
        }

        protected void activated(FeatureState.Status oldStatus) {
            createAndAddDataHandleListener(false);
        }

        protected void zoomActivated(FeatureState.Status oldStatus) {
            createAndAddDataHandleListener(true);
        }

        protected void deactivated(FeatureState.Status oldStatus) {
            removeAndNullifyDataHandleListener();
        }

        protected void disposed(FeatureState.Status oldStatus) {
            stopListening();
        }

        public void granularityChanged(IGranularityData newGranularity) {
            requery();
        }

        public void probeGroupChanged(ProbeGroupData probeGroup) {
            requery();
        }

        /** Takes the feature's new metrics; listeners that compare them with the shown ones do so before this. */
        public void metricsChanged(Set<Metric> newMetrics) {
            featureMetrics = copyOf(newMetrics);
        }

        /** Asks again for the data with a new data handle while the feature is active or zoomed. */
        protected void requery() {
            recreateSummarySetDataHandle();
            if (featureState.isActiveOrZoomed()) {
                createAndAddDataHandleListener(featureState.isZoomed());
            }
        }
    }

    /**
     * Passes what the view reports on to the control's listeners.
     */
    public class DiagnosticsViewListener extends DiagnosticsView.Listener.Adapter {

        public void viewClicked(Object selectedValue, MouseEvent clickEvent) {
            eventManager.getInputListener().controlClicked(selectedValue, clickEvent);
        }

        public void viewDoubleClicked(Object selectedValue, MouseEvent clickEvent) {
            eventManager.getInputListener().controlDoubleClicked(selectedValue, clickEvent);
        }

        public void viewZoomed(long start, long end, boolean pending, IGranularityData zoomGranularity) {
            eventManager.getInputListener().controlZoomed(start, end, pending, zoomGranularity);
        }

        public void viewPanned(long start, long end, ChartControl.Pan pan, IGranularityData targetGranularity) {
            eventManager.getInputListener().controlPanned(start, end, pan, targetGranularity);
        }

        public void viewZoomedOut(boolean pending) {
            eventManager.getInputListener().controlZoomedOut(pending);
        }
    }
}
