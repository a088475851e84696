/*
 * Gathers drill-down parameters into one map from a chosen source: a URL query string, applet
 * parameters, a Jetty request, JVM system properties, or nothing. Each static factory wraps its
 * source in a private Provider offering a plain and an indexed lookup. collect() drives both
 * lookups across the name arrays in DrillConstants, folding alias names onto their main name.
 * collect(Transformer) then lets a Transformer rewrite the finished map in place; GuidTransformer
 * turns encoded guid entries into probe, server and URI entries.
 */
package com.melsaro.diagnostics.common.net.bac;

import com.melsaro.diagnostics.common.integration.rum.RumColor;
import com.melsaro.diagnostics.common.integration.rum.RumColorDecodeException;
import com.melsaro.diagnostics.common.logging.Loggers;

import java.applet.Applet;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.MultiMap;

public class DrillParameterCollector {
    /**
     * Maps an alias to its main name; collect() stores an alias's value under the main name, so
     * flavor=x ends up as appMonFlavor=x.
     */
    private static final Map<String, String> DUPLICATE_PARAMETER_MAP = new HashMap<String, String>();

    static {
        DUPLICATE_PARAMETER_MAP.put(DrillConstants.INTEGRATING_APP_2, DrillConstants.INTEGRATING_APP);
        DUPLICATE_PARAMETER_MAP.put(DrillConstants.RUN_NAME, DrillConstants.RUN_ID);
    }

    private final Provider provider;

    /**
     * Private, so instances come only from the factories, each fixing the provider for the
     * collector's lifetime.
     */
    private DrillParameterCollector(Provider provider) {
        this.provider = provider;
    }

    public static DrillParameterCollector getUrlCollector(final URL url) {
        return new DrillParameterCollector(new Provider() {
            private final Map<String, String> parameters = new HashMap<String, String>();

            {
                // The query is parsed once when the provider is built; a URL without a query gives
                // null here and an empty map.
                String query = url.getQuery();
                Loggers.COMMON.warning("DrillParameterCollector.getUrlCollector() QUERY="+query);
                if (null != query) {
                    StringTokenizer argST = new StringTokenizer(query, "&");
                    while (argST.hasMoreTokens()) {
                        // Splits each &-separated pair on '=' and takes tokens two at a time, so
                        // c=2=3 stores c=2 and drops the trailing 3, while b= stores nothing; no
                        // URL decoding is done and a repeated name keeps its last value.
                        StringTokenizer equalST = new StringTokenizer(argST.nextToken(), "=");
                        while (equalST.hasMoreTokens()) {
                            String name = equalST.nextToken();
                            if (!equalST.hasMoreTokens())
                                break;
                            String value = equalST.nextToken();
                            // StringTokenizer never returns empty tokens, so a==1 still yields
                            // a=1.
                            if (name.length() > 0 && value.length() > 0)
                                parameters.put(name, value);
                        }
                    }
                }
            }

            public String valueOf(String param) {
                return parameters.get(param);
            }

            public String valueOf(String param, int index) {
                // Indexed names are plain concatenations, e.g. probe_name with index 0 becomes
                // probe_name0.
                return valueOf(param + String.valueOf(index));
            }
        });

    }

    public static DrillParameterCollector getAppletCollector(final Applet applet) {
        return new DrillParameterCollector(new Provider() {
            public String valueOf(String param) {
                return applet.getParameter(param);
            }

            public String valueOf(String param, int index) {
                return valueOf(param + String.valueOf(index));
            }
        });
    }

    public static DrillParameterCollector getHttpRequestCollector(final Request request) {
        return new DrillParameterCollector(new Provider() {

            private final MultiMap multiMap = request.getParameters();

            public String valueOf(String param) {
                List values = multiMap.getValues(param);
                // A name given more than once counts as absent here, leaving it to the indexed
                // lookup.
                if (null != values && values.size() == 1) {
                    return (String) values.get(0);
                }
                return null;
            }

            public String valueOf(String param, int index) {
                // Tries name+index first, then falls back to the index-th value of a repeated
                // plain name: for probe_name=a&probe_name=b, collect gets probe_name0=a and
                // probe_name1=b, and index 2 returns null, ending the loop.
                String value = valueOf(param + String.valueOf(index));
                if (value == null) {
                    List<String> values = (List<String>) multiMap.getValues(param);
                    if (null != values && index < values.size()) {
                        value = values.get(index);
                    }
                }
                return value;
            }
        });
    }

    /**
     * collect() on this collector always returns an empty map.
     */
    public static DrillParameterCollector getNullCollector() {
        return new DrillParameterCollector(new Provider() {
            public String valueOf(String param) {
                return null;
            }

            public String valueOf(String param, int index) {
                return null;
            }
        });
    }

    public static DrillParameterCollector getSystemPropertiesCollector() {
        return new DrillParameterCollector(new Provider() {

            public String valueOf(String param) {
                return System.getProperty(param);
            }

            public String valueOf(String param, int index) {
                return valueOf(param + String.valueOf(index));
            }
        });
    }

    public Map<String, String> collect() {
        Map<String, String> drillParams = new HashMap<String, String>();

        // non-indexed values
        for (int i = 0; i < DrillConstants.DRILL_PARAMETERS.length; i++) {
        	// Lookups follow array order, so for an alias pair the later name's value replaces the
        	// earlier one.
        	String value = provider.valueOf(DrillConstants.DRILL_PARAMETERS[i]);
        	if (value != null) {
                String mappedParameter = DUPLICATE_PARAMETER_MAP.get(DrillConstants.DRILL_PARAMETERS[i]);
                if (null != mappedParameter) {
                    drillParams.put(mappedParameter, value);
                } else {
                    drillParams.put(DrillConstants.DRILL_PARAMETERS[i], value);
                }
        	}
        }

        // indexed values
        for (int i = 0; i < DrillConstants.INDEXED_DRILL_PARAMETERS.length; i++) {
            // The indexed scan is skipped when the plain name was found, so a single server_name
            // excludes server_name0 and beyond.
            if (!drillParams.containsKey(DrillConstants.INDEXED_DRILL_PARAMETERS[i])) {
                int index = 0;
                // Stops at the first gap: with name0, name1 and name3 set, only name0 and name1
                // are collected, and without name0 nothing is; the loop relies on the provider
                // eventually returning null.
                while (true) {
	                String value = provider.valueOf(DrillConstants.INDEXED_DRILL_PARAMETERS[i], index);
	                if (value == null)
	                    break;
	                // The key is always name+index, whether the value came from a suffixed name or
	                // from a repeated plain name.
	                drillParams.put(DrillConstants.INDEXED_DRILL_PARAMETERS[i] + String.valueOf(index), value);
                    index++;
                }
            }
        }
        return drillParams;
    }

    public Map<String, String> collect(Transformer transformer) throws Exception {
        // The transformer changes this same map; if it throws, the exception propagates and no map
        // is returned.
        Map<String, String> drillParams = collect();
        transformer.transform(drillParams);
        return drillParams;
    }

	public static class GuidTransformer implements Transformer {
		String encrytionKey;

		public GuidTransformer(String encrytionKey) {
			this.encrytionKey = encrytionKey;
		}

		public void transform(Map<String, String> drillParams) throws RumColorDecodeException {
			Map<String, String> additionalParams = new HashMap<String, String>();
			List<String> parametersToRemove = new ArrayList<String> ();
			// Additions and removals are gathered separately because changing a HashMap while
			// iterating its entry set would throw ConcurrentModificationException.
			for (Map.Entry<String, String> entry : drillParams.entrySet()) {
				String drillConstant = entry.getKey();
				if (drillConstant.startsWith(DrillConstants.GUID)) {
					// The suffix after guid becomes the index of the derived keys, so guid2
					// produces probe_group_name2 and so on; a bare guid key gives unsuffixed
					// names.
					String index = drillConstant.substring(DrillConstants.GUID.length());
					String encodedGuid = entry.getValue();

					RumColor.Guid guid = RumColor.decodeGuid(encodedGuid, encrytionKey);
					if (guid == null)
						continue;

					// putAll below runs after collection, so these values overwrite same-named
					// keys already supplied by the source.
					additionalParams.put(DrillConstants.PROBE_GROUP_NAME + index, guid.probeGroupName);
					additionalParams.put(DrillConstants.PROBE_NAME + index, guid.probeName);
					additionalParams.put(DrillConstants.SERVER_NAME + index, guid.hostName);
					additionalParams.put(DrillConstants.SR_URI + index, guid.uri);
					parametersToRemove.add(drillConstant);
				}
			}
			drillParams.putAll(additionalParams);
			for (String aParametersToRemove : parametersToRemove) {
				drillParams.remove(aParametersToRemove);
			}
		}
	}

	/**
	 * Implementations must modify the given map in place, since collect(Transformer) returns that
	 * same map.
	 */
	public interface Transformer {
		void transform(Map<String, String> drillParams) throws Exception;
	}

    /**
     * Both lookups return null for an absent value, and collect's indexed loop depends on that
     * null to stop.
     */
    private interface Provider {
        String valueOf(String param);

        String valueOf(String param, int index);
    }
}
