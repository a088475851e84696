/*
 * Checked exception that carries only a message string to its callers.
 */
package com.melsaro.diagnostics.common.util.exceptions;

public class ConfigurationException extends Exception {


  /**
  * Constructs a ConfigurationException
  */
  public ConfigurationException(String str) {
    // Only the message is stored; no cause is attached.
    super(str);
  }
}
