package com.melsaro.diagnostics.common.io;

import java.io.IOException;

/**
 * Reader that coordinates reading of compressed IWritable objects from a stream.
 */
public interface IWritableReader {
  /**
   * Writes this reader to the given output.
   */
  public void write(final IWritable.DataOut out) throws IOException;

  /**
   * @return the tokenizer used to compress the output of {@link #write(IWritable.DataOut)}.
   */
  public IWritingTokenizer getTokenizer();
}
