/*
 * Declares the entry point that writes a feature out as HTML, as a solution element;
 * EnterpriseFeatureExporter implements it.
 */
package com.melsaro.diagnostics.client.reporting;

import com.melsaro.diagnostics.client.feature.ExportException;
import com.melsaro.diagnostics.client.feature.Feature;
import com.melsaro.diagnostics.client.solution.SolutionElement;

public interface FeatureExporter extends SolutionElement {
    public void saveToHtml(Feature feature) throws ExportException;
}
