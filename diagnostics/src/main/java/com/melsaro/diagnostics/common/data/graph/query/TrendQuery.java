/*
 * A trend query for one Metric.Type, with options to skip tree lookups and to export up to a given
 * number of trend points. The map constructor reads the required type action property and the
 * skipTree and trendExportPoints request parameters, and addActionParameters and
 * addQueryParameters write them back as text. Only the metric type is in the binary form, so the
 * skip and export settings keep their defaults in a query read from DataIn.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.io.IWritable;

import java.io.IOException;
import java.util.Map;

public class TrendQuery extends Query
{
    private boolean skipTrees = false;

    private boolean exportDataTrend = false;
    
    private int maxExportTrendPoints = 0;
    
    private Metric.Type metricType;

    public TrendQuery(IWritable.DataIn input) throws IOException
    {
        super(input);

        input.readAndCheckVersion(this);

        // Stored as the enum ordinal, so the order of the Metric.Type constants must stay fixed;
        // an index outside the range throws ArrayIndexOutOfBoundsException.
        metricType = Metric.Type.values()[input.readInt()];
    }

    @Override
    public void write(IWritable.DataOut output) throws IOException
    {
        super.write(output);

        output.writeCycloneVersion(1);

        output.writeInt(metricType.ordinal(), "metricTypeLength");
    }

    public TrendQuery(Map<String, String> request,
                      QueryFactory.Param actionParameter)
            throws InvalidQueryException
    {
        super(request, actionParameter);

        String metricTypeParam =
                actionParameter.getPropertyValue("type");
        
        // A missing type fails construction, with getQueryAction supplying the action name "trend"
        // in the message.
        if (null == metricTypeParam)
            throw new InvalidQueryException("The '" + 
			                                "type" + 
			                                "' parameter on '" + 
					                        getQueryAction() + 
					                        "' action is required!");
        
		metricType = Metric.Type.get(metricTypeParam);

		// Only "true", ignoring case, turns skipping on; any other value, or none, leaves it off.
		String skip = request.get("skipTree");
		if (skip == null)
			skipTrees = false;
		else
			skipTrees = Boolean.valueOf(skip).booleanValue();	
		
		// Handle parameters that specify the trend data should be exported
		String exportTrendPonts = request.get("trendExportPoints");
	 
		if (exportTrendPonts != null)
		{
		  	// The parameter's presence alone turns export on; an unparsable count then aborts
		  	// construction with InvalidQueryException.
		  	exportDataTrend = true;
		  	try
			{
		  		// Attempt to parse the number of points requested
		  		maxExportTrendPoints = Integer.parseInt(exportTrendPonts);		  
			}
			catch (NumberFormatException e) 
			{
				// Do not support the export of the data series request
				throw new InvalidQueryException("Invalid trendExportPoints parameter for trend query: " + exportTrendPonts);
			}
			// Only export of 5 minute data is supported.
		    if (!queryTimeRange.getGranularityName().equals("5m")){
		    	// For example, trendExportPoints=288 on a range at any granularity other than 5m
		    	// fails here.
		    	throw new InvalidQueryException("Exporting trends only supported at 5m granularity, not at: " + queryTimeRange.getGranularityName());
		    }
		  }
		  else
		  {
		    exportDataTrend = false;
		  }       
    }

    @Override
    protected void addQueryParameters(StringBuffer query)
    {
        super.addQueryParameters(query);

        // Only values that differ from the defaults are appended, for example
        // "&skipTree=true&trendExportPoints=288".
        if (skipTrees==true)
        {
	    	query.append("&").append("skipTree").append("=");
	    	query.append(skipTrees);
        }
		
		// For the export of trending data
		if (exportDataTrend==true)
		{
	    	query.append("&").append("trendExportPoints").append("=");
	    	query.append(maxExportTrendPoints);
		}
    }

    @Override
    protected String getQueryAction()
    {
        return "trend";
    }

    @Override
    protected void addActionParameters(StringBuffer action)
    {
        super.addActionParameters(action);
        
        // Appends type='key' using metricType.getKey, with a comma only when the superclass
        // already wrote parameters.
        if (null != metricType)
        {
            if (action.length() > 0)
            {
                action.append(",");
            }
            
            action.append("type").append("='");
            action.append(metricType.getKey()).append("'");
        }
    }
    
    public boolean skipTreeLookupForTrend()
	{
		return skipTrees;
	}

    public Metric.Type getMetricType()
    {
        return metricType;
    }
    
    public boolean isExportDataTrend() {
		return exportDataTrend;
	}

	public void setExportDataTrend(boolean exportDataTrend) {
		this.exportDataTrend = exportDataTrend;
	}

	public int getMaxExportTrendPoints() {
		return maxExportTrendPoints;
	}

	public void setMaxExportTrendPoints(int maxExportTrendPoints) {
		this.maxExportTrendPoints = maxExportTrendPoints;
	}

	@Override
    public String toString()
    {
       return super.toString()+",metric=" + metricType;
    }

}
