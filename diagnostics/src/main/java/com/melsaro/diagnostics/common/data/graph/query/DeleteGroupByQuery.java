/*
 * Query for delete_groupby that requires CHANGE_PRIV. It can be built from a request, from a
 * stream, or directly from a path of query elements, and it adds only a version marker after the
 * base fields.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class DeleteGroupByQuery extends Query {

    public DeleteGroupByQuery(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
    }

    public DeleteGroupByQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
        super(request, actionParameter);
    }

    public DeleteGroupByQuery(ArrayList<IQueryPathElement> path) {
        // Passes null as the second base argument, so a query built from a path alone carries no
        // value there.
        super(path, null);
    }

    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        return SessionData.CHANGE_PRIV;
    }

    protected String getQueryAction() {
        return "delete_groupby";
    }
}
