/*
 * Search result for an application that adds a path string to the shared name, entity key and
 * last-updated time. The path is written after the base fields and read back in the same place.
 */
package com.melsaro.diagnostics.common.data.graph.query.search.result;

import com.melsaro.diagnostics.common.data.graph.EntityKey;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;

/**
 * Result for an application search
 */
public class ApplicationSearchResult extends NamedEntitySearchResult {
    private final String appPath;

    public ApplicationSearchResult(
        String name,
        EntityKey entityKey,
        String appPath, long lastUpdated
    ) {
        super(name, entityKey, lastUpdated);
        this.appPath = appPath;
    }

    public ApplicationSearchResult(IWritable.DataIn input) throws IOException {
        super(input);
        // The path must be read after super(input) so that the read order matches write, which
        // appends the path after the base fields.
        this.appPath = input.readAnyString();
    }

    public String getAppPath() {
        return appPath;
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeAnyString(appPath, "apppath");
    }
}
