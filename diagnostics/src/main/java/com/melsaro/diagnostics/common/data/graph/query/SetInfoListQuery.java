/*
 * Adds a delete flag, read from the "nii_del" property, to a set-info query. The flag goes back
 * into the query string only when true, and the action name becomes "set_info_list".
 */
package com.melsaro.diagnostics.common.data.graph.query;

import java.util.Map;

/**
 * Query for setting an NII on an object in the node graph
 */
public class SetInfoListQuery extends SetInfoQuery {

    public static final String NII_DEL_PARAM = "nii_del";

    private final boolean delete;

    public SetInfoListQuery(Map<String,String> properties, QueryFactory.Param action) throws InvalidQueryException {
        super(properties, action);
        String deleteStr = properties.get(NII_DEL_PARAM);
        // parseBoolean gives false for a missing value or any text other than "true" (ignoring
        // case), so a delete has to be requested explicitly.
        this.delete = Boolean.parseBoolean(deleteStr);
    }

    public boolean isDelete() {
        return delete;
    }


    @Override
    protected void addQueryParameters(StringBuffer query) {
        super.addQueryParameters(query);
        // Only a true flag is appended, because an absent parameter already reads as false in the
        // constructor.
        if(delete) {
            query.append("&").append(NII_DEL_PARAM).append("=").append("true");
        }
    }

    @Override
    protected String getQueryAction() {
        return "set_info_list";
    }
}
