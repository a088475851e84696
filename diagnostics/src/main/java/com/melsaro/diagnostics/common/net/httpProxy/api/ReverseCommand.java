/*
 * A command addressed to a destination oid that can be retargeted.
 */
package com.melsaro.diagnostics.common.net.httpProxy.api;

public interface ReverseCommand {

    public String getDestinationOid();

    public ReverseCommand retarget(String destinationOid);
}
