package com.melsaro.diagnostics.common.modules.timemanager;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.InfrequentLogger;

/**
 * Utility for parsing timestamps received from BAC Core Server.
 */
public class BacTimeParser
{
    private static String TIME_PREFIX = "TP=";

    /**
     * Parse the response from a BAC Core Server time query.<p/>
     *
     * The response is expected to contain the substring &quot;TP=&quot;,
     * followed by the timestamp in milliseconds. Everything after
     * &quot;TP=&quot; must be a valid long value.
     * <p/>
     *
     * @return the requested timestamp or -1 if one cannot be parsed from
     * the given input.
     * @throws NullPointerException if the input timeQueryResponse is null.
     */
    public static long parseTimeQuery(byte[] timeQueryResponse)
    {
        // The bytes are decoded with the platform default charset, and the result is trimmed, so a
        // trailing newline after the digits does not make parsing fail.
        String responseString = new String(timeQueryResponse).trim();

        int idx = responseString.indexOf(TIME_PREFIX);
        if (-1 != idx)
        {
            try {
                String time = responseString.substring(
                        idx + TIME_PREFIX.length());
                // A response ending in "TP=" with nothing after it counts as invalid, and -1 is
                // returned instead of throwing.
                if (time.length() > 0)
                {
                    long timestamp = Long.parseLong(time);
                    // Each logger key names the other as its opposite, so a change between valid
                    // and invalid responses can be logged again while repeats of the same state
                    // are throttled.
                    InfrequentLogger.getInfrequentLogger(
                        Loggers.DIAGNOSTICS_SERVER,
                        "valid BAC timestamp",
                        "invalid BAC timestamp",
                        Long.MAX_VALUE).debug(
                            "received valid timestamp response from BAC Core Server: " + responseString);
                    return timestamp;
                }
            } catch (NumberFormatException nfe) {
                // swallow exception - fall through to the invalid response handling.
            }
        }
        InfrequentLogger.getInfrequentLogger(
            Loggers.DIAGNOSTICS_SERVER,
            "invalid BAC timestamp",
            "valid BAC timestamp",
            Long.MAX_VALUE).warning(
            "received invalid timestamp response from BAC Core Server: " + responseString);
        // -1 works as the failure marker, so a real timestamp of -1 can't be told apart from a
        // parse failure.
        return -1;
    }
}
