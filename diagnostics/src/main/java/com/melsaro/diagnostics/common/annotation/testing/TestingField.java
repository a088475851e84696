package com.melsaro.diagnostics.common.annotation.testing;

/**
 * Marked fields should have a public/package scope, but should not be
 * public API.  They are there to help with testing.
 *
 */
public @interface TestingField {

}
