package com.melsaro.diagnostics.common.util.symboltable;

import java.io.IOException;

/**
 * IStringSymbolTable is intended to provide symbol table functionality common to all IStringSymbolTable implementations
 */
public interface IStringSymbolTable {
    /**
     * Write the symbol table to a file.
     *
     * @param sFilename name of the output file
     * @throws IOException if unable to write out the file
     */
    public void writeFile(String sFilename) throws IOException;

    /**
     * Given a token, return the corresponding string
     *
     * @param ulToken token to look up
     * @return the corresponding string
     */
    public String getString(int ulToken);

    /**
     * @return the largest token in the symbol table
     */
    public int getLargestToken();

    /**
     * @return the symbol table's ID
     */
    public int getID();
}
