/*
 * Component hosting a view, giving access to its diagram, its zoom level setter and its view name.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface IPLxViewComponent
{
    public IDiagram getDiagram();

    public void setZoomLevel(double aZoomLevel);

    void setView(IPLxView aView);

    String getViewName();
}
