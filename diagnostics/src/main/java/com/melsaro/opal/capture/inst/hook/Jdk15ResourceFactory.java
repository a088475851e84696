/*
 * Builds the Jdk15 resource variants; MicUrlClassPath picks this factory when the java.version
 * string sorts at or after "1.5".
 */
package com.melsaro.opal.capture.inst.hook;

import java.net.URLClassLoader;

import jdk.internal.loader.Resource;

class Jdk15ResourceFactory implements ResourceFactory
{

  public Resource createDelegatingResource(URLClassLoader urlClassLoader,
      Resource orig, String name)
  {
    return new Jdk15DelegatingResource(urlClassLoader, orig, name);
  }

  public Resource createGeneratedBytesResource(String name, byte[] bytes)
  {
    return new Jdk15GeneratedBytesResource(name, bytes);
  }

}
