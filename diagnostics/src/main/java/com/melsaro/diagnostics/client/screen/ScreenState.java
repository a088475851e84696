/*
 * Tracks the state a screen's view relies on: lifecycle status, current selection, target and
 * alias, the read-only flag, and a flushed marker. Each status change and each selection change is
 * broadcast to registered FeatureState listeners through the event manager's input listener. Every
 * status change resets flushed to false, and setFlushed sets it again. The package-private setters
 * and isFlushed let other classes in this package adjust the target and alias and track flushing.
 */
package com.melsaro.diagnostics.client.screen;

import com.melsaro.diagnostics.client.feature.state.AbstractFeatureState;
import com.melsaro.diagnostics.client.feature.state.FeatureState;
import com.melsaro.diagnostics.client.gui.swing.util.SwingEventListenable;
import com.melsaro.diagnostics.client.solution.SolutionElement;
import com.melsaro.diagnostics.client.solution.navigation.Target;

/**
 * A ScreenState will hold information about a given Screen.
 *
 */
public class ScreenState extends AbstractFeatureState
                         implements SolutionElement
{
    private              Screen.Selection currentSelection;
    /**
     * Transient, so default deserialization leaves this null, and methods that fire events would
     * then fail.
     */
    protected transient SwingEventListenable<FeatureState.Listener> eventManager;
    private              Target        target;
    private              Target        alias;
    private final        boolean       isReadOnly;
    private transient    boolean       flushed;

    public ScreenState(Target target, ScreenProperties properties)
    {
        this.target         = target;
        // Properties built with the HashMap constructor of ScreenProperties always carry this key,
        // because that constructor puts Boolean.FALSE when it is missing.
        this.isReadOnly     = properties.getProperty(ScreenProperties.READ_ONLY_KEY, true);
        // The inherited status is assigned directly here, so construction fires no statusChanged
        // event.
        this.status         = FeatureState.Status.INACTIVE;
        this.eventManager   = new SwingEventListenable<FeatureState.Listener>(
            FeatureState.Listener.class,
            1
        );
    }

    public void activate() {
        updateStatus(FeatureState.Status.ACTIVE);
    }

    /**
     * Sets the same INACTIVE status as deactivate and fires the same event.
     */
    public void activateZoom() {
        updateStatus(FeatureState.Status.INACTIVE);
    }

    public void deactivate() {
        updateStatus(FeatureState.Status.INACTIVE);
    }

    /**
     * The DISPOSED event fires while the selection is still set. The selection is cleared
     * afterwards without a selectionChanged event.
     */
    public void dispose() {
        updateStatus(FeatureState.Status.DISPOSED);
        this.currentSelection = null;
    }

    /**
     * The event fires even when the status does not change. For example, calling deactivate twice
     * sends INACTIVE to INACTIVE both times, and flushed is reset each time.
     */
    private void updateStatus(FeatureState.Status newStatus) {
        flushed = false;
        FeatureState.Status oldStatus = status;
        status = newStatus;
        eventManager.getInputListener().statusChanged(oldStatus, status);
    }

    /**
     * Always false, and resetChanged does nothing, so this state never reports unsaved changes.
     */
    public boolean hasChanged() {
        return false;
    }

    public void resetChanged() { }

    public void addListener(FeatureState.Listener listener) {
        eventManager.addListener(listener);
    }

    /**
     * Returns true if the user view for which this State is the
     * logic delegate defines the content as read-only.
     */
    public boolean isReadOnly() {
        return isReadOnly;
    }

    public boolean removeListener(FeatureState.Listener listener) {
        return eventManager.removeListener(listener);
    }

    /**
     * Updates the selection state of this ScreenState
     * and notifies all appropriate listeners.
     *
     * @param newSelection  The new selection.
     */
    public void setSelection(Screen.Selection newSelection) {
        // The field is updated before notifying, so a listener that calls getSelection sees the
        // new value.
        currentSelection = newSelection;
        eventManager.getInputListener().selectionChanged(newSelection);
    }

    public Screen.Selection getSelection() {
        return currentSelection;
    }

    public Target getTarget()  {
        return target;
    }

    void setTarget(Target newTarget) {
        target = newTarget;
    }

    public Target getAlias() {
        return alias;
    }

    void setAlias(Target newAlias) {
        alias = newAlias;
    }

    /**
     * Transient like the event manager, so a deserialized state starts out unflushed.
     */
    void setFlushed()    {
        this.flushed = true;
    }

    boolean isFlushed()    {
        return flushed;
    }
}
