/*
 * Copies the attribute and function of an existing filter into a filter that reports itself usable
 * for every data handle type, so none of the key-set or handle-type checks in Filter.canBeUsedFor
 * are made.
 */
package com.melsaro.diagnostics.common.data.query.builder.filter;

import com.melsaro.diagnostics.common.data.query.builder.handles.DataHandleFactory;

public class CiTypeFilter extends Filter {

    //------------------------------------------------------------------------------------------------------------

    public CiTypeFilter(Filter f) {
        super(f.getAttribute(), f.getFunction());

    }

    //------------------------------------------------------------------------------------------------------------

    @Override
    public boolean canBeUsedFor(DataHandleFactory.DataHandleType dataHandleType) {
        return true;
    }

    //------------------------------------------------------------------------------------------------------------
}
