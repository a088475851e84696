/*
 * Contract for producing a feature's tooltip as one string.
 */
package com.melsaro.diagnostics.client.feature.title;

public interface FeatureTitleTooltipBuilder {
	String buildTooltip();
}
