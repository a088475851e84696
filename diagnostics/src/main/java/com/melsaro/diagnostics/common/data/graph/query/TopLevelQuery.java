package com.melsaro.diagnostics.common.data.graph.query;

import java.util.Map;

/**
 * This query causes the query engine to return only the top level that each
 * fragment belongs to.
 */
public class TopLevelQuery extends Query
{
    public TopLevelQuery(Map<String, String> properties, QueryFactory.Param actionParameter) throws InvalidQueryException
    {
        super(properties, actionParameter);

        // Uses the last path element and assumes the path is not empty.
        int last = getPath().size() - 1;

        String queryKey = getPath().get(last).getQueryKey();

        // Only fragment and fragmentarc paths are accepted.
        if (!queryKey.equals("fragment") && !queryKey.equals("fragmentarc"))
            throw new InvalidQueryException("TopLevelQuery can only be used for " + "FragmentData" + " or " + "FragmentArcData"
                    + " queries.");
    }

    @Override
    protected String getQueryAction()
    {
        return "top_level";
    }

}
