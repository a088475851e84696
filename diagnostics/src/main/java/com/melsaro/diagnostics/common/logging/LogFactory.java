package com.melsaro.diagnostics.common.logging;

/**
 * Hands out the Logger for a category.
 */
public interface LogFactory {

    /**
     * Get a Logger for a category.
     *
     * @param category log category; its string value names the category.
     * @return Logger interface that can take logging messages. Debugging,Warning etc.
     */
    public Logger getLog(Object category);
}
