/*
 * Abstract base that joins SimpleDateFormat with SolutionElement for the chart date formats,
 * adding no members.
 */
package com.melsaro.diagnostics.client.component.helpers.trendSummary;

import com.melsaro.diagnostics.client.solution.SolutionElement;

import java.text.SimpleDateFormat;

public abstract class DiagnosticsDateFormat extends SimpleDateFormat implements SolutionElement {
}
