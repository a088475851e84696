/*
 * Declares a checked exception that carries no message or cause.
 */
package com.melsaro.diagnostics.common.data.graph;

public class InvalidateCacheException 
    extends Exception 
{
  public InvalidateCacheException() 
  { 
    // do nothing 
  }
}
