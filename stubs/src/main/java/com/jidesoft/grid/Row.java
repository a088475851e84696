/*
 * Stand-in for the JIDE Grids type of the same name (commercial part of JIDE, not in jide-oss and not
 * served by any registry): a row of a table (a property, for example).
 */
package com.jidesoft.grid;

public interface Row {
}
