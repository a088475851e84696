/*
 * Marker type for values a response returns; it declares no methods.
 */
package com.melsaro.diagnostics.common.util.taskengine;

public interface IResult {
}
