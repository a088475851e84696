/*
 * Subclasses ReverseClient without adding or overriding any members.
 */
package com.melsaro.diagnostics.probe.enterprise;

import com.melsaro.diagnostics.common.net.httpProxy.rclient.ReverseClient;

public class ReverseClientProbeImpl extends ReverseClient {

}
