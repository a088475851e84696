/*
 * An IOException that carries a numeric response code, with the response text as its message.
 */
package com.melsaro.diagnostics.common.net.registrar;

import java.io.IOException;

public class BadResponseCodeException extends IOException
{
    private final int responseCode;

    public int getResponseCode()
    {
        return responseCode;
    }

    public BadResponseCodeException(int responseCode, String responseText)
    {
        // The text becomes the exception message, so getMessage returns it.
        super(responseText);
        this.responseCode = responseCode;
    }
}
