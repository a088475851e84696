/*
 * Wraps a class-path resource so that reading its class bytes first passes them to
 * InstrumenterProxy.preProcess, along with the owning loader and a dotted class name. Every other
 * query is answered by the wrapped resource.
 */
package com.melsaro.opal.capture.inst.hook;

import com.melsaro.opal.capture.proxy.InstrumenterProxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import jdk.internal.loader.Resource;

class Jdk14DelegatingResource extends Resource
{
  Resource origRes;
  String name;
  URLClassLoader urlClassLoader;
  /**
   * Six, the length of the suffix removed from the resource name to get the class name.
   */
  static final int CLASS_EXT_LENGTH = ".class".length();

  Jdk14DelegatingResource(URLClassLoader urlClassLoader, Resource res,
      String name)
  {
    origRes = res;
    this.name = name;
    this.urlClassLoader = urlClassLoader;
  }

  public byte[] getBytes() throws IOException
  {
    byte[] bytes = origRes.getBytes();
    // Drops the suffix and turns slashes into dots, so "a/b/C.class" becomes "a.b.C". The name is
    // expected to end in .class.
    String className = name.substring(0, name.length() - CLASS_EXT_LENGTH)
        .replace('/', '.');

    // The same array is returned below, so whatever preProcess writes into it is what the caller
    // gets.
    InstrumenterProxy.preProcess(urlClassLoader, className, bytes, 0,
        bytes.length);

    return bytes;
  }

  public Manifest getManifest() throws IOException
  {
    return origRes.getManifest();
  }

  public Certificate[] getCertificates()
  {
    return origRes.getCertificates();
  }

  public String getName()
  {
    return origRes.getName();
  }

  public URL getURL()
  {
    return origRes.getURL();
  }

  public URL getCodeSourceURL()
  {
    return origRes.getCodeSourceURL();

  }

  public InputStream getInputStream() throws IOException
  {
    return origRes.getInputStream();
  }

  public int getContentLength() throws IOException
  {
    return origRes.getContentLength();
  }
}
