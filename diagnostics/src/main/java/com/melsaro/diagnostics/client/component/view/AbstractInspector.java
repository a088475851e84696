/*
 * Base for inspector views shown in a property pane built on a StatusPropertyTable, with the
 * pane's toolbar switched off. Subclasses implement inspect to show one Summary. Listeners added
 * or removed here are kept in a SwingEventListenable typed to DiagnosticsView.Listener, which
 * subclasses reach through the protected eventManager. getTitle gives null and deactivate does
 * nothing unless a subclass overrides them.
 */
package com.melsaro.diagnostics.client.component.view;

import com.melsaro.diagnostics.client.component.properties.InspectorComponentProperties;
import com.melsaro.diagnostics.client.gui.jide.TransparentPropertyPane;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractInspector extends TransparentPropertyPane implements DiagnosticsView {

    protected IResourceManager resourceManager;
    protected InspectorComponentProperties properties;
    protected SwingEventListenable<Listener> eventManager;

    public abstract void inspect(Summary summary);

    public AbstractInspector(IResourceManager resourceManager, InspectorComponentProperties properties) {
        super (new StatusPropertyTable(), 5);
        this.resourceManager = resourceManager;
        this.properties = properties;
        //noinspection unchecked
        this.eventManager = new SwingEventListenable<Listener>(Listener.class, 0);
        // turn off the toolbar.
        setShowToolBar(false);
    }

    public String getTitle() {
        return null;
    }

    public void deactivate() {
        // no op
    }

    public void addListener(Listener listener) {
        this.eventManager.addListener(listener);
    }

    public void removeListener(Listener listener) {
        this.eventManager.removeListener(listener);
    }

    /**
     * Supplies an empty panel wherever the pane asks for its toolbar component.
     */
    protected JComponent createToolBar() {
        return new JPanel();
    }
}
