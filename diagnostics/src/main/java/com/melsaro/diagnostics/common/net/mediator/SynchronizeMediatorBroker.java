package com.melsaro.diagnostics.common.net.mediator;

import com.melsaro.diagnostics.common.logging.LoggerManager;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the supermediator events of a synchronization reply and gives each to the handler.
 */
public class SynchronizeMediatorBroker {

    private final ISynchronizeMediatorHandler handler;

    public SynchronizeMediatorBroker(ISynchronizeMediatorHandler handler) {
        this.handler = handler;
    }

    /**
     * Reads events until the stream is used up.
     * @param source where the events come from, for the log
     * @param in the reply
     */
    public void deserialize(String source, DataInputStream in) throws IOException {
        int count = 0;
        while (in.available() > 0) {
            SMEvent event = SMEvent.deserializeEvent(in);
            handler.handle(event);
            count++;
        }
        LoggerManager.debug(ISuperMediator.SUPERMEDIATOR_CAT, "Received " + count + " events from " + source);
    }
}
