package com.melsaro.diagnostics.common.data.events;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TSimpleJSONProtocol;

/**
 * Formats a received Thrift event as JSON (field names as keys), for test runs.
 */
public class JsonEventFormatter extends DefaultEventFormatter {

    private final TSerializer serializer = new TSerializer(new TSimpleJSONProtocol.Factory());

    @Override
    public String format(TBase<?, ?> event) {
        try {
            synchronized (serializer) {
                return serializer.toString(event, "UTF-8");
            }
        } catch (TException e) {
            return super.format(event);
        }
    }
}
