package com.melsaro.diagnostics.common.data.events;

import org.apache.thrift.TBase;

/**
 * Formats a received Thrift event for the log in the structs' own text form, e.g.
 * MethodStartEvent(methodEvent:..., eventInstance:3, methodArgToken:-1).
 */
public class DefaultEventFormatter {

    public String format(TBase<?, ?> event) {
        return String.valueOf(event);
    }
}
