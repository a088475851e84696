package com.melsaro.diagnostics.common.util;

/**
 * A holder for a String so that it can be passed by reference.
 */

public class MutableString
{
    /**
     * Not synchronized; unlike MutableBoolean, it gives no cross-thread visibility guarantee.
     */
    private String string;

    public MutableString(String initial)
    {
        this.string = initial;
    }

    public String getString()
    {
        return string;
    }

    public void setString(String newValue)
    {
        this.string = newValue;
    }
}
