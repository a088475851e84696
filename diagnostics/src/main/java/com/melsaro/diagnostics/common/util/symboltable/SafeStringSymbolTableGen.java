/*
 * Extends StringSymbolTableGen by making the token lookup, allocation and update methods and the
 * generation-map accessor synchronized on this generator. It also returns a SafeStringSymbolTable
 * from createBackingTable, so tables made through that hook lock their own reads and writes. The
 * constructors only forward their arguments, and getString, writeFile and getLargestToken forward
 * without taking this generator's lock.
 */
package com.melsaro.diagnostics.common.util.symboltable;

import java.io.IOException;
import java.util.HashMap;

/**
 * Synchronized variant of StringSymbolTableGen, backed by SafeStringSymbolTable.
 */
public class SafeStringSymbolTableGen extends StringSymbolTableGen {
    public SafeStringSymbolTableGen() {
        super();
    }

    public SafeStringSymbolTableGen(int id) {
        super(id);
    }

    public SafeStringSymbolTableGen(int id, int initialCapacity) {
        super(id, initialCapacity);
    }

    public SafeStringSymbolTableGen(String filename) throws ClassNotFoundException, IOException {
        super(filename);
    }

    public SafeStringSymbolTableGen(String filename, int id) throws ClassNotFoundException, IOException {
        super(filename, id);
    }

    public SafeStringSymbolTableGen(String filename, int id, int initialCapacity)
            throws ClassNotFoundException, IOException {
        super(filename, id, initialCapacity);
    }

    public SafeStringSymbolTableGen(int id, int initialCapacity, double maxLoadFactor) {
        super(id, initialCapacity, maxLoadFactor);
    }

    public SafeStringSymbolTableGen(String filename, int id, int initialCapacity, double maxLoadFactor)
            throws ClassNotFoundException, IOException {
        super(filename, id, initialCapacity, maxLoadFactor);
    }

    /**
     * Passes id, capacity and load factor straight to SafeStringSymbolTable, whose superclass
     * constructor swaps zeros for DEFAULT_ID, 5000 and 0.51.
     */
    protected StringSymbolTable createBackingTable(int id, int initialCapacity, double maxLoadFactor) {
        return new SafeStringSymbolTable(id, initialCapacity, maxLoadFactor);
    }

    protected synchronized HashMap getGenerationMap() {
        return super.getGenerationMap();
    }

    /**
     * getToken, lookupToken, updateToken and getGenerationMap all lock this generator, so calls
     * among them on one instance run one at a time.
     */
    public synchronized int getToken(String value) throws NullPointerException {
        return super.getToken(value);
    }

    public synchronized Integer lookupToken(String value) {
        return super.lookupToken(value);
    }

    public synchronized void updateToken(int token, String string)
            throws IllegalArgumentException, NullPointerException {
        super.updateToken(token, string);
    }

    public String getString(int token) {
        return super.getString(token);
    }

    public void writeFile(String fileName) throws IOException {
        super.writeFile(fileName);
    }

    public int getLargestToken() {
        return super.getLargestToken();
    }
}
