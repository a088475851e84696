package com.melsaro.diagnostics.client.testing;

/**
 * Marks a method as being a testing candidate.  Only methods annotated with this annotation
 * will be tested.
 */
public @interface TestingMethod {
}
