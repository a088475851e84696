/*
 * Maps client IP address patterns, in order, to consumer configurations and reports which pattern
 * an IP matches. load builds a fresh map through OrderedPatternMatcher and publishes it with one
 * volatile write, so matchOnIP sees either the old map or the new one whole.
 */
package com.melsaro.diagnostics.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps client IP address patterns to consumer configurations.
 */
public class ClientLocationConfig {

    private static volatile LinkedHashMap<String, ConsumerConfig> ipAddressPatternMap = null;

    public static void load(OrderedDynamicPropertiesUtil dpu) {
        LinkedHashMap<String, ConsumerConfig> tempIpAddressPatternMap = new LinkedHashMap<String, ConsumerConfig>();
        // load ip pattern map
        OrderedPatternMatcher.loadIpPatternMap(dpu, tempIpAddressPatternMap);
        // sync ConsumerConfig Lookups
        ipAddressPatternMap = OrderedPatternMatcher.syncConsumerLookups(tempIpAddressPatternMap);
    }

    public static String matchOnIP(String ipAddress) {
        // The field is read once, so the match uses one map even if load replaces it meanwhile.
        Map<String, ConsumerConfig> tempIpAddressPatternMap = ipAddressPatternMap;
        return OrderedPatternMatcher.matchOnIP(ipAddress, tempIpAddressPatternMap);
    }

    public static void main(String[] args) {
        String a = "203.0.113.55";
        String b = "203.asdf-113.*.55";
        System.out.println(OrderedPatternMatcher.matches(a, b));
    }
}
