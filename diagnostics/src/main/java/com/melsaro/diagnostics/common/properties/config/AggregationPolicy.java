package com.melsaro.diagnostics.common.properties.config;

import java.util.StringTokenizer;

/**
 * Parses a comma-separated list such as "probe,probegroup" into a bit set of aggregation modes.
 */
public class AggregationPolicy {
    /**
     * Property that holds the configured name for SQL aggregation strategy
     */
    public static final String SQL_AGGREGATION_POLICY = "sql.aggregation.policy";

    /**
     * Property that holds the configured name for fragment aggregation strategy
     */
    public static final String FRAGMENT_AGGREGATION_POLICY = "fragment.aggregation.policy";

    /*
     * Code for aggregation by probe group
     */
    private static final int AGGREGATION_POLICY_PROBEGROUP = 1;
    /*
     * Code for aggregation by probe
     */
    private static final int AGGREGATION_POLICY_PROBE = 2;
    /*
     * Default aggregation policies (probe group + probe)
     */
    private static final int DEFAULT_AGGREGATION_POLICY = AGGREGATION_POLICY_PROBEGROUP | AGGREGATION_POLICY_PROBE;

    /*
     * Current aggregation policy
     */
    private int policy = DEFAULT_AGGREGATION_POLICY;

    public AggregationPolicy(String strategy) {
        if (strategy == null) {
            // Null keeps the default, where both modes are enabled.
            return;
        }
        if (strategy.length() > 0) {
            policy = 0;
            StringTokenizer st = new StringTokenizer(strategy, ",");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // Tokens are matched ignoring case; unknown tokens are ignored, and tokens are not
                // trimmed, so " probe" does not match.
                if (s.equalsIgnoreCase("probegroup")) {
                    policy |= AGGREGATION_POLICY_PROBEGROUP;
                } else if (s.equalsIgnoreCase("probe")) {
                    policy |= AGGREGATION_POLICY_PROBE;
                }
            }
            // Falling back to both modes keeps aggregation from being switched off entirely by a
            // bad value. An empty string also ends up with the default.
            if (policy == 0) { // unpredictable : reset to the default value
                policy = DEFAULT_AGGREGATION_POLICY;
            }
        }
    }

    @Override
    public String toString() {
        return "Policy=" + policy;
    }

    public boolean isByProbeDisabled() {
        return (policy & AGGREGATION_POLICY_PROBE) == 0;
    }

    public boolean isByProbeGroupDisabled() {
        return (policy & AGGREGATION_POLICY_PROBEGROUP) == 0;
    }
}
