/*
 * Query with action name granularities that adds only a version marker, written as 1, to the base
 * query's request parsing and stream form.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Map;

public class GranularitiesQuery extends Query 
{
	public GranularitiesQuery(Map<String, String> request, QueryFactory.Param actionParameter)
			throws InvalidQueryException {
		super(request, actionParameter);
	}
	
	public GranularitiesQuery(IWritable.DataIn input) throws IOException {
		super(input);
        // Must mirror write: the version check follows the base fields.
        input.readAndCheckVersion(this);
	}

	public void write(IWritable.DataOut output) throws IOException {
		super.write(output);
        output.writeCycloneVersion(1);
	}

	@Override
	protected String getQueryAction() {
		return "granularities";
	}

}
