/*
 * Query for the app_contents action that adds no state of its own. Its stream constructor, request
 * constructor and write all defer to Query, so request parsing and the wire form are exactly the
 * base class's.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Map;

public class AppContentsQuery extends Query {
    public AppContentsQuery(IWritable.DataIn input) throws IOException {
        super(input);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
    }

    public AppContentsQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
        super(request, actionParameter);
    }

    protected String getQueryAction() {
        return "app_contents";
    }

}
