package com.melsaro.diagnostics.common.annotation.testing;

/**
 * This is meant to indicate that a method should be behave
 * differently when running a unit test.
 *
 */
public @interface TestingMethod {

}
