/*
 * Declares a handshake identifier and protocol version pair with chainable setters.
 */
package com.melsaro.diagnostics.common.data;

public interface ProtocolIdentification {
    ProtocolIdentification setHandshakeId(String handshakeId);

    ProtocolIdentification setProtocolVersion(int protocolVersion);

    String getHandshakeId();

    int getProtocolVersion();
}
