/*
 * Static helpers that build, slice and merge query paths (lists of IQueryPathElement), render them
 * as path strings, and turn parameter maps into Query objects through QueryFactory. Paths are cut
 * with createSubPath and rebuilt with createPathFromPrototype. toPath lets each element append its
 * own text to one shared StringBuffer. That string goes in as the "path" entry of a parameter map
 * alongside "action" and "granularity". Other helpers read or add field matchers on single
 * elements, such as the apps matcher.
 */
package com.melsaro.diagnostics.common.data.graph.query;

import com.melsaro.diagnostics.common.data.graph.IQueryPathElement;
import com.melsaro.diagnostics.common.data.graph.node.AbstractNodeData;
import com.melsaro.diagnostics.common.data.graph.node.AppData;
import com.melsaro.diagnostics.common.data.graph.node.NIIKey;
import com.melsaro.diagnostics.common.data.graph.node.NodeDataFieldMatcher;
import com.melsaro.diagnostics.common.io.INodeData;
import com.melsaro.diagnostics.common.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryPathHelper {
    
    /**
     * Copies references for indices start to end-1 into a new list, so the path itself is left
     * unchanged but its elements are shared; start must not be negative, or path.get fails.
     */
    public static List<IQueryPathElement> createSubPath(List<IQueryPathElement> path, int start, int end) {
        List<IQueryPathElement> subPath = new ArrayList<>();
        
        // Indices at or past the end of the path are skipped, so an end that is too large acts as
        // path.size(): a one-element path cut with (0, 2) gives a list of size 1.
        for (int i = start; i < end; i++)
        	 if (i < path.size() ) subPath.add(path.get(i));

        return subPath;
    }

    /**
     * Scans elements in path order and returns the first non-empty value for the key, or null when
     * no element has one.
     */
    public static String getFieldMatcherValue(String key, List<IQueryPathElement> path) {
        for (IQueryPathElement qe : path) {
        	String result = qe.getFieldMatchValue(key);
        	if (!StringHelper.isEmpty(result)) return result;
        }
    	return null;
    }

    /**
     * Wraps appId in commas, so "42" becomes ",42,", and a contains match for ",42," cannot hit
     * ",142,"; an empty appId returns qpe unchanged.
     */
    public static IQueryPathElement addAppFieldMatcher(IQueryPathElement qpe, String appId) {
        if (!StringHelper.isEmpty(appId)) {            
            if (!appId.startsWith(","))
                appId = "," + appId;
            if (!appId.endsWith(","))
                appId = appId + ",";
            // With no matcher map, a new element with an empty map replaces qpe, so callers must
            // use the returned element; otherwise the existing map is changed in place and any
            // previous apps matcher is replaced.
            if (null == qpe.getFieldMatchers())
                qpe = new QueryPathElement(qpe.getQueryKey(), new HashMap(), qpe.getNodeDataMatchType());            
            qpe.getFieldMatchers().put(NIIKey.apps.globalKey, new NodeDataFieldMatcher(AppData.UID_QK, appId, NodeDataFieldMatcher.Type.contains));        
        }
        return qpe;
    }
    
    
    public static List<IQueryPathElement> createSubPath(List<IQueryPathElement> path, int start) {
        return createSubPath(path, start, path.size());
    }

    /**
     * sourcePath must be non-empty. Example: source [bucket, host, app] and prototype [host,
     * process] give offset 1, match host, stop at app versus process, then append process, giving
     * [host from source, process from prototype]; the leading bucket is dropped.
     */
    public static List<IQueryPathElement> createPathFromPrototype(List<IQueryPathElement> sourcePath, List<IQueryPathElement> prototypePath) {
        List<IQueryPathElement> resultList = new ArrayList<>();
        
        int offset = 0;
        
        // Skip a leading bucket element in the source path
        if (sourcePath.get(0).getQueryKey().equals("bucket")) {
            offset = 1;
        }

        // Follow prototype to find match point
        int pos = 0;
        // Keeps the source's own elements, with their matchers, for as long as their query keys
        // follow the prototype in order.
        while (pos + offset < sourcePath.size() && pos < prototypePath.size() && sourcePath.get(pos+offset).getQueryKey().equals(prototypePath.get(pos).getQueryKey())) {
            resultList.add(sourcePath.get(pos+offset));
            pos++;
        }

        // Append rest of prototype
        for (int i = pos; i < prototypePath.size(); i++) {
            resultList.add(prototypePath.get(i));
        }
       
        return resultList;
    }

    /**
     * Every node must be an AbstractNodeData, or an Exception is thrown; each builds a path
     * element that writes its text into the shared buffer in list order.
     */
    public static String toPath(ArrayList<INodeData> nodes) throws Exception{
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nodes.size(); i++) {
            INodeData node = nodes.get(i);
            if (!(node instanceof AbstractNodeData))
                throw new Exception("Invalid type, " + node.toString() + " is not of type AbstractNodeData");
            AbstractNodeData and = (AbstractNodeData)node;
            and.createQueryPathElement().buildQueryPath(sb);            
        }
        return sb.toString();
    }

    /**
     * Joins the elements' own text in order, adding no separator here.
     */
    public static String toPath(List<IQueryPathElement> path) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < path.size(); i++) {
            path.get(i).buildQueryPath(sb);
        }
        return sb.toString();
    }
    
    public static Query createQuery(String action, String granularity, String path) {
        HashMap<String, String> parameters = getBasicParameters(action, granularity, path);
        return createQueryFromParameters(parameters);
    }

	/**
	 * Turns InvalidQueryException into an unchecked IllegalStateException, so callers must pass
	 * parameters they know are valid.
	 */
	private static Query createQueryFromParameters(HashMap<String, String> parameters) {
		try {
			return QueryFactory.createQuery(parameters);
		} catch (InvalidQueryException e) {
			throw new IllegalStateException(e);
		}
	}

    public static HashMap<String, String> getBasicParameters(String action, String granularity, String path) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", action);
        parameters.put("granularity", granularity);
        parameters.put("path", path);
        return parameters;
    }
    
    public static HashMap<String, String> getBasicParameters(String action, String path) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", action);
        parameters.put("path", path);
        return parameters;
    }

    /**
     * Builds a global set_info query on the fixed 5m granularity, written in the same
     * "[name='...']" form that QueryTimeRange.getQueryParameters produces.
     */
    public static SetInfoQuery createSetInfoQuery(String queryPath, String niiKey, String niiValue) {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("action", "set_info");
        parameters.put("granularity", "[name='5m']");
        parameters.put("path", queryPath);
        parameters.put("global", String.valueOf(true));
        parameters.put("nii_name", niiKey);
    	// A null value is sent as the empty string.
    	if (niiValue == null) niiValue = "";
        parameters.put("nii_value", niiValue);
        // The cast throws ClassCastException if QueryFactory makes any other type for "set_info".
        return (SetInfoQuery) QueryPathHelper.createQueryFromParameters(parameters);
    }
    
	/**
	 * Returns the third element only when the path has exactly three elements and that element's
	 * key is "probegroup"; otherwise null.
	 */
	public static IQueryPathElement checkProbeGroupQuery(ArrayList<IQueryPathElement> queryPath) {
		IQueryPathElement probeGroupPathElem = null;
		if (queryPath.size() == 3) {
			IQueryPathElement pathElem = queryPath.get(2);
			if (pathElem.getQueryKey().equals("probegroup")) probeGroupPathElem = pathElem;
		}
		return probeGroupPathElem;
	}

	/**
	 * Returns the matcher only when the element has exactly one and its key names the apps info
	 * key; null otherwise.
	 */
	public static Map.Entry<String, NodeDataFieldMatcher> getAppsNiiFieldMatcher(IQueryPathElement pathElem) {
		Map.Entry<String, NodeDataFieldMatcher> appsNiiFieldMatcher = null;
		Map<String, NodeDataFieldMatcher> matchers = pathElem.getFieldMatchers();
		if (matchers != null && matchers.size() == 1) {
			Map.Entry<String, NodeDataFieldMatcher> fieldMatcher = matchers.entrySet().iterator().next();
			if (INodeData.Helper.getInfoKeyNameFromKey(fieldMatcher.getKey()).equals(NIIKey.apps.name())) {
				appsNiiFieldMatcher = fieldMatcher;
			}
		}
		return appsNiiFieldMatcher;
	}
    
    
    /**
     * Prints 1, 0, 1, 1, 0 and 2, showing how createSubPath clamps an end past the path's size and
     * handles an empty path.
     */
    public static void main(String[] args) {
        IQueryPathElement qpe1 = new QueryPathElement("foo1");
        IQueryPathElement qpe2 = new QueryPathElement("foo2");
        IQueryPathElement qpe3 = new QueryPathElement("foo3");
        
        List<IQueryPathElement> p1 = Arrays.asList(new IQueryPathElement[] { qpe1 });
        List<IQueryPathElement> p2 = new ArrayList();
        List<IQueryPathElement> p3 = Arrays.asList(new IQueryPathElement[] { qpe1, qpe2, qpe3 });

        List<IQueryPathElement> res = null;
        
        res = createSubPath(p1, 0);
        System.out.println(res.size());

        res = createSubPath(p1, 1);
        System.out.println(res.size());

        res = createSubPath(p1, 0, 1);
        System.out.println(res.size());

        res = createSubPath(p1, 0, 2);
        System.out.println(res.size());

        res = createSubPath(p2, 0, 1);
        System.out.println(res.size());

        res = createSubPath(p3, 0, p3.size() - 1);
        System.out.println(res.size());
    }

    
}
