/*
 * Exposes the remote token correlator for cross-process correlation.
 */
package com.melsaro.diagnostics.ec.api;

public interface ICorrelator {

  public IRemoteTokenCorrelator getTokenCorrelator();
}
