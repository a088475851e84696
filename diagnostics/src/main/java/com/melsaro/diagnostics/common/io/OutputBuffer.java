package com.melsaro.diagnostics.common.io;

import java.io.IOException;

/***********************************************************************************************************************
 * Interacts with the abstract buffer in such a way that content can be copied to other buffers that have the same endian-ness.
 */
public interface OutputBuffer {

  /**
   * Takes a string already serialized to bytes, for buffers with the same byte order.
   */
  public void writePreserializedString(byte[] bytes) throws IOException;

}
