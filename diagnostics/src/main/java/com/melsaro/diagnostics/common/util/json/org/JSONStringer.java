package com.melsaro.diagnostics.common.util.json.org;

import java.io.StringWriter;

/**
 * JSONStringer provides a quick and convenient way of producing JSON text. The
 * texts produced strictly conform to JSON syntax rules. No whitespace is added,
 * so the results are ready for transmission or storage. Each instance of
 * JSONStringer can produce one JSON text.
 */
public class JSONStringer extends JSONWriter {

  /**
   * Make a fresh JSONStringer. It can be used to build one JSON text.
   */
  public JSONStringer() {
    // The text builds up in memory, so toString can hand it back when the writer is done.
    super(new StringWriter());
  }

  /**
   * Return the JSON text. This method is used to obtain the product of the
   * JSONStringer instance. It will return <code>null</code> if there was a
   * problem in the construction of the JSON text (such as the calls to
   * <code>array</code> were not properly balanced with calls to
   * <code>endArray</code>).
   *
   * @return The JSON text.
   */
  @Override
  public String toString() {
    // Mode 'd' means the top-level value is complete; any other mode, such as an unclosed array or
    // object, gives null instead of partial text.
    return mode == 'd' ? writer.toString() : null;
  }
}
