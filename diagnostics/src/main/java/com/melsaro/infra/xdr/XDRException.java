package com.melsaro.infra.xdr;

/**
 * Checked exception for a value that cannot be encoded to or decoded from its XDR form, such as
 * a stream that ends inside a value or a negative length.
 */
public class XDRException extends Exception {

    public XDRException() {
    }

    public XDRException(String message) {
        super(message);
    }
}
