/*
 * Wraps StringSymbolTable so that writing the file, reading a string, allocating the next token,
 * storing at a given token and reading the largest token each run while holding this table's
 * monitor; the constructors only pass their arguments through. Because putNextString increments
 * largestToken and then stores the value, holding the lock keeps two concurrent callers from
 * receiving the same token.
 */
package com.melsaro.diagnostics.common.util.symboltable;

import java.io.IOException;

public class SafeStringSymbolTable extends StringSymbolTable {
    /**
     * In the superclass, a zero id, capacity or load factor selects DEFAULT_ID, 5000 or 0.51
     * respectively.
     */
    public SafeStringSymbolTable() {
        super();
    }

    public SafeStringSymbolTable(int id) {
        super(id);
    }

    public SafeStringSymbolTable(int id, int initialCapacity) {
        super(id, initialCapacity);
    }

    public SafeStringSymbolTable(String filename) throws ClassNotFoundException, IOException {
        super(filename);
    }

    public SafeStringSymbolTable(String filename, int id) throws ClassNotFoundException, IOException {
        super(filename, id);
    }

    public SafeStringSymbolTable(String filename, int id, int initialCapacity)
            throws ClassNotFoundException, IOException {
        super(filename, id, initialCapacity);
    }

    public SafeStringSymbolTable(int id, int initialCapacity, double maxLoadFactor) {
        super(id, initialCapacity, maxLoadFactor);
    }

    public SafeStringSymbolTable(String filename, int id, int initialCapacity, double maxLoadFactor)
            throws ClassNotFoundException, IOException {
        super(filename, id, initialCapacity, maxLoadFactor);
    }

    public synchronized void writeFile(String filename) throws IOException {
        super.writeFile(filename);
    }

    public synchronized String getString(int token) {
        return super.getString(token);
    }

    protected synchronized int putNextString(String value) {
        return super.putNextString(value);
    }

    protected synchronized void putString(int token, String value) {
        super.putString(token, value);
    }

    public synchronized int getLargestToken() {
        return super.getLargestToken();
    }
}
