/*
 * Provides a fixed set of named view types, each registering itself by name in a shared static map
 * when constructed, so a configuration string can be mapped back to its constant.
 */
package com.melsaro.diagnostics.client.feature;

import java.util.HashMap;
import java.util.Map;

public class FeatureViewType {
  private final String name;
  private FeatureViewType(String name) {
    this.name = name;
    // A second constant with the same name would replace the first in the map.
    featureViewMap.put(name, this);
  }
  public String toString() {
    return name;
  }
  /**
   * Looks the name up exactly, so "primary" gives PRIMARY, while an unlisted name or one in
   * different case gives null.
   */
  public static FeatureViewType getTypeForName(String name) {
    return (FeatureViewType)featureViewMap.get(name);
  }
  // declared before the constants so it exists when they register themselves
  private final static Map featureViewMap = new HashMap();
  public final static FeatureViewType PRIMARY = new FeatureViewType("primary");
  public final static FeatureViewType CONCISE = new FeatureViewType("concise");
  public final static FeatureViewType ICONIC = new FeatureViewType("iconic");
  public final static FeatureViewType SUMMARY = new FeatureViewType("summary");
}
