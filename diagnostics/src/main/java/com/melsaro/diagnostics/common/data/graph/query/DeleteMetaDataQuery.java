/*
 * Metadata query for delete_meta that requires a type property in its action parameters and needs
 * MODIFY_METADATA_PRIVILEGE. The type comes from the action parameters or from the stream after
 * the base fields. It is rebuilt into the action string together with the inherited
 * metricTypeOrdinal.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.Map;

public class DeleteMetaDataQuery extends MetaDataQuery {

    private final String type;

    public DeleteMetaDataQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
        super(request, actionParameter);
        String type = actionParameter.getPropertyValue("type");
        // A missing type fails construction, so every instance built from a request has a non-null
        // type.
        if (null == type) throw new InvalidQueryException("The 'type' parameter on '" + getQueryAction() + "' action is missing");
        this.type = type;
    }

    public DeleteMetaDataQuery(IWritable.DataIn in) throws IOException {
        super(in);
        in.readAndCheckVersion(this);
        type = in.readAnyString();
    }

    protected String getQueryAction() {
        return "delete_meta";
    }

    @Override
    protected void addActionParameters(StringBuffer action) {
        super.addActionParameters(action);
        // A comma is added only when the base already wrote something. For example, an empty base
        // with type X and ordinal 2 yields type='X',metricType='2'.
        if (action.length() > 0) {
            action.append(",");
        }
        action.append("type").append("='");
        action.append(type).append("',");
        action.append("metricType").append("='");
        action.append(metricTypeOrdinal).append('\'');
    }

    public String getType() {
        return type;
    }


    public void write(IWritable.DataOut out) throws IOException {
        super.write(out);
        out.writeCycloneVersion(1);
        out.writeAnyString(type, "type");
    }

    /**
     * The privilege mask needed for this query is MODIFY_METADATA_PRIVILEGE.
     */
    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        return MODIFY_METADATA_PRIVILEGE;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("DeleteMetaDataQuery[");
        buf.append(type).append(',');
        // Indexes Metric.Type.values() with the stored ordinal, so an ordinal outside the enum's
        // range throws here.
        buf.append(Metric.Type.values()[metricTypeOrdinal]);
        buf.append(')');
        return buf.toString();
    }
}
