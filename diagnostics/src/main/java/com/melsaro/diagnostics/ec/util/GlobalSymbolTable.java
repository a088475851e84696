package com.melsaro.diagnostics.ec.util;

import com.melsaro.diagnostics.common.annotation.PicoConstructor;
import com.melsaro.diagnostics.common.util.symboltable.SafeStringSymbolTableGen;

/**
 * The symbol table shared by correlation and aggregation: names from every probe's own symbol
 * table are turned into tokens of this one, so data of different probes can be aggregated
 * together.  Registered as a module object so that every user gets the same table.
 */
public class GlobalSymbolTable extends SafeStringSymbolTableGen
{
    @PicoConstructor
    public GlobalSymbolTable()
    {
        super();
    }
}
