package com.melsaro.diagnostics.ec.api;

/**
 * Interface that is utilized for configurable tree trimming functionality
 *
 */
public interface INodeTrimmer {

  /**
   * Trim levels run from none to all; TRIM_CHILDREN keeps the node but drops its subtree.
   */
  public static final int TRIM_NONE = 0;
  public static final int TRIM_CHILDREN = 1;
  public static final int TRIM_ALL = 2;

  /**
   * Returns the trimming level if the given node need to be trimmed, else returns TRIM_NONE
   * @param methodNode
   * @param depth
   * @param fragmentNode
   * @return
   */
  public int getTrimLevel(IMethodNode methodNode, int depth, IFragmentNode fragmentNode);
}
