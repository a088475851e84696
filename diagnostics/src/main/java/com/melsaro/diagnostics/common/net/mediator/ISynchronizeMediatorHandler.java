/*
 * Single-method interface that takes an SMEvent and returns nothing.
 */
package com.melsaro.diagnostics.common.net.mediator;

public interface ISynchronizeMediatorHandler {

    public void handle(SMEvent smEvent);

}
