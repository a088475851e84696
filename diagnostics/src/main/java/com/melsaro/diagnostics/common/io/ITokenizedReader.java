package com.melsaro.diagnostics.common.io;

import java.io.IOException;

public interface ITokenizedReader {
  /**
   * @param id
   * @return instance with the given id from the given input source
   * @throws UnsupportedOperationException if the id is unknown.  This can typically happen
   * for typestring or longkey or backreference tokens that are unknown, or for typekeys or string
   * that do know how to process.
   */
  public IWritable read(IWritable.DataIn in, short id) throws IOException;
}
