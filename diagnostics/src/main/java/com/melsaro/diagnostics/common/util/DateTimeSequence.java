package com.melsaro.diagnostics.common.util;

import java.math.BigInteger;

/**
 * A facility for providing a sequence of date/time based values in a byte[]
 */
public class DateTimeSequence 
{
    private static DateTimeSequence dateTimeSequence = null;

    long lastDateTime = 0;
    int lastSequence = 0;
    
    /**
     * A singleton instance, as the last sequence and time need to be held in static
     * form
     */
    public static DateTimeSequence getInstance()
    {
        if (dateTimeSequence == null)
        {
            synchronized (DateTimeSequence.class)
            {
                if (dateTimeSequence == null)
                {
                    dateTimeSequence = new DateTimeSequence();
                }
            }
        }
        return dateTimeSequence;
    }

    public synchronized byte[] next()
    {
        byte[] retVal;
        byte[] dateTime = null;
        byte[] sequence = null;

        retVal = new byte[8];

        incrementSequence();

        dateTime = (new BigInteger(String.valueOf(lastDateTime))).toByteArray();
        sequence = (new BigInteger(String.valueOf(lastSequence))).toByteArray();

        for(int count=0; count < dateTime.length; count++)
        {
            retVal[count] = dateTime[count];
        }

        for(int count=0; count < sequence.length && count < 2; count++)
        {
            retVal[7-count] = sequence[sequence.length-1-count];
        }

        return(retVal);
    }

    /**
     * Advances the sequence within the current time, or moves to the new time
     * once the clock has passed the last one.
     */
    private void incrementSequence()
    {
        long realDateTime = 0;

        realDateTime = System.currentTimeMillis();
        if (realDateTime <= lastDateTime)
        {
            lastSequence++;
            if (lastSequence > 65535)
            {
                lastSequence = 0;
                lastDateTime++;
            }
        }
        else
        {
            lastDateTime = realDateTime;
            lastSequence = 0;
        }
    }

    public DateTimeSequence()
    {
        lastDateTime = System.currentTimeMillis();
    }
}
