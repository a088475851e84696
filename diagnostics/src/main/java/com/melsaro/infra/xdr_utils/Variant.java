package com.melsaro.infra.xdr_utils;

import com.melsaro.infra.xdr.XDRException;
import com.melsaro.infra.xdr.XDROutputStream;
import com.melsaro.infra.xdr.XDRString;
import com.melsaro.infra.xdr.XDRint;

/**
 * A value of one of several types, encoded as an XDR discriminated union: the type code as an
 * XDR int, then the value (an XDR string, or an XDR double: the IEEE 754 bits, most significant
 * first). A variant with no value set carries only the code of the empty type.
 */
public class Variant {

    private static final int TYPE_EMPTY = 0;
    private static final int TYPE_STRING = 1;
    private static final int TYPE_DOUBLE = 2;

    private int type = TYPE_EMPTY;
    private String stringValue;
    private double doubleValue;

    public Variant set_as_string(String value) {
        type = TYPE_STRING;
        stringValue = value;
        return this;
    }

    public Variant set_as_double(double value) {
        type = TYPE_DOUBLE;
        doubleValue = value;
        return this;
    }

    void encode(XDROutputStream out) throws XDRException {
        XDRint intCoder = new XDRint();
        intCoder.sencode(out, type);
        switch (type) {
            case TYPE_STRING:
                new XDRString().sencode(out, stringValue);
                break;
            case TYPE_DOUBLE:
                long bits = Double.doubleToLongBits(doubleValue);
                intCoder.sencode(out, (int) (bits >>> 32));
                intCoder.sencode(out, (int) bits);
                break;
            default:
                break;
        }
    }
}
