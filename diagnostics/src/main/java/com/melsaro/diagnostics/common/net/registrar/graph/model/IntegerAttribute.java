/*
 * Attribute whose stored value is read as a String and parsed to an int; it sorts by that number
 * and then by name order.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.model;

import com.melsaro.diagnostics.common.net.registrar.graph.api.IAttribute;

import java.io.Serializable;

public class IntegerAttribute extends Attribute
{
    public IntegerAttribute(String newName, Serializable newValue)
    {
        super(newName, newValue);
    }

    public Integer getValue()
    {
        Integer n;

        try
        {
            // A non-String value or unparseable text yields 0: "42" gives 42, while "4.2" or an
            // Integer 42 both give 0.
            n = Integer.parseInt((String) super.getValue());
        } catch (Exception e)
        {
            n = 0;
        }

        return n;
    }

    public int compareTo(IAttribute o)
    {
        if (o == null)
        {
            throw new NullPointerException();
        }
        int result = 0;

        if (o instanceof IntegerAttribute)
        {
            result = this.getValue().compareTo(((IntegerAttribute) o).getValue());
        }

        if (result == 0)
        {
            result = super.compareTo(o);
        }

        return result;
    }
}
