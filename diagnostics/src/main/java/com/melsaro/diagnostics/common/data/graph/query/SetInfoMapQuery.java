package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.node.NIIKey;

import java.util.Map;

/**
 * Set the info of the NII to a map, rather than a String list
 */
public class SetInfoMapQuery extends SetInfoQuery {

    public SetInfoMapQuery(Map<String,String> properties, QueryFactory.Param action) throws InvalidQueryException {
        super(properties, action);
    }

    @Override
    protected String getQueryAction() {
        return "set_info_map";
    }

    /**
     * Overwrites the inherited infoValue with the map's string form, so the last call wins.
     */
    public void setInfoMap(Map<String,String> infoMap) {
        infoValue = NIIKey.infoMapToString(infoMap);
    }

}
