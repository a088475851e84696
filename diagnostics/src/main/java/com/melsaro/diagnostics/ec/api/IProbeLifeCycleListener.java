package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.net.mediator.EventChannel;
import com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

/**
 * This interface defines the methods to be implemented
 * for getting loading and unloading information of a probe.
 */
public interface IProbeLifeCycleListener {
    /**
     * This method is used for adding a new probe in a list of probes
     *
     * @param probeInfo description of the probe
     */
    void addProbe(ProbeInfo probeInfo);

    /**
     * This method is used for removing a probe from a list of probes
     *
     * @param probeInfo description of the probe
     */
    void removeProbe(ProbeInfo probeInfo);

    /**
     * This method is used for creating a probe
     *
     * @param announce   {@link EventChannel.ProbeDetail}
     * @param addrDetect {@link com.melsaro.diagnostics.common.net.probeinfo.ProbeInfo.AddressDetector}
     * @param path       The path/fileLocation where the probe has to be loaded.
     * @param port       The port number
     * @param hostname   The host location
     * @param type       This is the probe type
     * @param prop       {@link PropertiesUtil}
     * @return {@link ProbeInfo}
     */
    ProbeInfo createProbeInfo(EventChannel.ProbeDetail announce, ProbeInfo.AddressDetector addrDetect, String path, int port, String hostname, String type, PropertiesUtil prop);

}
