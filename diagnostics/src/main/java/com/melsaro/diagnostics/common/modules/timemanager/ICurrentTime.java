/*
 * Declares one method that reports the current time as a millisecond count.
 */
package com.melsaro.diagnostics.common.modules.timemanager;

public interface ICurrentTime {
    public long currentTimeMillis();
}
