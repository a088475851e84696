/*
 * Requests alert events under the action name "get_alert_events". It adds no parameters of its own
 * and asks only for view privilege.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.Map;

public class GetAlertEventsQuery extends Query {
    public GetAlertEventsQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
        super(request, actionParameter);
    }

    public GetAlertEventsQuery(IWritable.DataIn input) throws IOException {
        super(input);
        // Reads the version marker that write emits after the base fields, so the two must keep
        // the same order and version for a round trip to work.
        input.readAndCheckVersion(this);
    }

    @Override
    protected String getQueryAction() {
        return "get_alert_events";
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
    }

    @Override
    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        return SessionData.VIEW_PRIV;
    }
}
