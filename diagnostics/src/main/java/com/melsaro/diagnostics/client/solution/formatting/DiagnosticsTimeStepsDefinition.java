package com.melsaro.diagnostics.client.solution.formatting;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;

import ilog.views.chart.IlvTimeStepsDefinition;

/**
 * DiagnosticsTimeStepsDefinition generated ILog time steps definitions to use for the X-Axis data tags in our agent Solutions and agentless solutions.
 */
public abstract class DiagnosticsTimeStepsDefinition extends IlvTimeStepsDefinition {
    // Resource Manager
    protected final IResourceManager resourceManager;

    /**
     * Ctor
     *
     * @param resourceManager resource manager to use
     */
    protected DiagnosticsTimeStepsDefinition(IResourceManager resourceManager) {
        // Subclasses receive the resource manager before their own constructor body runs, so they
        // may read localized strings from it in their constructors.
        this.resourceManager = resourceManager;
    }


}
