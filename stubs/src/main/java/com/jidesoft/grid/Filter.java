/*
 * Stand-in for the JIDE Grids type of the same name (commercial library, not served by any registry): a named
 * filter that can be switched on and off and decides whether a value is filtered out.
 */
package com.jidesoft.grid;

public interface Filter {

    String getName();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    /**
     * @return true when the value is filtered out (hidden)
     */
    boolean isValueFiltered(Object value);
}
