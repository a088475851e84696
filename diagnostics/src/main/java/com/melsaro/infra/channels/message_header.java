package com.melsaro.infra.channels;

import com.melsaro.infra.xdr.XDRException;
import com.melsaro.infra.xdr.XDRMemOutputStream;
import com.melsaro.infra.xdr.XDRString;
import com.melsaro.infra.xdr.XDRint;

/**
 * Header a channel client puts before every message: the client's connection string and whether
 * the client waits for a reply. Encoded as an XDR string followed by an XDR bool.
 */
public final class message_header {

    private String cs = "";
    private boolean client_wants_reply = false;

    private XDRString stringCoder = new XDRString();
    private XDRint intCoder = new XDRint();

    public void set_cs(String cs) {
        this.cs = cs;
    }

    public void set_client_wants_reply(boolean client_wants_reply) {
        this.client_wants_reply = client_wants_reply;
    }

    public byte[] encode() throws XDRException {
        XDRMemOutputStream out = new XDRMemOutputStream();
        stringCoder.sencode(out, cs);
        intCoder.sencode(out, client_wants_reply ? 1 : 0);
        return out.getBytes();
    }
}
