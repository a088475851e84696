/*
 * Defines int bit masks for method capture flags, meant to be combined with | and tested with &.
 */
package com.melsaro.diagnostics.common.data.captureevents;

public interface IMethodCaptureEvent
{
    public static final int IS_STATEMENT = 0x0002;
    public static final int IS_PREPARE_STATEMENT = 0x0004;
    public static final int UNUSED = 0x0008;
    public static final int ACTUAL_CONSTRUCTOR_METHOD = 0x0100;
    public static final int API_CONSTRUCTOR_METHOD = 0x0200;
    /**
     * Either constructor bit: 0x0100 | 0x0200 = 0x0300.
     */
    public static final int ANY_CONSTRUCTOR_METHOD =
                    ACTUAL_CONSTRUCTOR_METHOD | API_CONSTRUCTOR_METHOD;
}
