package com.melsaro.diagnostics.client.testing;

/**
 * Designates a field for testing.  Only those fields annotated with this
 * annotation will be tested.
 */
public @interface TestingField {
}
