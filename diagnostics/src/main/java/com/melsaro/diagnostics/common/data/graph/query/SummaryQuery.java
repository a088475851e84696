/*
 * A summary query that may limit results to the top N entries by a metric. The map constructor
 * rejects topn as a request parameter and builds the TopN from the action properties through
 * extractTopN. The binary form stores a version marker and then the TopN.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.node.NodeDataFieldMatcher;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.io.IOException;
import java.util.Map;

public class SummaryQuery extends Query
{
    public static final String TOP_N_PARAMETER = "topn";
    public static final String TOP_N_METRIC_PARAMETER = "metric";

    private final TopN topN;

    public SummaryQuery(IWritable.DataIn input) throws IOException
    {
        super(input);
        
        // Comes after the base fields and before topN, the same order that write uses.
        input.readAndCheckVersion(this);
        
        topN = (TopN) WritableReader.read(input, null);
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);
        output.writeCycloneVersion(1);
        WritableReader.write(output, topN, "topN");
    }

    public SummaryQuery(Map<String, String> request,
                        QueryFactory.Param actionParameter)
            throws InvalidQueryException
    {
        super(request, actionParameter);

        // topn is accepted only as an action property; as a plain request parameter it raises
        // IllegalArgumentException rather than InvalidQueryException.
        if (null != request.get(TOP_N_PARAMETER))
        {
            throw new IllegalArgumentException("Unsupported request parameter " +
                                               TOP_N_PARAMETER + " on " + this);
        }

        topN = extractTopN(actionParameter.properties);
    }

    /**
     * Returns TopN.UNSPECIFIED unless topn is present, uses an equals match and parses to a
     * positive short; for example topn='10' with no metric property gives the top 10 by
     * DEFAULT_TOP_N_METRIC.
     */
    public static TopN extractTopN(Map<String, StringMatcher> actionParameters)
    {
        // A null map is rejected outright instead of being treated as having no parameters.
        if (null == actionParameters)
            throw new NullPointerException();

        TopN ret = TopN.UNSPECIFIED;

        StringMatcher matcher = actionParameters.get(TOP_N_PARAMETER);

        if (null != matcher)
        {
            // Any other match type is only logged, and the result stays UNSPECIFIED.
            if (matcher.getMatchType() != NodeDataFieldMatcher.Type.equals)
            {
                Loggers.QUERY.warning("Unsupported match type for " +
                                      TOP_N_PARAMETER + " parameter: " +
                                      matcher.getMatchType());
            }
            else
            {
                try
                {
                    // Text that is not a number, or is out of short range such as "40000", throws
                    // NumberFormatException and leaves the result UNSPECIFIED.
                    short topNValue = Short.parseShort(matcher.value);

                    // Zero and negative counts also leave the result UNSPECIFIED.
                    if (0 < topNValue)
                    {
                        StringMatcher metricMatcher =
                                actionParameters.get(TOP_N_METRIC_PARAMETER);

                        Metric topNMetric;

                        if (null == metricMatcher)
                        {
                            topNMetric = TopN.DEFAULT_TOP_N_METRIC;
                        }
                        else
                        {
                            topNMetric = Metric.getMetricFromProperty(
                                    metricMatcher.value);
                        }

                        ret = TopN.createTopN(topNValue, topNMetric);
                    }
                }
                catch (NumberFormatException nfe)
                {
                    // Leave returning TopN.UNSPECIFIED
                }
            }
        }

        return ret;
    }

    @Override
    protected String getQueryAction()
    {
        return "summary";
    }

    public TopN getTopN()
    {
        return topN;
    }
}
