package com.melsaro.diagnostics.common.util.symboltable;

/**
 * IStringSymbolTableGen extends IStringSymbolTable with methods for assigning, updating and looking up tokens.
 */
public interface IStringSymbolTableGen extends IStringSymbolTable {
    /**
     * Get the token for a given string
     *
     * @param sString              string to add to symbol table
     * @return the token value of the added string
     * @throws NullPointerException if sString is null
     */
    public int getToken(String sString) throws NullPointerException;

    /**
     * Updates an existing token with a new string value.
     *
     * @param ulToken new token index. Note that old tokens associated with a different string than sString will be lost.
     * @param sString string value
     * @throws NullPointerException     if sString is null
     */
    public void updateToken(int ulToken, String sString) throws IllegalArgumentException, NullPointerException;

    /**
     * Get the existing token for a given string
     *
     * @param sString string to look up
     * @return the token value of the string, or null if not present
     */
    public Integer lookupToken(String sString);

}
