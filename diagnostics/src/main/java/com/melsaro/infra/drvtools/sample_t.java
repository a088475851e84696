package com.melsaro.infra.drvtools;

import com.melsaro.infra.xdr.XDRException;
import com.melsaro.infra.xdr.XDRMemOutputStream;
import com.melsaro.infra.xdr.XDRString;
import com.melsaro.infra.xdr_utils.PropertyBag;

/**
 * A sample sent to a data receiver: its type name and a property bag of values. Encoded as the
 * type (XDR string) followed by the property bag.
 */
public class sample_t {

    private String type = "";
    private PropertyBag property_bag = new PropertyBag();

    public void set_type(String type) {
        this.type = type;
    }

    public void set_property_bag(PropertyBag property_bag) {
        this.property_bag = property_bag;
    }

    public byte[] encode() throws XDRException {
        XDRMemOutputStream out = new XDRMemOutputStream();
        new XDRString().sencode(out, type);
        property_bag.encode(out);
        return out.getBytes();
    }
}
