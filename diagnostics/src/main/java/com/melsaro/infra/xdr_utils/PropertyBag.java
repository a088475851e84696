package com.melsaro.infra.xdr_utils;

import com.melsaro.infra.xdr.XDRException;
import com.melsaro.infra.xdr.XDROutputStream;
import com.melsaro.infra.xdr.XDRString;
import com.melsaro.infra.xdr.XDRint;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named variants. Encoded as the count of entries (XDR int), then for each entry, in the order
 * first set, its name (XDR string) and its variant.
 */
public class PropertyBag {

    private Map properties = new LinkedHashMap();

    /**
     * Sets the named property; a name set again keeps its place and takes the new value.
     */
    public void set(String name, Variant value) {
        properties.put(name, value);
    }

    public void encode(XDROutputStream out) throws XDRException {
        XDRString stringCoder = new XDRString();
        new XDRint().sencode(out, properties.size());
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            stringCoder.sencode(out, (String) entry.getKey());
            ((Variant) entry.getValue()).encode(out);
        }
    }
}
