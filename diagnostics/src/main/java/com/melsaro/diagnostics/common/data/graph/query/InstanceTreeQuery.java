/*
 * Defines the query behind the "tree" action; it adds no fields of its own, so its binary form is
 * the base query fields followed by a version marker of 1, and the read constructor checks that
 * marker right after reading the base fields.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Map;

public class InstanceTreeQuery extends Query
{


  public InstanceTreeQuery(IWritable.DataIn input) throws IOException
  {
    super(input);
    input.readAndCheckVersion(this);
  }

  @Override
  public void write(IWritable.DataOut output) throws IOException
  {
    super.write(output);
    output.writeCycloneVersion(1);
  }

  public InstanceTreeQuery(Map<String, String> request, QueryFactory.Param actionParameter)
      throws InvalidQueryException {
    super(request, actionParameter);
  }

  @Override
  protected String getQueryAction() {
    return "tree";
  }
}
