/*
 * Builds an entity-contents query from a request map. It takes an optional boolean "full" flag and
 * adds that flag as an extra parameter after the ones the base query renders.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Map;

/**
 * query used to obtain the descendants of a node
 */
public class EntityContentsQuery extends Query  {

	public final String ENTITY_CONTENTS_FULL = "full";

    private static final long serialVersionUID = -7981918428431483795L;

    /**
     * Stays false when the request has no "full" entry, and Boolean.parseBoolean turns any value
     * other than a case-insensitive "true" into false.
     */
    public boolean doFull = false;
    
    
    public EntityContentsQuery(IWritable.DataIn input) throws IOException {
        super(input);
    }
    

    @Override
    public void write(IWritable.DataOut output) throws IOException {
        super.write(output);
 
    }
    
    public EntityContentsQuery(Map<String, String> request, QueryFactory.Param actionParameter)
            throws InvalidQueryException  {
        super(request, actionParameter);
    
        if( request.get( ENTITY_CONTENTS_FULL ) != null ){
        	doFull = Boolean.parseBoolean( request.get( ENTITY_CONTENTS_FULL ) );
        }
    }

    @Override
    protected String getQueryAction() {
        return "entity_contents";
    }

    @Override
    protected void addQueryParameters(StringBuffer query) {
        super.addQueryParameters(query);
        // Example: with doFull true, this appends "&full=true" after whatever parameters the base
        // class has already written.
        query.append("&").append( ENTITY_CONTENTS_FULL).append("=").append( doFull);
        
       
    }
}
