package com.melsaro.diagnostics.common.util.exceptions;

/**
 * A CommandException subtype, so callers catching CommandException also catch run-state failures.
 */
public class RunStateException extends CommandException {
  

  /**
   * Creates a RunStateException
   *
   * @param str The exception message.
   */
  public RunStateException(String str) {
    super(str);
  }

  public RunStateException(String str, Object detail) {
    super(str, detail);
  }
}
