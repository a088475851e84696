package com.melsaro.diagnostics.ec.api;

/**
 * Data Block Processor Interface
 */
public interface IDataBlockProcessor {

  /**
   * Notifies the processor that a new data block is ready to be processed.
   */
  public void dataBlockAvailable();

}
