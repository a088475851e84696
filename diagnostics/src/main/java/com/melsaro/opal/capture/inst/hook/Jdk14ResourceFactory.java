/*
 * Builds the Jdk14 resource variants: one wraps an existing class resource with its loader and
 * name, and one holds ready-made bytes.
 */
package com.melsaro.opal.capture.inst.hook;

import java.net.URLClassLoader;

import jdk.internal.loader.Resource;

class Jdk14ResourceFactory implements ResourceFactory
{

  public Resource createDelegatingResource(URLClassLoader urlClassLoader,
      Resource orig, String name)
  {
    return new Jdk14DelegatingResource(urlClassLoader, orig, name);
  }

  public Resource createGeneratedBytesResource(String name, byte[] bytes)
  {
    return new Jdk14GeneratedBytesResource(name, bytes);
  }

}
