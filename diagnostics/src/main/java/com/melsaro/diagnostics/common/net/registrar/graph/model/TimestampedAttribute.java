/*
 * Attribute that also carries a long timestamp, which is part of the hash and comes first in
 * ordering, with name order breaking ties.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.model;

import com.melsaro.diagnostics.common.net.registrar.graph.api.IAttribute;

import java.io.Serializable;

public class TimestampedAttribute extends Attribute
{
    /**
     * -1 is only the initializer; the constructor always overwrites it with the supplied value.
     */
    private Long timestamp = -1L;


    public TimestampedAttribute(String newName, Serializable newValue, long newTimestamp)
    {
        super(newName, newValue);

        this.timestamp = newTimestamp;
    }

    public Long getTimestamp()
    {
        return this.timestamp;
    }

    @Override
    public int hashCode()
    {
        int hash = super.hashCode();
        // Extends the name-and-value hash with the timestamp, so the same attribute recorded at
        // two times hashes differently.
        hash = 31 * hash + (timestamp == null ? 0 : timestamp.hashCode());
        return hash;
    }

    @Override
    public boolean equals(Object o)
    {
        if (! (o instanceof TimestampedAttribute))
            return false;

        if (! super.equals(o))
            return false;

        TimestampedAttribute that = (TimestampedAttribute)o;
        return this.getTimestamp().equals(that.getTimestamp());
    }

    public int compareTo(IAttribute o)
    {
        if (o == null)
        {
            throw new NullPointerException();
        }
        int result = 0;

        if (o instanceof TimestampedAttribute)
        {
            // Earlier timestamps sort first, so 100 comes before 200; against an attribute without
            // a timestamp the result stays 0 and name order decides.
            result = this.getTimestamp().compareTo(((TimestampedAttribute) o).getTimestamp());
        }

        if (result == 0)
        {
            result = super.compareTo(o);
        }

        return result;
    }
}
