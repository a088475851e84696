/*
 * Empty interface with no methods or constants.
 */
package com.melsaro.diagnostics.common.net.probeinfo;

public interface IProbeInfo {
}
