/*
 * Query for the check_access action that carries no fields of its own and raises the required
 * privilege to SYSTEM_PRIV. The no-argument constructor builds one without a request map, leaving
 * base state to Query's defaults.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.Map;

public class CheckAccessQuery extends Query {


    public CheckAccessQuery(IWritable.DataIn input) throws IOException {
        super(input);
    }
    public CheckAccessQuery () {
    }

    public CheckAccessQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
        super(request, actionParameter);
    }

    /**
     * The privilege mask needed for this query is SYSTEM_PRIV.
     */
    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        return SessionData.SYSTEM_PRIV;
    }

    protected String getQueryAction() {
        return "check_access";
    }
}
