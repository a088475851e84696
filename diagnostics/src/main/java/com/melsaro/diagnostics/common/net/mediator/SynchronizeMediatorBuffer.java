package com.melsaro.diagnostics.common.net.mediator;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Collects the serialized supermediator events a mediator sends with its next synchronization.
 * Not synchronized: callers lock the buffer themselves.
 */
public class SynchronizeMediatorBuffer {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /** Appends an event (type, version and body); an event that fails to serialize leaves no bytes. */
    public void write(SMEvent event) throws IOException {
        ByteArrayOutputStream eventBytes = new ByteArrayOutputStream();
        event.serializeEvent(new DataOutputStream(eventBytes));
        eventBytes.writeTo(out);
    }

    /** @return the events written since the last reset */
    public byte[] getByteArray() throws IOException {
        out.flush();
        return bytes.toByteArray();
    }

    /** Drops every event written so far. */
    public void reset() {
        bytes.reset();
    }
}
