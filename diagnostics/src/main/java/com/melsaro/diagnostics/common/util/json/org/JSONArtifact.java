package com.melsaro.diagnostics.common.util.json.org;

/**
 * A marker class to test for JSON encodable stuff, so we know what/when to
 * quote and unquote elements in arrays or objects.
 */
public abstract class JSONArtifact {

  /**
   * Subclasses must give the compact JSON text here; the indented form is the other overload.
   */
  public abstract String toString();

  public abstract String toString(int indent) throws JSONException;

}
