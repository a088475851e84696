/*
 * Creates the two kinds of resource that MicUrlClassPath hands out, letting it use a JDK-specific
 * implementation.
 */
package com.melsaro.opal.capture.inst.hook;

import java.net.URLClassLoader;

import jdk.internal.loader.Resource;

interface ResourceFactory
{
  public Resource createDelegatingResource(URLClassLoader urlClassLoader,
      Resource orig, String name);

  public Resource createGeneratedBytesResource(String name, byte[] bytes);
}
