/*
 * Checked exception that carries only a message; LWMDData throws it when an event's timestamp does
 * not match the record's.
 */
package com.melsaro.diagnostics.ec.lwmd;

public class LWMDException extends Exception {
    public LWMDException(String message)
    {
        super(message);
    }
}
