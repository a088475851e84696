/*
 * Contract for producing a feature's title text as one string.
 */
package com.melsaro.diagnostics.client.feature.title;

public interface FeatureTitleTextBuilder {
	String buildText();
}
