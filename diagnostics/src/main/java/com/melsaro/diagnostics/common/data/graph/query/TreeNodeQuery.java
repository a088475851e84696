/*
 * A node query with no fields of its own: constructors forward to Query, and the binary form adds
 * only a version marker after the base fields.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class TreeNodeQuery extends Query
{
	/**
	 * No-argument constructor, reachable only from subclasses and this package.
	 */
	protected TreeNodeQuery()
    {
    }

	/**
	 * Builds a query from toCopy with the given path; the copying is done by Query.
	 */
	protected TreeNodeQuery(ArrayList<IQueryPathElement> path,
                            TreeNodeQuery toCopy)
	{
		super(path, toCopy);
	}

	public TreeNodeQuery(Map<String, String> request,
	                     QueryFactory.Param actionParameter)
	        throws InvalidQueryException
	{
		super(request, actionParameter);
	}

    public TreeNodeQuery(IWritable.DataIn input) throws IOException
    {
        super(input);
    
        input.readAndCheckVersion(this);
    }
    
    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);
    
        // Must match the readAndCheckVersion call in the DataIn constructor, which reads this
        // marker after the base fields.
        output.writeCycloneVersion(1);
    }
	
	@Override
	public String getQueryAction()
	{
		return "node";
	}

}
