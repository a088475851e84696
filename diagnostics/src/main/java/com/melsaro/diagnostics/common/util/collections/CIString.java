package com.melsaro.diagnostics.common.util.collections;

/**
 * A string key that compares without regard to case; toString gives the text as it was given.
 */
public class CIString
{
    private final String string;
    private final int hash;

    public CIString(String string)
    {
        this.string = string;
        // Each character is folded the way String.equalsIgnoreCase compares it, so strings equal
        // ignoring case always hash alike.
        int h = 0;
        for (int i = 0; i < string.length(); i++)
        {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(string.charAt(i)));
        }
        this.hash = h;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof CIString) && string.equalsIgnoreCase(((CIString) o).string);
    }

    @Override
    public int hashCode()
    {
        return hash;
    }

    @Override
    public String toString()
    {
        return string;
    }
}
