/*
 * Holds probe metadata in public fields and implements ProbeMetadata with getters and setters that
 * store the argument and return this. The setters narrow the return type to ProbeMetadataDTO, so
 * chained calls keep the concrete type. No value is checked: nulls, zero ports and negative times
 * are stored as given. equals and hashCode both cover all thirteen fields, so two instances
 * compare equal exactly when every field value matches.
 */
package com.melsaro.diagnostics.common.data;

public class ProbeMetadataDTO implements ProbeMetadata {

    /**
     * Fields are public, so code can change them directly and bypass the setters; equals and
     * hashCode read through the getters and see either kind of change.
     */
    public String probeName;
    public String versionInfo;
    public String probeOID;
    public byte probeType;
    public String runId;
    public String probeGroup;
    public String systemGroup;
    public String hostname;
    /**
     * This field name starts with a capital letter, unlike the others, so its setter assigns it
     * without "this." because the parameter name differs in case.
     */
    public String AppServerTopologyNII;
    public String virtualizationNII;
    public int verifyPort;
    public long probeTime;
    public boolean probeRegisteringForDataPulls;

    public String getProbeName() {
        return probeName;
    }

    /**
     * Returning this lets calls chain, e.g. new ProbeMetadataDTO().setProbeName(n).setRunId(r),
     * and the covariant return type keeps the chain typed as the DTO.
     */
    public ProbeMetadataDTO setProbeName(String probeName) {
        this.probeName = probeName;
        return this;
    }

    public String getVersionInfo() {
        return versionInfo;
    }

    public ProbeMetadataDTO setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
        return this;
    }

    public String getProbeOID() {
        return probeOID;
    }

    public ProbeMetadataDTO setProbeOID(String probeOID) {
        this.probeOID = probeOID;
        return this;
    }

    public byte getProbeType() {
        return probeType;
    }

    public ProbeMetadataDTO setProbeType(byte probeType) {
        this.probeType = probeType;
        return this;
    }

    public String getRunId() {
        return runId;
    }

    public ProbeMetadataDTO setRunId(String runId) {
        this.runId = runId;
        return this;
    }

    public String getProbeGroup() {
        return probeGroup;
    }

    public ProbeMetadataDTO setProbeGroup(String probeGroup) {
        this.probeGroup = probeGroup;
        return this;
    }

    public String getSystemGroup() {
        return systemGroup;
    }

    public ProbeMetadataDTO setSystemGroup(String systemGroup) {
        this.systemGroup = systemGroup;
        return this;
    }

    public String getHostname() {
        return hostname;
    }

    public ProbeMetadataDTO setHostname(String hostname) {
        this.hostname = hostname;
        return this;
    }

    public String getAppServerTopologyNII() {
        return AppServerTopologyNII;
    }

    public ProbeMetadataDTO setAppServerTopologyNII(String appServerTopologyNII) {
        AppServerTopologyNII = appServerTopologyNII;
        return this;
    }

    public String getVirtualizationNII() {
        return virtualizationNII;
    }

    public ProbeMetadataDTO setVirtualizationNII(String virtualizationNII) {
        this.virtualizationNII = virtualizationNII;
        return this;
    }

    public int getVerifyPort() {
        return verifyPort;
    }

    public ProbeMetadataDTO setVerifyPort(int verifyPort) {
        this.verifyPort = verifyPort;
        return this;
    }

    public long getProbeTime() {
        return probeTime;
    }

    public ProbeMetadataDTO setProbeTime(long probeTime) {
        this.probeTime = probeTime;
        return this;
    }

    public boolean isProbeRegisteringForDataPulls() {
        return probeRegisteringForDataPulls;
    }

    public ProbeMetadataDTO setProbeRegisteringForDataPulls(boolean probeRegisteringForDataPulls) {
        this.probeRegisteringForDataPulls = probeRegisteringForDataPulls;
        return this;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain
     * ProbeMetadataDTO even with identical values. Primitive fields are compared first, then each
     * string field is compared null-safely: two nulls match, and a null never matches a non-null.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProbeMetadataDTO that = (ProbeMetadataDTO) o;

        if (getProbeType() != that.getProbeType()) return false;
        if (getVerifyPort() != that.getVerifyPort()) return false;
        if (getProbeTime() != that.getProbeTime()) return false;
        if (isProbeRegisteringForDataPulls() != that.isProbeRegisteringForDataPulls()) return false;
        if (getProbeName() != null ? !getProbeName().equals(that.getProbeName()) : that.getProbeName() != null) {
            return false;
        }
        if (getVersionInfo() != null ? !getVersionInfo().equals(that.getVersionInfo()) : that.getVersionInfo() != null) {
            return false;
        }
        if (getProbeOID() != null ? !getProbeOID().equals(that.getProbeOID()) : that.getProbeOID() != null) {
            return false;
        }
        if (getRunId() != null ? !getRunId().equals(that.getRunId()) : that.getRunId() != null) return false;
        if (getProbeGroup() != null ? !getProbeGroup().equals(that.getProbeGroup()) : that.getProbeGroup() != null) {
            return false;
        }
        if (getSystemGroup() != null ? !getSystemGroup().equals(that.getSystemGroup()) : that.getSystemGroup() != null) {
            return false;
        }
        if (getHostname() != null ? !getHostname().equals(that.getHostname()) : that.getHostname() != null) {
            return false;
        }
        if (getAppServerTopologyNII() != null ? !getAppServerTopologyNII().equals(that.getAppServerTopologyNII()) : that.getAppServerTopologyNII() != null) {
            return false;
        }
        // The last string check is negated into the return value, so a match on virtualizationNII
        // returns true directly.
        return !(getVirtualizationNII() != null ? !getVirtualizationNII().equals(that.getVirtualizationNII()) : that.getVirtualizationNII() != null);
    }

    /**
     * Combines the fields in a fixed order with the 31-multiplier scheme; null strings contribute
     * 0, so instances that are equal under equals hash the same.
     */
    public int hashCode() {
        int result;
        result = (getProbeName() != null ? getProbeName().hashCode() : 0);
        result = 31 * result + (getVersionInfo() != null ? getVersionInfo().hashCode() : 0);
        result = 31 * result + (getProbeOID() != null ? getProbeOID().hashCode() : 0);
        // A negative probeType widens to a negative int, e.g. (byte) -1 adds -1 rather than 255.
        result = 31 * result + (int) getProbeType();
        result = 31 * result + (getRunId() != null ? getRunId().hashCode() : 0);
        result = 31 * result + (getProbeGroup() != null ? getProbeGroup().hashCode() : 0);
        result = 31 * result + (getSystemGroup() != null ? getSystemGroup().hashCode() : 0);
        result = 31 * result + (getHostname() != null ? getHostname().hashCode() : 0);
        result = 31 * result + (getAppServerTopologyNII() != null ? getAppServerTopologyNII().hashCode() : 0);
        result = 31 * result + (getVirtualizationNII() != null ? getVirtualizationNII().hashCode() : 0);
        result = 31 * result + getVerifyPort();
        // Folds the 64-bit time into 32 bits by XORing its high and low halves, e.g. a probeTime
        // of 0x100000001 contributes 1 ^ 1 = 0.
        result = 31 * result + (int) (getProbeTime() ^ (getProbeTime() >>> 32));
        // true adds 1 and false adds 0, matching the boolean comparison in equals.
        result = 31 * result + (isProbeRegisteringForDataPulls() ? 1 : 0);
        return result;
    }
}
