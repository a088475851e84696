/*
 * Base for search results that carry a name, an entity key and a last-updated time, all fixed at
 * construction. The stream constructor reads the three fields in the same order that write emits
 * them. Subclasses that add fields must therefore write them after super.write and read them after
 * super(input).
 */
package com.melsaro.diagnostics.common.data.graph.query.search.result;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * Most search results have common fields:
 * name and entity key
 */
public abstract class NamedEntitySearchResult implements IWritable {
    private final String name;
    private final EntityKey entityKey;
    private final long lastUpdated;

    public NamedEntitySearchResult(String name, EntityKey entityKey, long lastUpdated) {
        this.name = name;
        this.entityKey = entityKey;
        this.lastUpdated = lastUpdated;
    }

    public NamedEntitySearchResult(DataIn input) throws IOException {
        name = input.readAnyString();
        // The key is read through the shared writable reader and then cast, so the stream must
        // hold an EntityKey at this point or the cast fails.
        entityKey = (EntityKey) WritableReader.read(input, null);
        lastUpdated = input.readLong();
    }

    public String getName() {
        return name;
    }

    public EntityKey getEntityKey() {
        return entityKey;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public Class<?> getWritableClass() {
        return getClass();
    }

    public void write(DataOut output) throws IOException {
        output.writeAnyString(getName(), "name");
        WritableReader.write(output, getEntityKey(), "entitykey");
        output.writeLong(getLastUpdated(), "lastupdated");
    }
}
