/*
 * Stores a handshake identifier and protocol version behind setters that return this, and defines
 * value equality over both fields.
 */
package com.melsaro.diagnostics.common.data;

public class ProtocolIdentificationDTO implements ProtocolIdentification {
    protected String handshakeId;
    protected int protocolVersion;

    public String getHandshakeId() {
        return handshakeId;
    }

    public ProtocolIdentification setHandshakeId(String handshakeId) {
        this.handshakeId = handshakeId;
        return this;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public ProtocolIdentification setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
        return this;
    }

    /**
     * Equal only for the same runtime class, the same version, and handshake ids that are both
     * null or equal strings.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProtocolIdentificationDTO that = (ProtocolIdentificationDTO) o;

        if (getProtocolVersion() != that.getProtocolVersion()) return false;
        return !(getHandshakeId() != null ? !getHandshakeId().equals(that.getHandshakeId()) : that.getHandshakeId() != null);
    }

    /**
     * For example, a null handshake id with version 3 hashes to 31 * 0 + 3 = 3.
     */
    public int hashCode() {
        int result;
        result = (getHandshakeId() != null ? getHandshakeId().hashCode() : 0);
        result = 31 * result + getProtocolVersion();
        return result;
    }
}
