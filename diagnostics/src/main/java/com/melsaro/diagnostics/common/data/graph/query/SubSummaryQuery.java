/*
 * A subsummary query that adds nothing to the base Query except a version marker in its binary
 * form.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Map;

public class SubSummaryQuery extends Query {
	private static final long serialVersionUID = -8909879305264239869L;

	public SubSummaryQuery(IWritable.DataIn input) throws IOException {

		super(input);

		// Checks the version 1 marker that write puts after the base fields, so both must stay in
		// that order.
		input.readAndCheckVersion(this);

	}

	@Override
	public void write(IWritable.DataOut output) throws IOException {
		super.write(output);
		output.writeCycloneVersion(1);
	}

	public SubSummaryQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {

		super(request, actionParameter);
	}

	@Override
	protected String getQueryAction() {

		return "subsummary";
	}

}
