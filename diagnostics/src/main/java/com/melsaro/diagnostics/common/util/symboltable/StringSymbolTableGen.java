package com.melsaro.diagnostics.common.util.symboltable;

import cern.colt.function.IntObjectProcedure;
import cern.colt.map.OpenIntObjectHashMap;

import java.io.IOException;
import java.util.HashMap;

/**
 * Two-way table between strings and tokens. The backing table maps token to string, and
 * generationMap maps string to token. Every insert in this class writes to both so each stays the
 * inverse of the other.
 */
public class StringSymbolTableGen implements IStringSymbolTableGen
{
  private StringSymbolTable backingTable = null;
  /**
   * Null until getGenerationMap() first needs it, so readFile() and getString() alone never build
   * it.
   */
  private HashMap generationMap;

  /**
   * Default, unnamed, empty SymbolTable.
   */
  public StringSymbolTableGen() {
    this(0, 0, 0);
  }
  
  /**
   * Default, empty SymbolTable with an identifier.
   * @param id The SymbolTable's identifier.
   */
  public StringSymbolTableGen(int id) {
    this(id, 0, 0);
  }
  
  /**
   * Default, empty SymbolTable with an identifier and
   * with a non-tuned hint for the number of elements
   * in the table.
   * @param id the SymbolTable's identifier
   * @param initialCapacity the hint for the number of elements
   * in the table.
   */
  public StringSymbolTableGen(int id, int initialCapacity) {
    this(id, initialCapacity, 0);
  }

  /**
   * SymbolTable with contents taken from <code>filename</code>.
   * @param filename the filename to read the DB from.
   * @throws IOException if the input stream cannot be opened.
   * @throws ClassNotFoundException if a class cannot be loaded.
   */
  public StringSymbolTableGen(String filename) throws ClassNotFoundException, IOException {
    this(filename, 0, 0, 0);
  }
  
  /**
   * SymbolTable with contents taken from <code>filename</code>.
   * @param filename the filename to read the DB from.
   * @param id the SymbolTable's identifier.
   * @throws IOException if the input stream cannot be opened.
   * @throws ClassNotFoundException if a class cannot be loaded.
   */
  public StringSymbolTableGen(String filename, int id) throws ClassNotFoundException, IOException {
    this(filename, id, 0, 0);
  }
  
  /**
   * SymbolTable with contents taken from <code>filename</code>.
   * @param filename the filename to read the DB from.
   * @param id the SymbolTable's identifier.
   * @param initialCapacity minimum number of cells desired in the 
   *   table; typically a prime, but other numbers can also be passed. 
   * @throws IOException if the input stream cannot be opened.
   * @throws ClassNotFoundException if a class cannot be loaded.
   */
  public StringSymbolTableGen(String filename, int id, int initialCapacity)
    throws ClassNotFoundException, IOException
  {
    this(filename, id, initialCapacity, 0);
  }
  
  /**
   * The real c'tor for an empty SymbolTable
   * @param id the SymbolTable's identifier.
   * @param initialCapacity minimum number of cells desired in the 
   *   table; typically a prime, but other numbers can also be passed.
   * @param maxLoadFactor desired load factor for the table (between 0.0 and 1.0).
   */
  public StringSymbolTableGen(int id, int initialCapacity, double maxLoadFactor) {
    backingTable = createBackingTable(id, initialCapacity, maxLoadFactor);
    generationMap = null;
  }
  
  /**
   * The real c'tor for a SymbolTable populated from the given filename.
   * @param filename the filename to read the DB from.
   * @param id the SymbolTable's identifier.
   * @param initialCapacity minimum number of cells desired in the 
   *   table; typically a prime, but other numbers can also be passed.
   * @param maxLoadFactor desired load factor for the table (between 0.0 and 1.0).
   * @throws IOException if the input stream cannot be opened.
   * @throws ClassNotFoundException if a class cannot be loaded.
   */
  public StringSymbolTableGen(String filename, int id, int initialCapacity, double maxLoadFactor)
    throws ClassNotFoundException, IOException
  {
    backingTable = createBackingTable(id, initialCapacity, maxLoadFactor);
    // Reset before readFile() fills the backing table, so the reverse map built later on first use
    // includes the file's entries.
    generationMap = null;
    
    // copy the contents of the given file
    backingTable.readFile(filename);
  }

  /**
   * Creates the backing table; may be overridden in subclasses.
   * @param id id of the new SymbolTable.
   * @param initialCapacity minimum number of cells desired in the 
   *   table; typically a prime, but other numbers can also be passed.
   * @param maxLoadFactor desired load factor for the table (between 0.0 and 1.0).
   */
  protected StringSymbolTable createBackingTable(int id, int initialCapacity, double maxLoadFactor) {
    // Called from the constructors, so an override runs before the subclass's own field
    // initializers and constructor body.
    return new StringSymbolTable(id, initialCapacity, maxLoadFactor);
  }
  
  /**
   * Returns the string-to-token map, building it from the backing
   * table on first use.
   */
  protected HashMap getGenerationMap() {
    if (generationMap == null) {
      buildGenerationMap();
    }    
    return generationMap;
  }
  
  private void buildGenerationMap() {
    // Sized with the same capacity and load-factor hints as the backing table.
    generationMap = new HashMap(backingTable.getCapacityHint(), (float)
                                backingTable.getMaxLoadFactorHint());
    
    OpenIntObjectHashMap backingMap = backingTable.getBackingMap();
    // Each (token, string) pair is stored as (string, token). If one string appears under two
    // tokens, the pair visited last wins.
    backingMap.forEachPair(new IntObjectProcedure() {
      public boolean apply(int first, Object second) {
        generationMap.put(second, first);
        return true;
      }
    });

  }
  /**
   * Get the token to a String, adding the String to the table
   * if necessary.
   * 
   * @param value the value to add or get the token for.
   *   Cannot be <code>null</code>.
   * @return the token (int) associated with the given value.
   * @throws NullPointerException if <code>value</code> is
   *   <code>null</code>.
   */
  public int getToken(String value) throws NullPointerException {
    if (value == null) {
      throw new NullPointerException("Can't insert null into symbol table");
    }
    int token;
    // Only strings missing from the reverse map reach putNextString(), so repeated calls with an
    // equal string return the same token.
    Integer otoken = (Integer) getGenerationMap().get(value);
    if (otoken == null) {
      token = backingTable.putNextString(value);
      // Record the new pair in the reverse map as well, or the next call would add the string
      // again.
      getGenerationMap().put(value, token);
    } else {
      token = otoken.intValue();
    }
    return token;
  }
  
  /**
   * Lookup a token for the given string.
   * @param value the string to lookup. <code>null</code> is allowed;
   *   it's really the same as a failed lookup.
   * @return the associated token or <code>null</code> if the string
   *   is not in the table.
   */
  public Integer lookupToken(String value) {
    // HashMap accepts a null key, so a null string is simply a miss.
    return (Integer) getGenerationMap().get(value);
  }
  
  /**
   * Updates what the token represents in the string table,
   * or uses the token for the given String.
   * 
   * @param token int value
   * @param string string value
   * @throws IllegalArgumentException if we have an inconsistency.
   * @throws NullPointerException if <code>string</code> is
   *   <code>null</code>.
   */
  public void updateToken(int token, String string)
    throws IllegalArgumentException, NullPointerException
  {
    if (string == null) {
      throw new NullPointerException("Can't insert null into symbol table");
    }

    // if string already stored at the token, or string already stored
    // for a different token, do not allow.
    String existingString = backingTable.getString(token);
    
    // There are three outcomes. If the token already holds this string, nothing changes. If the
    // token holds a different string, or the token is free but the string has another token, this
    // throws. Only a free token with a new string is stored.
    if (existingString != null) {
      if (existingString.equals(string)) {
        // they wanted to update the same token with the same string
        return;
      } else {
        // WE HAVE TO FAIL ON THIS
        _throwConflict(token, string, -1, existingString);
      }
    } else {
      // See if the string already exists in the map
      Integer existingToken = lookupToken(string);
      if (existingToken != null) {
        _throwConflict(token, string, existingToken.intValue(), null);
      } 
    }
    
    // ok to update
    backingTable.putString(token, string);
    // The backing table is written first, then the reverse map, keeping both in step.
    getGenerationMap().put(string, token);
  }

  /**
   * Builds the conflict message for updateToken() and throws it
   * as an IllegalArgumentException.
   */
  private void _throwConflict(int token, String string, int existingToken, String existingString) {
    // For example, updateToken(5,"a") when token 5 holds "b" gives "updateToken(5,a) conflicts
    // with (5,b)".
    String mesg = "updateToken(" + token + "," + string + ") conflicts with";
    if (existingString != null) {
      mesg += (" (" + token + "," + existingString + ")");
    } else {
      mesg += (" (" + existingToken + "," + string + ")");
    }
    throw new IllegalArgumentException(mesg);
  }

  /**
   * Return this symbol table's identifier
   * @return this symbol table's identifier
   */
  public int getID() {
    return backingTable.getID();
  }

  /**
   * Get the String value for a token.
   * @param token the token to get the string for
   * @return the associated value or <code>null</code> if none
   *   exists for that token.
   */
  public String getString(int token) {
    return backingTable.getString(token);
  }


  /**
   * Return the largest int used in this symbol table.
   */
  public int getLargestToken() {
    return backingTable.getLargestToken();
  }
  
  /**
   * Write this symbol table to the given filename
   * @param fileName the filename to write the symbol table to.
   */
  public void writeFile(String fileName) throws IOException {
    // Only the backing table is written; the reverse map is rebuilt from it after loading.
    backingTable.writeFile(fileName);
  }
}
