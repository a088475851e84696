package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class GetThresholdsQuery extends Query
{
    private transient GroupBy groupBy;

    /**
     * Constructs thresholds query from the front end request parameters
     *
     * @param request query request parameters from front end
     * @param action query action parameter
     * @throws InvalidQueryException if bad query parameters are found
     */
    public GetThresholdsQuery(Map<String,String> request, QueryFactory.Param action) throws InvalidQueryException
    {
        super(request, action);
        validate();
    }

    /**
     * For query serialization
     * @param input source stream
     * @throws IOException on io error
     */
    public GetThresholdsQuery(IWritable.DataIn input) throws IOException {
        super(input);
        validate();
    }

    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);
    }

    public GroupBy getGroupBy()  { return groupBy; }

    public int getRequiredPrivilegeMask(ISymbolManager pool, SessionData sessionData)
    {
        return SessionData.VIEW_PRIV;
    }

    protected String getQueryAction() {
        return "get_thresholds";
    }

    private void validate() throws RuntimeException {
        // query path must contain only the groupby
        ArrayList<IQueryPathElement> queryPath = getPath();
        if ( null != queryPath  &&  queryPath.size() == 2 ) {
            try {
                groupBy = (GroupBy) getPath().get(GROUPBY_PATH_INDEX).getNodeData();
                if ( null == groupBy ) {
                    throw new RuntimeException("GetThresholdsQuery requires fully specified groupby element");
                }
            }
            catch (ClassCastException cce) {
                throw new RuntimeException("GetThresholdsQuery requires fully specified groupby element");
            }
        }
        else {
            throw new RuntimeException("GetThresholdsQuery requires query path to contain only a single element (groupby)");
        }
    }

}
