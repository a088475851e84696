/*
 * Serializable wrapper around a list of time slices; the initial size only presizes the ArrayList,
 * and getSlices returns that same mutable list.
 */
package com.melsaro.appcritic.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Container for time slice data
 */
public class SliceList implements Serializable {
    public List slices;

    public SliceList( int initSize )
    {
        slices = new ArrayList( initSize );
    }

    public List getSlices()
    {
        return slices;
    }
}
