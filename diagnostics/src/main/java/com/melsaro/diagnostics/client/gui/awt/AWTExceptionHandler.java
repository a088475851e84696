package com.melsaro.diagnostics.client.gui.awt;

import com.melsaro.diagnostics.common.logging.Loggers;

/**
 * Handler that logs AWT exceptions to the user interface logger.
 */
public class AWTExceptionHandler
{
    public void handle(Throwable error)
    {
        // Every error passed here is logged at severe level with this class name as the message.
        Loggers.USER_INTERFACE.severe("AWTExceptionHandler", error);
    }
}
