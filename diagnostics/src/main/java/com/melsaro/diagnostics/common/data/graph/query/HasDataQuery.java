/*
 * Query with action name hasdata. When built from a front-end request it requires the runId and
 * transactionName properties but stores neither, and its stream form is the base query plus a
 * version marker.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class HasDataQuery extends Query{

    public final static String RUN_ID_PROPERTY = "runId";

	/**
	 * Builds directly from a time range and path, without the property checks of the request
	 * constructor.
	 */
	public HasDataQuery(QueryTimeRange timeRange, ArrayList<IQueryPathElement> path)
	{
		super(timeRange,path);
	}

    public HasDataQuery(Map<String,String> request, QueryFactory.Param actionParameter, ArrayList<IQueryPathElement> queryPathElements) throws InvalidQueryException {
        super(request, actionParameter, queryPathElements);

        // Each missing property raises InvalidQueryException, with runId checked first.
        String runId = actionParameter.getPropertyValue(RUN_ID_PROPERTY);
        if (runId == null)
            throw new InvalidQueryException("runId must be specified for hasData query.");

        String transactionName = actionParameter.getPropertyValue("transactionName");
        if (transactionName == null)
            throw new InvalidQueryException("transactionName must be specified for hasData query.");
    }

    public HasDataQuery(IWritable.DataIn input) throws IOException {
        super(input);
        input.readAndCheckVersion(this);
    }

    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
        output.writeCycloneVersion(1);
    }
	
	@Override
	protected String getQueryAction() {
		return "hasdata";
	}
}
