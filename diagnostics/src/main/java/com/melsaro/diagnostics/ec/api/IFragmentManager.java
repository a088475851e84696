package com.melsaro.diagnostics.ec.api;

import java.util.Set;

/**
 * Interface for setting the allowed fragment names set.
 * 
 */

public interface IFragmentManager {
  /**
   * Sets the fragment names to filter on to the specified set.
   * 
   */

  void setFragmentNamesToFilter(Set<String> allowedFragmentNames);
}
