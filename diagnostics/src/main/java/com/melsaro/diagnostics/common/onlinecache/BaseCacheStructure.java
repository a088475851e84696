/*
 * Defines two shared SyntheticLevel constants, built from the labels "trends" and "trees", for
 * other code to reference.
 */
package com.melsaro.diagnostics.common.onlinecache;

import com.melsaro.diagnostics.common.data.graph.node.SyntheticLevel;

public class BaseCacheStructure {
    public static final SyntheticLevel TRENDS_PATH = new SyntheticLevel("trends");
    public static final SyntheticLevel TREES_PATH = new SyntheticLevel("trees");
}
