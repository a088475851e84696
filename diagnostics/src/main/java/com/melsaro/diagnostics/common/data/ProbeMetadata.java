/*
 * Declares the probe identity and registration properties, each as a getter paired with a setter
 * that returns the metadata object, so several values can be set in one chained expression.
 */
package com.melsaro.diagnostics.common.data;

public interface ProbeMetadata {
    String getProbeName();

    String getVersionInfo();

    String getProbeOID();

    byte getProbeType();

    String getRunId();

    String getProbeGroup();

    String getSystemGroup();

    String getHostname();

    String getAppServerTopologyNII();

    String getVirtualizationNII();

    int getVerifyPort();

    long getProbeTime();

    boolean isProbeRegisteringForDataPulls();

    /**
     * Setters return ProbeMetadata rather than void, so chains such as setProbeName(n).setRunId(r)
     * rely on every implementation returning an object.
     */
    ProbeMetadata setProbeName(String probeName);

    ProbeMetadata setVersionInfo(String versionInfo);

    ProbeMetadata setProbeOID(String probeOID);

    ProbeMetadata setProbeType(byte probeType);

    ProbeMetadata setRunId(String runId);

    ProbeMetadata setProbeGroup(String probeGroup);

    ProbeMetadata setSystemGroup(String systemGroup);

    ProbeMetadata setHostname(String hostname);

    ProbeMetadata setAppServerTopologyNII(String appServerTopologyNII);

    ProbeMetadata setVirtualizationNII(String virtualizationNII);

    ProbeMetadata setVerifyPort(int verifyPort);

    ProbeMetadata setProbeTime(long probeTime);

    ProbeMetadata setProbeRegisteringForDataPulls(boolean probeRegisteringForDataPulls);
}
