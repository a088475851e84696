/*
 * Query for delete_alert_rule that adds a metric type, held as a byte ordinal, and an entireWeek
 * flag to the base query. Both come either from the request map and action parameters or from a
 * versioned stream. The flag is written only for target releases 16 and later, and both values are
 * echoed into the action and query strings.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.Map;

public class DeleteAlertRuleQuery extends Query {

    private static final long serialVersionUID = -4143295074111532285L;
    /**
     * Serves both as the request key and as the field label when writing.
     */
    private static String ENTIRE_WEEK = "entireWeek";


    public boolean entireWeek = false;
    private final byte metricTypeOrdinal;

    public DeleteAlertRuleQuery(Map<String, String> request, QueryFactory.Param actionParams) throws InvalidQueryException {
        super(request, actionParams);
        // An absent parameter leaves the flag false, and any value other than true, in any letter
        // case, parses to false.
        if (request.get(ENTIRE_WEEK) != null) {
            this.entireWeek = Boolean.parseBoolean(request.get(ENTIRE_WEEK));
        }
        // Stored as a byte, and getMetricType indexes Metric.Type.values() with it, so the enum's
        // order fixes the value sent on the wire.
        this.metricTypeOrdinal = (byte) getMetricType(actionParams).ordinal();
    }

    /**
     * entireWeek is only in the stream from release 16; an older stream leaves it false.
     */
    public DeleteAlertRuleQuery(IWritable.DataIn input) throws IOException {
        super(input);
        byte version = input.readAndCheckVersion(this);
        this.metricTypeOrdinal = input.readByte();
        if (16 <= version) {
            this.entireWeek = input.readBoolean();
        }
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeVersion();
        output.writeByte(metricTypeOrdinal, "type");
        // This gate matches the version check in the stream constructor, so a reader below release
        // 16 never meets the extra boolean.
        if (output.getTargetRelease() >= 16) {
            output.writeBoolean(entireWeek, ENTIRE_WEEK);
        }
    }

    public Metric.Type getMetricType() {
        return Metric.Type.values()[metricTypeOrdinal];
    }

    @Override
    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        return SessionData.EXECUTE_PRIV;
    }

    @Override
    protected String getQueryAction() {
        return "delete_alert_rule";
    }

    @Override
    protected void addActionParameters(StringBuffer action) {
        super.addActionParameters(action);
        addMetricTypeOrdinalToAction(action, metricTypeOrdinal);
    }

    @Override
    protected void addQueryParameters(StringBuffer query) {
        super.addQueryParameters(query);
        // Appends, for example, &entireWeek=true after the base parameters.
        query.append("&")
                .append(ENTIRE_WEEK).append("=").append(entireWeek);
    }
}
