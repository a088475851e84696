/*
 * Probe search result with no fields of its own; both constructors hand everything to the base
 * class, which stores and serializes name, key and timestamp.
 */
package com.melsaro.diagnostics.common.data.graph.query.search.result;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public class ProbeSearchResult extends NamedEntitySearchResult {
    public ProbeSearchResult(String name, EntityKey entityKey, long lastUpdated) {
        super(name, entityKey, lastUpdated);
    }

    public ProbeSearchResult(IWritable.DataIn input) throws IOException {
        super(input);
    }
}
