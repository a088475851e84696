package com.melsaro.diagnostics.client.application;

/**
 * Marks the components an {@link Application} holds.
 */
public interface ApplicationElement {
}
