/*
 * Describes a system-privileged "probe_data" query that carries a reset flag, a sync-trends flag,
 * an optional data pulling token, a probe name and a chain of dependent probe queries. Instances
 * are built from path elements, parsed from a request map, or read from a DataIn stream, and write
 * must emit fields in the order the stream constructor reads them. addQueryParameters renders the
 * dependency chain as parameters path-1, path-2 and so on. createDependency reads those same names
 * back into a chain of the same shape. getPaths flattens the chain into a list of paths, with the
 * deepest dependency first.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.ISymbolManager;
import com.melsaro.diagnostics.common.io.IWritable;
import com.melsaro.diagnostics.common.modules.security.SessionData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProbeDataQuery extends TreeNodeQuery {

	public static final String PROBE_DATA_SET_NAME = "onlineCache";

	private static final String RESET_PARAMETER = "reset_records";
	private static final String DATA_PULLING_TOKEN_PARAMETER = "data_pulling_token";
	private static final String PROBE_NAME_PARAMETER = "probe_name";
	private static final String SYNC_TRENDS_PARAMETER = "sync_trends";

	private boolean resetRecords;
	private final String dataPullingToken;
	/**
	 * Optional query this one depends on; each dependency may hold its own, forming a singly
	 * linked chain that ends in null.
	 */
	private final ProbeDataQuery dependency;
	private final String probeName;
	/**
	 * Not final and never written by write, so a query read from a stream always has this false.
	 */
	private boolean syncTrends;

    public ProbeDataQuery(ArrayList<IQueryPathElement> path, boolean resetRecords, String dataPullingToken, ProbeDataQuery dependency, ProbeDataQuery toCopy, String probename, boolean syncTrends) {
        super(path, toCopy);
        this.resetRecords = resetRecords;
        this.dataPullingToken = dataPullingToken;
        // Replaces whatever data set name the superclass set, including one taken from toCopy.
        setDataSetName(PROBE_DATA_SET_NAME);
        this.dependency = dependency;
        this.probeName = probename;
        this.syncTrends = syncTrends;
    }

    public ProbeDataQuery(ArrayList<IQueryPathElement> path, boolean resetRecords, String dataPullingToken, ProbeDataQuery dependency, ProbeDataQuery toCopy, boolean syncTrends) {
    	// Delegates with a null probe name.
    	this(path, resetRecords, dataPullingToken, dependency, toCopy, null, syncTrends);
    }

	public ProbeDataQuery(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
        super(request, actionParameter);
        try {
            String resetRecordsValue = request.get(RESET_PARAMETER);
            if (null != resetRecordsValue) {
                // new Boolean(String) gives true only for "true" in any letter case; any other
                // text, including "yes" or "1", gives false.
                resetRecords = new Boolean(resetRecordsValue);
            }
        } catch (NumberFormatException e) {
            throw new InvalidQueryException("The '" + RESET_PARAMETER + "' parameter on '" + getQueryAction() + "' action has invalid format");
        }
        try {
        	String syncTrendsValue = request.get(SYNC_TRENDS_PARAMETER);
        	if (null != syncTrendsValue) {
        		syncTrends = new Boolean(syncTrendsValue);
        	}
        } catch (NumberFormatException e) {
        	throw new InvalidQueryException("The '" + SYNC_TRENDS_PARAMETER + "' parameter on '" + getQueryAction() + "' action has invalid format");
        }
        // Assigned before createDependency runs, because each dependency built there takes this
        // query's resetRecords and dataPullingToken values.
        dataPullingToken = request.get(DATA_PULLING_TOKEN_PARAMETER);
        dependency = createDependency(request, actionParameter);
        probeName = request.get(PROBE_NAME_PARAMETER);
	}

	/**
	 * Collects path-1, path-2, … up to the first missing index, inserting each at the front, then
	 * builds queries from the deepest outward so the returned query came from path-1. Example:
	 * path-1=A, path-2=B gives the list [B, A]; B is built with no dependency, then A with B as
	 * its dependency, and A is returned. Each dependency gets syncTrends false and no probe name,
	 * and this query is passed as toCopy. Without path-1 the result is null.
	 */
	private ProbeDataQuery createDependency(Map<String, String> request, QueryFactory.Param actionParameter) throws InvalidQueryException {
		List<String> dependentPaths = new ArrayList<String>();
		int i = -1;
		while (true) {
			String path = request.get("path" + i);
			if (null == path) {
				break;
			}
			dependentPaths.add(0, path);
			i--;
		}
		ProbeDataQuery dependency = null;
		for (String pathParameter : dependentPaths) {
			ArrayList<IQueryPathElement> pathElements = QueryFactory.parsePathArg(pathParameter, actionParameter);
			dependency = new ProbeDataQuery(pathElements, resetRecords, dataPullingToken, dependency, this, false);
		}
		return dependency;
	}

	/**
	 * Reads in the order write produces: superclass fields, version, reset flag, dependency
	 * presence flag with the nested query, then the token. probeName becomes "" because it is
	 * never written.
	 */
	public ProbeDataQuery(DataIn input) throws IOException {
        super(input);
		input.readAndCheckVersion(this);
		resetRecords = input.readBoolean();
		if(input.readBoolean()) {
			// Recurses, so a chain of any depth is read back fully.
			dependency = new ProbeDataQuery(input);
		} else {
			dependency = null; 
		}
		dataPullingToken = input.readAnyString();
		probeName = "";
	}

	@Override
	public void write(DataOut output) throws IOException {
		super.write(output);
		output.writeCycloneVersion(1);
		output.writeBoolean(resetRecords, "resetRecords");
		// A presence flag precedes the nested query so the reader knows whether to recurse; the
		// element markers frame the nested data.
		if (null == dependency) {
			output.writeBoolean(false, "hasDependency");
		} else {
			output.writeBoolean(true, "hasDependency");
			output.writeElementStart("dependency");
			dependency.write(output);
			output.writeElementEnd("dependency");
		}
		output.writeAnyString(dataPullingToken, "dataPullingToken");
	}

	@Override
	public String getQueryAction() {
		return "probe_data";
	}

	@Override
	protected void addQueryParameters(StringBuffer query) {
		super.addQueryParameters(query);
		// reset_records is always emitted, while sync_trends appears only when true and so
		// defaults to false when parsed back.
		query.append("&").append(RESET_PARAMETER).append("=");
		query.append(resetRecords);
		if (syncTrends) {
			query.append("&").append(SYNC_TRENDS_PARAMETER).append("=");
			query.append(syncTrends);
		}
		if (null != dataPullingToken) {
			query.append("&").append(DATA_PULLING_TOKEN_PARAMETER).append("=");
			query.append(dataPullingToken);
		}
		// Walks the chain, numbering downward. Example: chain A→B emits path-1 with A's path and
		// path-2 with B's path, which createDependency rebuilds into the same chain.
		ProbeDataQuery dependency = this.dependency;
		int i = -1;
		while(null != dependency) {
			dependency.appendQueryPath(query, "path" + i);
			dependency = dependency.dependency;
			i--;
		}
		query.append("&").append(PROBE_NAME_PARAMETER).append("=");
		query.append(probeName);
	}

	@Override
	protected String getDefaultResponseFormat(byte clientReleaseVersion) {
		// Overrides Query's "java" default.
		return "writable";
	}

	public boolean getResetRecords() {
		return resetRecords;
	}

	public boolean shouldSyncTrends() {
		return syncTrends;
	}
	
	public String getDataPullingToken() {
		return dataPullingToken;
	}

    @Override
    public int getRequiredPrivilegeMask(ISymbolManager symbolManager, SessionData sessionData) {
        // Stricter than the VIEW_PRIV that Query grants by default.
        return SessionData.SYSTEM_PRIV;
    }

	public void forceClientVersionOfTornado() {
		// Pins the client release to 6, which addQueryParameters then sends as clientRelease.
		setClientReleaseVersion((byte)6);
	}

	public List<ArrayList<IQueryPathElement>> getPaths() {
		ArrayList<ArrayList<IQueryPathElement>> ret = new ArrayList<ArrayList<IQueryPathElement>>();
		getPaths(ret);
		return ret;
	}

	/**
	 * Recurses before adding its own path. Example: for A→B the list becomes [B's path, A's path].
	 */
	private void getPaths(ArrayList<ArrayList<IQueryPathElement>> list) {
		if(null != dependency) {
			dependency.getPaths(list);
		}
		list.add(super.getPath());
	}

	public String getProbeName() {
		return probeName;
	}
}
