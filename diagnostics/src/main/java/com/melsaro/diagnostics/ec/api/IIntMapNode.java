package com.melsaro.diagnostics.ec.api;

public interface IIntMapNode {

  /**
   * Returns the child node associated with the id
   * @param id
   * @return
   */
  public INode getChildById(int id);
}
