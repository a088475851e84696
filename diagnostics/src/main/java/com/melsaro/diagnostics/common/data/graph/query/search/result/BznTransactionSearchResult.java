/*
 * Search result kind with no fields of its own. Both constructors pass straight to the base class,
 * so it is written and read exactly as a name, key and timestamp.
 */
package com.melsaro.diagnostics.common.data.graph.query.search.result;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

public class BznTransactionSearchResult extends NamedEntitySearchResult {
    public BznTransactionSearchResult(String name, EntityKey entityKey, long lastUpdated) {
        super(name, entityKey, lastUpdated);
    }

    public BznTransactionSearchResult(IWritable.DataIn input) throws IOException {
        super(input);
    }
}
