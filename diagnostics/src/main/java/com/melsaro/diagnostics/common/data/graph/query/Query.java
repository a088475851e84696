/*
 * Base for graph data queries: holds a time range, path elements, a data set name, a client
 * release number, a response format, a forced-probe-pull flag and a result limit. It turns these
 * into URL query parameters, a versioned binary form and JSON. Subclasses name the action and may
 * add action and query parameters; getQueryParameters builds the action part first, then calls
 * addQueryParameters, which overrides extend after calling super. The stream constructor reads
 * optional fields only when the stored release is high enough, mirroring write, which gates them
 * on the output's target release. Limit, user name, security flag and granularity are transient
 * and never written.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IGranularityData;
import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.data.graph.JsonSerialization;
import com.melsaro.diagnostics.common.data.graph.Metric;
import com.melsaro.diagnostics.common.data.graph.impl_oo.WritableReader;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;
import com.melsaro.diagnostics.common.util.StringHelper;
import com.melsaro.diagnostics.common.util.TimestampUtil;
import com.melsaro.diagnostics.common.util.json.JsonUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class Query implements IQuery, IWritable, JsonSerialization {

    private static final String DEFAULT_DATASET_NAME = "onlineCache";
    public static final String CLIENT_RELEASE_PARAMETER = "clientRelease";
    /**
     * Used by getActionParameter to turn '=' into %3D inside the bracketed action parameters.
     */
    private static final Pattern EQUALS_PATTERN = Pattern.compile("=");
    private static final String URL_EQUALS_SIGN = "%3D";

    // expression that searches for '%' which does not belong to an encoded char sequence (eg. '%FF')
    static final String PERCENT_LITERAL_REGEX = "%(?![0-9a-fA-F]{2})";
    /**
     * Example: in "100%" the % matches, while in "a%3Db" it does not, because it starts an encoded
     * pair.
     */
    static final Pattern PERCENT_LITERAL_PATTERN = Pattern.compile(PERCENT_LITERAL_REGEX);

    /**
     * May be null; getGranularityParameter then emits nothing, but writeJson dereferences it
     * without a check.
     */
    protected QueryTimeRange queryTimeRange;

    // the actual path limits the query contents
    private final ArrayList<IQueryPathElement> pathList = new ArrayList<IQueryPathElement>();

    // this is the name of the persistent dataset accessed by the query
    private String dataSetName = DEFAULT_DATASET_NAME;

    /**
     * Defaults to 16 when neither a copied query nor the request supplies one; in the stream
     * constructor it gates reading responseFormat (6 and up) and forceProbePull (7 and up).
     */
    private byte clientReleaseVersion;

    private final String responseFormat;
    
    private final boolean forceProbePull;

    // default value for the limit field ( meaning "no limit" )
    private transient int limit = -1;

    // query initiating user or <code>null</code> if not applicable, set on the
    // server side
    private transient String userName = null;
    private transient boolean failedSecurityCheck;
    private transient IGranularityData granularity;

	/**
	 * Reads fields in the order write emits them, starting with the version check that also
	 * returns the stored client release.
	 */
	public Query(DataIn input) throws IOException {
		clientReleaseVersion = input.readAndCheckVersion(this);
		dataSetName = input.readAnyString();
		queryTimeRange = (QueryTimeRange) WritableReader.read(input, null);
		int numPath = input.readInt();
		// A count of zero or less reads no path elements.
		if (numPath > 0) {
			for(int i = 0; i < numPath; i++) {
				pathList.add((IQueryPathElement) WritableReader.read(input, null));
			}
		}
		if (6 <= clientReleaseVersion) {
			responseFormat = input.readAnyString();
		} else {
			// getDefaultResponseFormat is overridable and runs here during superclass
			// construction, so an override must not rely on subclass fields, which are not yet
			// assigned.
			responseFormat = getDefaultResponseFormat(clientReleaseVersion);
		}
		if (7 <= clientReleaseVersion) {
			forceProbePull = input.readBoolean();
		} else {
			forceProbePull = false;
		}
	}
	
    @Override
	public Class<?> getWritableClass() {
		return getClass();
	}

	@Override
	public void write(DataOut output) throws IOException {
		output.writeCycloneVersion(1);
		output.writeAnyString(dataSetName, "dataSetName");
		WritableReader.write(output, queryTimeRange, "queryTimeRange");
		int pathNum = pathList.size();
		output.writeInt(pathNum, "pathNum");
		if (pathNum > 0) {
			for (IQueryPathElement pathElem : pathList) {
				// Each path element must also implement IWritable, or this cast throws
				// ClassCastException.
				IWritable writable = (IWritable) pathElem;
				WritableReader.write(output, writable, "writable");
			}
		}
		// Gated on the output's target release rather than on clientReleaseVersion, so an older
		// target simply receives fewer fields.
		if (output.getTargetRelease() >= 6) {
			output.writeAnyString(responseFormat, "responseFormat");
		}
		if (output.getTargetRelease() >= 7) {
			output.writeBoolean(forceProbePull, "forceProbePull");
		}
	}

	/**
	 * Copies time range, release, data set and format flags, but not the path list or the
	 * transient fields such as limit. With null it uses release 16, no time range, the default
	 * data set and the default format.
	 */
	protected Query(Query toCopy) {
		if (null != toCopy) {
			queryTimeRange = toCopy.queryTimeRange;
			clientReleaseVersion = toCopy.clientReleaseVersion;
			dataSetName = toCopy.dataSetName;
			responseFormat = toCopy.responseFormat;
			forceProbePull = toCopy.forceProbePull;
		} else {
			queryTimeRange = null;
			clientReleaseVersion = 16;
			responseFormat = getDefaultResponseFormat(clientReleaseVersion);
			forceProbePull = false;
		}
	}

	protected Query() {
		this((Query) null);
	}

	protected Query(ArrayList<IQueryPathElement> path, Query toCopy) {
		this(toCopy);
		// The copy constructor leaves the path list empty, so the given path becomes the whole
		// path.
		pathList.addAll(path);
	}

    protected Query(QueryTimeRange timeRange, ArrayList<IQueryPathElement> path) {
        queryTimeRange = timeRange;
        clientReleaseVersion = 16;
        pathList.addAll(path);
        responseFormat = getDefaultResponseFormat(clientReleaseVersion);
        forceProbePull = false;
    }

    protected Query(String timeRangeParameter, ArrayList<IQueryPathElement> path) {
        // An empty or null time range text falls back to "first".
        this(QueryFactory.createTimeRange(QueryFactory.parseParameter(StringHelper.isEmpty(timeRangeParameter) ? "first" : timeRangeParameter)), path);
    }

    protected Query(Map<String, String> request, QueryFactory.Param actionParameter, ArrayList<IQueryPathElement> path) throws InvalidQueryException {
        this(request, actionParameter);
        // Replaces the path parsed from the request's "path" parameter with the one given.
        pathList.clear();
        pathList.addAll(path);
    }

	protected Query(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
        // The "granularity" request value doubles as the time range specification.
        this(request, actionParameter, request.get("granularity"));
    }

    protected Query(Map<String, String> request, QueryFactory.Param actionParameter, String timeRangeParameter) throws InvalidQueryException {
        if (StringHelper.isEmpty(timeRangeParameter)) {
            timeRangeParameter = "first";
        }
        queryTimeRange = QueryFactory.createTimeRange(QueryFactory.parseParameter(timeRangeParameter));
        // parse the paths
        String pathParameter = request.get("path");
        pathList.addAll(QueryFactory.parsePathArg(pathParameter, actionParameter));
        String clientReleaseVersionValue = request.get(CLIENT_RELEASE_PARAMETER);
        if (null == clientReleaseVersionValue) {
            clientReleaseVersion = 16;
        } else {
            try {
                // new Byte accepts only -128 to 127, so "300" or "abc" throws
                // NumberFormatException, reported as InvalidQueryException.
                clientReleaseVersion = new Byte(clientReleaseVersionValue);
            } catch (NumberFormatException nfe) {
                throw new InvalidQueryException("The '" + CLIENT_RELEASE_PARAMETER + "' parameter on '"
                        + getQueryAction() + "' action has invalid format");
            }
        }
        dataSetName = request.get("dataset");
        if (dataSetName == null)
            dataSetName = DEFAULT_DATASET_NAME;

        responseFormat = determineResponseFormat(request, clientReleaseVersion);

        String forceProbePullValue = request.get("force_probe_pull");
        if (null == forceProbePullValue) {
        	forceProbePull = false;
        } else {
        	// Boolean.valueOf is true only for "true" in any letter case.
        	forceProbePull = Boolean.valueOf(forceProbePullValue);
        }
		String limitValue = request.get("limit");
		if (limitValue != null) {
			// Integer.parseInt throws NumberFormatException for non-numeric text; this constructor
			// does not catch it.
			limit = Integer.parseInt(limitValue);
		}
	}

	protected String getDefaultResponseFormat(byte clientReleaseVersion) {
		return "java";
	}

	/**
	 * An explicit non-empty response_format wins. Otherwise the format is "xml" when the request
	 * has no action and the subclass default when it does, and an "xml" argument then adjusts it.
	 * Example: action present with xml=true gives "xml". No action with xml=false gives the
	 * default.
	 */
	protected String determineResponseFormat(Map<String, String> request, byte clientReleaseVersion) {
		String responseFormat = request.get("response_format");
		if (null == responseFormat || responseFormat.length() == 0) {
		    String action = request.get("action");
		    if (null == action) {
		        responseFormat = "xml";
		    } else {
		        responseFormat = getDefaultResponseFormat(clientReleaseVersion);
		    }
			String xmlArg = request.get("xml");
			if (null != xmlArg) {
				boolean xml = Boolean.valueOf(xmlArg);
				if (xml) {
					responseFormat = "xml";
				} else if ("xml".equals(responseFormat)) {
					responseFormat = getDefaultResponseFormat(clientReleaseVersion);
				}
			}
		}
		return responseFormat;
	}

	@Override
    public ArrayList<IQueryPathElement> getPath() {
        return pathList;
    }

    @Override
    public String getResponseFormat() {
    	return responseFormat;
    }

    /**
     * The name of the query action.
     * 
     * @return The name of the query action.
     */
    protected abstract String getQueryAction();

    /**
     * Include any action parameters not already included such as transaction,
     * metric, splitby etc.
     */
    protected void addActionParameters(StringBuffer action) {
        // defaults to nothing
    }

    /**
     * This returns the actual query parameters to go in the GET url to request
     * this query.
     * 
     * @return A String representing the query.
     */
    @Override
    public final String getQueryParameters() {
        StringBuffer query = new StringBuffer();

        // The action part comes first, and each parameter added by addQueryParameters begins with
        // '&'.
        query.append(getActionParameter());

        addQueryParameters(query);

        return query.toString();
    }

    /**
     * Builds the action parameters string from the overridden
     * addActionParameters.
     * 
     * @return the action parameters portion of the query url
     */
    public String getActionParameter() {
        // Produces "action=name", adding "[params]" when addActionParameters writes anything.
        // Example: params "a=b" give "action=name[a%3Db]".
        StringBuffer parameter = new StringBuffer();
        String action = getQueryAction();
        parameter.append("action=").append(action);
        StringBuffer sb = new StringBuffer();
        addActionParameters(sb);
        if (sb.length() > 0) {
            String actionParams = sb.toString();
            if (actionParams != null && actionParams.indexOf('=') != -1) {
                actionParams = EQUALS_PATTERN.matcher(actionParams).replaceAll(URL_EQUALS_SIGN);
            } 
            parameter.append("[").append(actionParams).append("]");
        }
        return parameter.toString();
    }

    public String getGranularityParameter() {
        StringBuffer sb = new StringBuffer();
        // Without a time range the result is empty, and addQueryParameters then omits the
        // granularity parameter.
        if (null != queryTimeRange) {
            sb.append("granularity").append("=");
            sb.append(queryTimeRange.getQueryParameters());
        }
        return sb.toString();
    }

    /**
     * Provides an overridable method for building query parameters after the
     * action param has been added.
     * 
     * @param query
     *            The StringBuffer that query sub classes can append to.
     */
    protected void addQueryParameters(StringBuffer query) {
        // clientRelease
        query.append("&").append(CLIENT_RELEASE_PARAMETER).append("=");
        // Always emitted, so a parsed-back query keeps the same release.
        query.append(clientReleaseVersion);

        String granularity = getGranularityParameter();
        if (granularity != null && granularity.length() != 0)
            query.append("&").append(granularity);

        // dataset
        if (null != dataSetName) {
            query.append("&").append("dataset").append("=");
            query.append(dataSetName);
        }

        // path
        appendQueryPath(query, "path");

        // response_format
        if (null != responseFormat) {
            query.append("&").append("response_format").append("=");
            query.append(responseFormat);
        }

        // The default -1 and a limit of zero are both omitted, meaning no limit.
        if (limit > 0) {
            query.append("&").append("limit").append("=");
            query.append(limit);
        }
    }

    /**
     * pathArg lets ProbeDataQuery emit dependency paths under path-1, path-2 instead of path.
     */
    protected void appendQueryPath(StringBuffer query, String pathArg) {
        // path
        if (null != pathList) { 
            query.append("&").append(pathArg).append("=");
            buildQueryPath(query);
        }
    }

    private void buildQueryPath(StringBuffer queryPathBuff) {
        // An empty path is rendered as "/".
        if (pathList.size() == 0) {
            queryPathBuff.append("/");
        } else
            for (IQueryPathElement pathElement : pathList) {
                QueryFactory.buildQueryPath(queryPathBuff, pathElement);
            }
    }

    /**
     * Returns the entire buffer contents, including any text already in it before this call.
     */
    public String getQueryPath(StringBuffer stringBuff) {
        buildQueryPath(stringBuff);
        return stringBuff.toString();
    }

    /**
     * Sets the client release version of this query.
     * @param newRelease A newly set release version.
     */
	public void setClientReleaseVersion(byte newRelease) {
		clientReleaseVersion = newRelease;
	}

    /**
     * Returns the name of this query (simple class name).
     * 
     * @return the name of this query.
     */
    @Override
    public String getName() {
        String fullClassName = getClass().getName();
        // Example: "com.melsaro.X" gives "X"; a class in the default package has no dot,
        // lastIndexOf gives -1, and the whole name is kept.
        return fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
    }

    @Override
    public QueryTimeRange getQueryTimeRange() {
        return queryTimeRange;
    }
    
    public void setDataSetName(String dataSetName) {
    	this.dataSetName = dataSetName;
    }

    @Override
    public String getDataSetName() {
        return dataSetName;
    }

    public byte getClientRelease() {
        return clientReleaseVersion;
    }

    @Override
    public String toString() {
        return getName() + ": " + getQueryParameters();
    }

    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        // default is the generic privilege
        return SessionData.VIEW_PRIV;
    }

    @Override
    public IGranularityData getGranularity() {
        return granularity;
    }

    @Override
    public void setGranularity(IGranularityData granularity) {
        this.granularity = granularity;
    }

    @Override
    public ProbeData getForcedPullProbe() {
        // Returns the first ProbeData found on the path, or null when the flag is off or no
        // element holds one.
        if ( !forceProbePull )
            return null;   
        
        ProbeData probeData = null;
        for (IQueryPathElement pathElement : pathList) {
            INodeData nodeData = pathElement.getNodeData();
            if (nodeData instanceof ProbeData) {
            	probeData = (ProbeData) nodeData;
                break;
            }
        }
        return probeData;
    }

    void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public boolean failedSecurityCheck() {
        return failedSecurityCheck;
    }

    public void markSecurityCheckFailure() {
        failedSecurityCheck = true;
    }

	public void setQueryTimeRange(QueryTimeRange queryTimeRange) {
		this.queryTimeRange = queryTimeRange;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	private static final String METRIC_MARKER = "]/metric[";
	private static final String TYPE_MARKER_1 = "equals(type,'";
	private static final String TYPE_MARKER_2 = "type='";

	/**
	 * Finds "]/metric[", takes the first ']' after it as the end of the bracket, and looks for
	 * either quoted form whose closing quote lies before that ']'. Example:
	 * "/x[a]/metric[type='custom_max']" matches the second form and yields the type keyed
	 * "custom_max". A null request, no marker or no match gives AVERAGE.
	 */
	protected static final Metric.Type parseMetricTypeFromRequest(Map<String, String>request) {
	    /*
	     * the metric type is given in the path in one of these forms:
	     * .../Responses/metric[equals(type,'custom_max')]/
	     * or
	     * .../Invocations/metric[type='custom_max']/
	     */
	       String path = request == null? null: request.get("path");
	       if (path != null) {
	            int index = path.indexOf(METRIC_MARKER);
	            if (index != -1) {
	                int openBracketIndex = index + METRIC_MARKER.length();
	                int closingBracketIndex = path.indexOf(']', openBracketIndex);

	                index = path.indexOf(TYPE_MARKER_1, openBracketIndex);
	                if (index != -1) {
	                    int beginIndex = index + TYPE_MARKER_1.length();
	                    int endIndex = path.indexOf('\'', beginIndex);
	                    // If the bracket never closes, closingBracketIndex is -1, this test fails,
	                    // and the form is skipped.
	                    if (endIndex < closingBracketIndex) {
	                        String metricTypeStr = path.substring(beginIndex,
	                                                              endIndex);
	                        if (!StringHelper.isEmpty(metricTypeStr)) {
	                            return Metric.Type.get(metricTypeStr);
	                        }
	                    }
	                }

	                // Tried only when the equals(...) form did not return a type.
	                index = path.indexOf(TYPE_MARKER_2, openBracketIndex);
	                if (index != -1) {
	                    int beginIndex = index + TYPE_MARKER_2.length();
	                    int endIndex = path.indexOf('\'', beginIndex);
	                    if (endIndex < closingBracketIndex) {
	                        String metricTypeStr = path.substring(beginIndex,
	                                                              endIndex);
	                        if (!StringHelper.isEmpty(metricTypeStr)) {
	                            return Metric.Type.get(metricTypeStr);
	                        }
	                    }
	                }
	            }
	        }

	        return Metric.Type.AVERAGE;
	    }

	protected static Metric.Type getMetricType(QueryFactory.Param actionParams) {
		// Lowercased before lookup, so "CUSTOM_MAX" and "custom_max" match alike; an unknown type
		// falls back to AVERAGE.
		String mtStr = actionParams.getPropertyValue("type");
		if (mtStr != null) {
			Metric.Type mt = Metric.Type.get(mtStr.toLowerCase());
			if (mt != null) {
				return mt;
			}
		}
		return Metric.Type.AVERAGE;
	}

	/**
	 * AVERAGE is the default and is never written. Example: action "a%3D1" with a non-average type
	 * becomes "a%3D1,type%3D'key'", using the type's key.
	 */
	protected static final void addMetricTypeOrdinalToAction(StringBuffer action, byte metricTypeOrdinal) {
		if (metricTypeOrdinal != Metric.Type.AVERAGE.ordinal()) {
			if (action.length() > 0) {
				action.append(',');
			}
			action.append("type");
			action.append(URL_EQUALS_SIGN);
			action.append('\'');
			// The ordinal indexes Metric.Type.values(), so it must lie within that array's range.
			action.append(Metric.Type.values()[metricTypeOrdinal].getKey());
			action.append('\'');
		}
	}

	@Override
	public void writeJson(Writer output, Context context) throws IOException {
        // Writes comma-separated name/value pairs without enclosing braces, leaving the
        // surrounding object to the caller; the last pair has no trailing comma.
        output.write(JsonUtil.getJsonNameValuePair("name", getName()));
        output.write(",");

        output.write(JsonUtil.getJsonNameValuePair("action", getQueryAction()));
        output.write(",");

        StringBuffer actionParams = new StringBuffer();
        addActionParameters(actionParams);
        // Written as addActionParameters produced them, without the '=' replacement
        // getActionParameter applies.
        if (actionParams.toString().length() > 0) {
            output.write(JsonUtil.getJsonNameValuePair("action_params", actionParams.toString()));
            output.write(",");
        }

        output.write(JsonUtil.getJsonNameValuePair("path", getQueryPath(new StringBuffer())));
        output.write(",");

		// Requires a non-null time range; each time value is written both raw and as a formatted
		// date string.
		output.write(JsonUtil.getJsonNameValuePair("granularity", getQueryTimeRange().getGranularityName()));
        output.write(",");

		output.write(JsonUtil.getJsonNameValuePair("start", getQueryTimeRange().getRealStartTime()));
        output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("end", getQueryTimeRange().getRealEndTime()));
        output.write(",");

		output.write(JsonUtil.getJsonNameValuePair("f-start", TimestampUtil.timestampToDefaultDateTimeString(getQueryTimeRange().getRealStartTime())));
        output.write(",");
		output.write(JsonUtil.getJsonNameValuePair("f-end", TimestampUtil.timestampToDefaultDateTimeString(getQueryTimeRange().getRealEndTime())));
	}
	
}
