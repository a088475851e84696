/*
 * Base for feature panels: it holds one feature's component controls, builds the Swing panel on
 * first request and empties it when the feature's state turns DISPOSED. getView collects the views
 * of controls that should be shown and then calls the subclass's build, which reads
 * componentViews; the built panel is cached from then on. The constructor registers a state
 * listener that clears both lists, empties the cached panel and then unregisters itself. toXML
 * lists the controls by identity hash code.
 */
package com.melsaro.diagnostics.client.feature.view;

import com.melsaro.diagnostics.client.component.control.AbstractComponentControl;
import com.melsaro.diagnostics.client.component.view.DiagnosticsView;
import com.melsaro.diagnostics.client.feature.FeatureViewType;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.resources.ColorsAndBorders;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public abstract class AbstractFeatureView implements FeatureView {
    /**
     * Copied from the constructor array in the same order, shared with subclasses, and cleared on
     * disposal.
     */
    protected final List<AbstractComponentControl> controls;
    /**
     * Empty until the first getView call fills it, just before build runs.
     */
    protected final List<DiagnosticsView> componentViews;
    private FeatureViewType type;
    private JPanel view;
    protected final FeatureState featureState;
    private final FeatureState.Listener featureStateListener;

    /**
     * Build this view.
     */
    protected abstract JPanel build();

    /**
     * Get the meta-name for this gui component. AKA the type of gui component
     * this is.
     */
    protected abstract String getMetaName();

    protected AbstractFeatureView(AbstractComponentControl[] components,
                                  FeatureViewType type,
                                  FeatureState featureState) {
        this.type = type;
        controls = new ArrayList<AbstractComponentControl>();
        for (AbstractComponentControl control : components)
            controls.add(control);
        componentViews = new ArrayList<DiagnosticsView>();

        this.featureState = featureState;
        // The listener reads featureStateListener only when an event fires, which is after this
        // assignment, so it can unregister itself.
        this.featureStateListener = createFeatureStateListener();
        featureState.addListener(this.featureStateListener);
    }

    public JPanel getView() {
        // Lazy build: later calls return the same panel without checking shouldShowView again.
        // After disposal the panel stays cached but has been emptied, so later calls return an
        // empty panel.
        if (view == null) {
            for (AbstractComponentControl control : controls)
                if (control.shouldShowView())
                    componentViews.add(control.getView());

            view = build();
        }

        // Transparency is applied again on every call, including to a cached panel.
        view.setOpaque(false);
        view.setBackground(ColorsAndBorders.TRANSPARENT_BG_COLOR);
        return view;
    }

    public FeatureViewType getType() {
        return type;
    }

    /**
     * Get an XML representation of this feature, listing its controls by
     * identity reference.
     *
     * @return XML representation of this feature
     */
    public String toXML() {
        StringBuffer xml = new StringBuffer("<View name=\"");
        xml.append(getMetaName());
        xml.append("\" type=\"");
        xml.append(type.toString());
        xml.append("\">\n");

        xml.append("\t<Controls>\n");
        for (AbstractComponentControl control : controls) {
            xml.append("\t\t<Control refid=\"");
            // Controls are referenced by System.identityHashCode rather than by content; two
            // controls give two Control lines in list order.
            xml.append(System.identityHashCode(control));
            xml.append("\"/>\n");
        }
        xml.append("\t</Controls>\n");

        xml.append("</View>\n");
        return xml.toString();
    }

    private FeatureState.Listener createFeatureStateListener() {
        FeatureState.Listener listener = new FeatureState.Listener.Adapter() {

            public void statusChanged(FeatureState.Status oldStatus, FeatureState.Status newStatus) {
                if (FeatureState.Status.DISPOSED == newStatus) {
                    controls.clear();
                    componentViews.clear();
                    if (view != null) {
                        view.removeAll();
                    }
                    featureState.removeListener(featureStateListener);
                }
            }
        };
        return listener;
    }
}
