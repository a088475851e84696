/*
 * Summarizes a call graph diagram through a reset call and per-shape visit calls. It exposes link
 * and method summaries, both for the whole graph and for visible shapes only.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

public interface IGraphSummary
{
    void setDiagram(ICallGraphDiagram aDiagram);
    ICallGraphDiagram getDiagram();

    void resetGraphSummary();
    void visit(IShape aShape);

    ISummaryData getLinkSummary();
    ISummaryData getMethodSummary();
    ISummaryData getVisibleLinkSummary();
    ISummaryData getVisibleMethodSummary();
}
