package com.melsaro.diagnostics.client.component.view.chart.interactor;

import ilog.views.chart.IlvDataWindow;
import ilog.views.chart.interactor.IlvChartZoomInteractor;

import java.awt.event.MouseEvent;

/**
 * This class extends IlvChartZoomInteractor and implements a custom one way pan
 * to a preset data window.
 *
 */
public class CustomPanInteractor extends IlvChartZoomInteractor {

    /** The data window associated with this Pan Interactor. */
    IlvDataWindow window = null;

    /**
     * Returns the data window associated with this Pan Interactor.
     * @return the data window associated with this Pan Interactor.
     */
    protected IlvDataWindow getZoomedDataWindow() {
        // The zoom machinery calls this for its target, so a zoom uses the window set by setWindow
        // and not a dragged rectangle; while the window is null there is no target.
        return window;
    }

    /**
     * sets the data window associated with this Pan Interactor.
     * @param newWindow the data window associated with this Pan Interactor.
     */
    public void setWindow(final IlvDataWindow newWindow) {
        this.window = newWindow;
    }

    /**
     * {@inheritDoc}
     */
    protected void startOperation(final MouseEvent evt) {
        // Do nothing here
    }

    /**
     * {@inheritDoc}
     */
    public void doIt() {
        // We simply want the super class to perform default behavior
        super.doIt();
    }
}
