package com.melsaro.diagnostics.common.util.symboltable;

import cern.colt.function.IntProcedure;
import cern.colt.map.OpenIntObjectHashMap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * This is a reverse symbol table, for managing allocation of symbols for a series of strings.  It is not
 * synchronized; for concurrent use consider the safe versions (SafeStringSymbolTable) or the generational versions
 * (StringSymbolTableGen).
 */
public class StringSymbolTable implements IStringSymbolTable {

    /**
     * An id of zero means "use the default", so a table can never keep id 0 through the
     * constructor.
     */
    protected static final int DEFAULT_ID = -1;
    protected static final int DEFAULT_INITIAL_CAPACITY = 5000;

    /**
     * The minimum load factor of zero keeps the map from shrinking when entries are removed.
     */
    protected static final double MIN_LOAD_FACTOR = 0.0;
    /**
     * Passed to the map as its upper bound; for example 5000 entries at 0.51 means the map grows
     * when about 2550 slots are in use.
     */
    protected static final double DEFAULT_MAX_LOAD_FACTOR = .51;

    private OpenIntObjectHashMap backingMap;
    private int largestToken;
    private int id;
    private int capacityHint;
    private double maxLoadFactorHint;

    /**
     * Default constructor
     */
    public StringSymbolTable() {
        this(0, 0, 0);
    }

    /**
     * Constructor providing an explicit id #
     *
     * @param id
     */
    public StringSymbolTable(int id) {
        this(id, 0, 0);
    }

    /**
     * Constructor providing an explicit id against an initial capacity
     *
     * @param id
     * @param initialCapacity
     */
    public StringSymbolTable(int id, int initialCapacity) {
        this(id, initialCapacity, 0);
    }

    /**
     * Constructor to load from a file
     *
     * @param filename
     *
     * @throws ClassNotFoundException
     * @throws IOException
     */
    public StringSymbolTable(String filename) throws ClassNotFoundException, IOException {
        this(filename, 0, 0, 0);
    }

    /**
     * Constructor to load from a file providing an explicit id #
     *
     * @param filename
     * @param id
     *
     * @throws ClassNotFoundException
     * @throws IOException
     */
    public StringSymbolTable(String filename, int id) throws ClassNotFoundException, IOException {
        this(filename, id, 0, 0);
    }

    /**
     * Constructor to load from a file providing an explicit id # against an initial capacity
     *
     * @param filename
     * @param id
     * @param initialCapacity
     *
     * @throws ClassNotFoundException
     * @throws IOException
     */
    public StringSymbolTable(String filename, int id, int initialCapacity)
            throws ClassNotFoundException, IOException {
        this(filename, id, initialCapacity, 0);
    }

    /**
     * Constructor providing an explicit id against an initial capacity against a max load factor. Zero values
     * select the defaults.
     *
     * @param id
     * @param initialCapacity
     * @param maxLoadFactor
     */
    public StringSymbolTable(int id, int initialCapacity, double maxLoadFactor) {
        // Zero means "use the default" for every parameter; negative values are passed through
        // unchanged.
        if (initialCapacity == 0) {
            initialCapacity = DEFAULT_INITIAL_CAPACITY;
        }
        if (maxLoadFactor == 0) {
            maxLoadFactor = DEFAULT_MAX_LOAD_FACTOR;
        }
        if (id == 0) {
            id = DEFAULT_ID;
        }
        setID(id);
        setCapacityHint(initialCapacity);
        setMaxLoadFactorHint(maxLoadFactor);
        // Tokens start at 1, because putNextString pre-increments before it stores.
        largestToken = 0;

        backingMap = new OpenIntObjectHashMap(getCapacityHint(), MIN_LOAD_FACTOR, getMaxLoadFactorHint());
    }

    /**
     * Constructor to load from a file providing an explicit id # against an initial capacity against a max load
     * factor
     *
     * @param filename
     * @param id
     * @param initialCapacity
     * @param maxLoadFactor
     *
     * @throws ClassNotFoundException
     * @throws IOException
     */
    public StringSymbolTable(String filename, int id, int initialCapacity, double maxLoadFactor)
            throws ClassNotFoundException, IOException {
        // Builds an empty table first; readFile then replaces the id, largestToken and map with
        // the file's contents.
        this(id, initialCapacity, maxLoadFactor);
        if (filename == null) {
            throw new NullPointerException("Invalid null filename");
        }
        readFile(filename);
    }

    /**
     * Read the file
     *
     * @param filename
     *
     * @throws ClassNotFoundException
     * @throws IOException
     */
    protected void readFile(String filename) throws ClassNotFoundException, IOException {

        FileInputStream f = new FileInputStream(filename);
        ObjectInputStream s = new ObjectInputStream(f);

        // Must read in the same order writeFile writes: id, largest token, then the map.
        this.id = (Integer) s.readObject();
        this.largestToken = (Integer) s.readObject();
        // The map loaded here comes from the file, not from the capacity and load hints set by the
        // constructor, so those hints may not describe it.
        backingMap = (OpenIntObjectHashMap) s.readObject();

        // A read failure before this line leaves both streams open.
        s.close();
        f.close();
    }

    /**
     * Writes the file
     *
     * @param filename
     *
     * @throws IOException
     */
    public void writeFile(String filename) throws IOException {

        FileOutputStream f = new FileOutputStream(filename);
        ObjectOutputStream s = new ObjectOutputStream(f);

        // This order defines the file format that readFile expects.
        s.writeObject(new Integer(getID()));
        s.writeObject(new Integer(getLargestToken()));
        s.writeObject(getBackingMap());

        s.close();
        f.close();
    }

    /**
     * Returns the string for the specified token
     *
     * @param token
     *
     * @return the string for the specified token
     */
    public String getString(int token) {

        // Null for a token that was never assigned.
        return (String) backingMap.get(token);
    }


    /**
     * No-intelligence put, just bump everything up by one. if that token exists, just kick it out. No safety here
     *
     * @param value
     *
     * @return next token used
     */
    protected int putNextString(String value) {
        // Overwrites any string already held under the next token, for example one placed there by
        // putString.
        int token = ++largestToken;
        backingMap.put(token, value);
        return token;
    }

    protected void putString(int token, String value) {
        backingMap.put(token, value);
        // Keeps largestToken as the maximum ever used, so later putNextString calls never reuse a
        // token below it.
        if (token > largestToken) {
            largestToken = token;
        }
    }

    /**
     * Returns the table id
     *
     * @return the table id
     */
    public int getID() {
        return this.id;
    }

    /**
     * Sets the table id
     *
     * @param newID the table id
     */
    private void setID(int newID) {
        this.id = newID;
    }

    public int getCapacityHint() {
        return (capacityHint);
    }

    private void setCapacityHint(int capacity) {
        capacityHint = capacity;
    }

    public double getMaxLoadFactorHint() {
        return (maxLoadFactorHint);
    }

    private void setMaxLoadFactorHint(double maxLoadFactor) {
        maxLoadFactorHint = maxLoadFactor;
    }

    /**
     * Returns the max element
     *
     * @return the max element
     */
    public int getLargestToken() {
        return this.largestToken;
    }

    protected OpenIntObjectHashMap getBackingMap() {
        return backingMap;
    }

    /**
     * For testing
     *
     * @param args
     *
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        System.out.println("Dumping table from: " + args[0]);
        StringSymbolTable table = new StringSymbolTable(args[0]);
        System.out.println(table.toString());
    }

    /**
     * For debugging
     */
    public String toString() {
        final StringBuilder sbuf = new StringBuilder("String symbol table: " + getID() + "\n");
        backingMap.forEachKey(new IntProcedure() {
            public boolean apply(int i) {
                // Entries appear in hash order, not in token order.
                String symbol = (String) backingMap.get(i);
                sbuf.append("  " + i + "   ->   " + symbol + "\n");
                return (true);
            }
        });
        return (sbuf.toString());
    }
}
