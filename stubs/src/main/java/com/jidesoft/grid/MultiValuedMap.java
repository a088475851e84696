/*
 * Stand-in for the JIDE type of the same name (commercial library, not served by any registry): a map from
 * each key to the list of values added under it.
 */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiValuedMap {

    private final Map map = new HashMap();

    /**
     * Appends the value to the list of the key.
     */
    public void add(Object key, Object value) {
        List values = (List) map.get(key);
        if (values == null) {
            values = new ArrayList();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * Removes one value from the list of the key; a key left with no value is removed.
     */
    public void remove(Object key, Object value) {
        List values = (List) map.get(key);
        if (values != null) {
            values.remove(value);
            if (values.isEmpty()) {
                map.remove(key);
            }
        }
    }

    /**
     * Removes the key and all its values.
     */
    public void remove(Object key) {
        map.remove(key);
    }

    public void clear() {
        map.clear();
    }

    /**
     * @return the values of the key in the order added, or null when the key has none
     */
    public List getValues(Object key) {
        return (List) map.get(key);
    }
}
