/*
 * Builds a set_threshold request from action properties and request parameters, turning a
 * threshold type plus either one value or a critical/warning pair into a Threshold, along with the
 * entireWeek and overwrite flags. The map constructor validates and parses all input. A second
 * constructor wraps an existing threshold, and the DataIn constructor and write keep one fixed
 * field order; outside the map constructor the metric type is taken from the threshold.
 * addActionParameters and addQueryParameters turn the threshold and flags back into action and
 * query text. noRecordsMatched is not serialized and is set by callers after the request runs.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.thresholds.Threshold;
import com.melsaro.diagnostics.common.data.graph.thresholds.ThresholdFactory;
import com.melsaro.diagnostics.common.data.graph.thresholds.ThresholdValues;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class SetThresholdQuery extends Query
{
	private static final long serialVersionUID = -8375863614524420549L;

	public static final String THRESH_TYPE_PARAM = "threshType";

	public static final String THRESH_VALU_PARAM = "value";
	public static final String THRESH_CRIT_PARAM = "critical";
	public static final String THRESH_WARN_PARAM = "warning";

	private Threshold threshold;
	/**
	 * Transient and final, so every constructor must assign it: the map constructor from the
	 * action properties, the others from the threshold's own metric type.
	 */
	private final transient Metric.Type metricType;
	
    /**
     * Not written by write, so the DataIn constructor leaves it at true until setNoRecordsMatched
     * is called.
     */
    private transient boolean noRecordsMatched = true;
	
	private static String ENTIRE_WEEK = "entireWeek";
	/**
	 * Read from the request map, not the action properties; it stays false unless the request
	 * carries entireWeek.
	 */
	public boolean entireWeek = false;

	private static String OVERWRITE_EXISTING = "overwrite";
	/**
	 * Defaults to true, so existing thresholds are replaced unless the request passes overwrite
	 * with a value other than true.
	 */
	public boolean overwriteExisting = true;
	

	public SetThresholdQuery(Map<String, String> request,
	                         QueryFactory.Param actions) throws InvalidQueryException
	{
		super(request, actions);
		
        String typeParam = actions.getPropertyValue(THRESH_TYPE_PARAM);
        // A missing threshType is rejected before any value parsing, so no threshold is built for
        // such a request.
        if (typeParam == null)
        {
            throw new InvalidQueryException("The '" + THRESH_TYPE_PARAM +
                                            "' parameter on '" + "set_threshold" +
                                            "' action is missing.");
        }

        Threshold.Type threshType;
        // An empty type string is resolved through Threshold.Type.getType; any other string must
        // equal an enum constant name exactly, case included, or the query is rejected.
        if (StringHelper.isEmpty(typeParam))
            threshType = Threshold.Type.getType(typeParam);
        else
        {
            try
            {
                threshType = Enum.valueOf(Threshold.Type.class, typeParam);
            }
            catch(IllegalArgumentException iae)
            {
                throw new InvalidQueryException("The '" + THRESH_TYPE_PARAM +
                                                "' parameter on '" + "set_threshold" +
                                                "' action has an invalid value: [" +
                                                typeParam + "].");
            }
        }

		// Make sure they didn't ever set *both* a "value" parameter *and* at
		// least one of "critical" or "warning".
		String valuParam = actions.getPropertyValue(THRESH_VALU_PARAM);
		String critParam = actions.getPropertyValue(THRESH_CRIT_PARAM);
		String warnParam = actions.getPropertyValue(THRESH_WARN_PARAM);

		// For example, value=5 together with warning=3 fails here, while value alone or any mix of
		// critical and warning passes.
		if (valuParam != null && (critParam != null || warnParam != null))
		{
			throw new InvalidQueryException("The '" + THRESH_VALU_PARAM + 
					"' parameter cannot be set on '" + "set_threshold" +
					"' action, if the '" + THRESH_CRIT_PARAM + "' or '" +
					THRESH_WARN_PARAM + "' parameter is set.");
		}

		ThresholdValues values;
		// A lone value goes in the same first position as critical, with 0 in the second;
		// otherwise an absent critical or warning parses to 0.0, so critical=90 alone gives (90.0,
		// 0.0).
		if (valuParam != null)
		{
			values = new ThresholdValues(
					paramAsDouble(THRESH_VALU_PARAM, valuParam),
					0);
		}
		else
		{
			values = new ThresholdValues(
					paramAsDouble(THRESH_CRIT_PARAM, critParam),
					paramAsDouble(THRESH_WARN_PARAM, warnParam));
		}

		metricType = getMetricType(actions);
		// Three cases: an AVERAGE metric whose values are valid for the type gets a threshold from
		// type and values alone; otherwise all-unset values give an unset threshold for the metric
		// type; anything else builds one tied to the metric type.
		if (metricType == Metric.Type.AVERAGE &&
            Threshold.Utils.isValidThreshold(threshType, values))
        {
            // multi-type
            threshold = ThresholdFactory.createFromTypeAndValues(threshType, values);
        }
        else if (values.allValuesAreUnset())
        {
            // set default threshold
            threshold = ThresholdFactory.createUnsetThreshold(
                            metricType, threshType);
        }
        else
        {
            // distinct metric type    
		    threshold = ThresholdFactory.createFromTypesAndValues(
		                        metricType, threshType, values);
        }

        if (null != request.get(ENTIRE_WEEK))
        {
            // Boolean.parseBoolean treats only "true", ignoring case, as true; "yes" or "1" give
            // false.
            entireWeek = Boolean.parseBoolean(request.get(ENTIRE_WEEK));
        }

        if (null != request.get(OVERWRITE_EXISTING))
            overwriteExisting= Boolean.parseBoolean(request.get(OVERWRITE_EXISTING));             

	}

	/**
	 * Converts one parameter to a double, mapping null to 0.0 and turning a parse failure into
	 * InvalidQueryException that names the parameter and the offending text.
	 */
	private final static double paramAsDouble(final String name, String value)
	        throws InvalidQueryException
    {
		/* A '+' may arrive as a space in the URL. In order to accept either,
		 * replace the space, *but only* when it's between 'e' or 'E' and
		 * another number.
		 */
	    if (value != null && value.indexOf(' ') != -1)
	    {
	        // For example, "1.5e 3" splits into "1.5" and "3" and becomes "1.5E+3"; text with a
	        // space but no "e " or "E " yields one part and is left unchanged.
	        String[] parts = value.split("[Ee] ");
	        if (parts.length == 2)
	            value = parts[0] + "E+" + parts[1];
	    }

	    try
	    {
	        return value == null ? 0.0 : StringHelper.toDouble(value);
	    }
	    catch(NumberFormatException e)
	    {
	        throw new InvalidQueryException("The '" + name +
                                            "' parameter on '" + "set_threshold" +
                                            "' action has an invalid format: [" +
                                            value + "].");
	    }
	}

	public SetThresholdQuery(QueryTimeRange queryTimeRange,
			ArrayList<IQueryPathElement> path,
			Threshold threshold)
	{
		super(queryTimeRange, path);

		// A null threshold becomes Threshold.NOT_FOUND, so later calls on threshold, including the
		// next line, never see null.
		if (null != threshold)
			this.threshold = threshold;
		else
			this.threshold = Threshold.NOT_FOUND;

		metricType = this.threshold.getMetricType();
	}

	@Override
	protected String getQueryAction()
	{
		return "set_threshold";
	}

	@Override
	protected void addActionParameters(StringBuffer action)
	{
		super.addActionParameters(action);

		// The comma only separates this from parameters the superclass already wrote, so an empty
		// buffer gets no leading comma.
		if (action.length() > 0)
			action.append(',');

		action.append(threshold.getActionParameters(metricType));
	}

	public boolean isRestoreDefaultThresholdRequest()
	{
		// True only when the threshold covers exactly one metric type and that type's value was
		// not provided by the user.
		return threshold.getMetricTypeCount() == 1 &&
				!threshold.isUserProvided(threshold.getMetricType());
	}

	public Metric.Type getMetricType()
	{
		return metricType;
	}

	public Threshold getThreshold()
	{
		return threshold;
	}

	public void setThreshold(Threshold threshold)
	{
		// Replaces only the threshold; metricType keeps the value set by the constructor.
		this.threshold = threshold;
	}

	/** Returns true, if a 'set' request matched no records on the server. */
	public boolean isNoRecordsMatched()
	{
		return noRecordsMatched;
	}

	public void setNoRecordsMatched(boolean noRecordsMatched)
	{
		this.noRecordsMatched = noRecordsMatched;
	}

	/**
	 * metricType is transient and is therefore rebuilt from the deserialized threshold; the read
	 * order must match write. The two flags are only in the stream from release 16.
	 */
	public SetThresholdQuery(IWritable.DataIn input) throws IOException
	{
		super(input);

		threshold = ThresholdFactory.createFromDataIn(input);
		metricType = threshold.getMetricType();
		if (16 <= getClientRelease())
		{
			entireWeek = input.readBoolean();
			overwriteExisting = input.readBoolean();
		}
	}

	@Override
	public void write(IWritable.DataOut output) throws IOException
	{
		super.write(output);

		// The order must match the DataIn constructor: base fields, threshold, then both flags,
		// the flags only for target release 16 or later.
		threshold.write(output);
		if (output.getTargetRelease() >= 16)
		{
			output.writeBoolean(entireWeek, ENTIRE_WEEK);
			output.writeBoolean(overwriteExisting, OVERWRITE_EXISTING);
		}
	}

    @Override
    public int getRequiredPrivilegeMask(ISymbolManager symbolManager,
                                        SessionData sessionData)
    {
        // The mask is fixed and does not depend on the symbol manager or the session.
        return 2;
    }
    
	@Override
	protected void addQueryParameters(StringBuffer query)
    {
		super.addQueryParameters(query);
		// Both flags are always appended, for example "&entireWeek=false&overwrite=true" with the
		// defaults.
		query.append('&').append(ENTIRE_WEEK).append('=').append(entireWeek);
		query.append('&').append(OVERWRITE_EXISTING).append("=").append(overwriteExisting);
    }    

}
