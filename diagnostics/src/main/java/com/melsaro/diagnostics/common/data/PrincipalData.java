/*
 * Collects principal strings in insertion order in a list that serializes with the object;
 * duplicates and nulls are kept, and iterator walks the list itself.
 */
package com.melsaro.diagnostics.common.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrincipalData implements Serializable {
    private static final long serialVersionUID = 8211474315977409508L;

    private final List<String> principals = new ArrayList<String>();

    public void addPrincipal(final String principal) {
        principals.add(principal);
    }

    public Iterator<String> iterator() {
        return principals.iterator();
    }
}
