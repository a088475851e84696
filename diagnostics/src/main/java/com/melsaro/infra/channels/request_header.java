package com.melsaro.infra.channels;

import com.melsaro.infra.xdr.XDRException;
import com.melsaro.infra.xdr.XDRMemOutputStream;
import com.melsaro.infra.xdr.XDRString;

/**
 * Header a Requestor puts before each request body: the name of the service asked for, encoded as
 * an XDR string.
 */
public final class request_header {

    private String service = "";

    private XDRString stringCoder = new XDRString();

    public void set_service(String service) {
        this.service = service;
    }

    public byte[] encode() throws XDRException {
        XDRMemOutputStream out = new XDRMemOutputStream();
        stringCoder.sencode(out, service);
        return out.getBytes();
    }
}
