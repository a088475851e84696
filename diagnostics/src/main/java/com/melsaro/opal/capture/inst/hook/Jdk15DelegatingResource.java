/*
 * Adds a buffer path to the delegating resource, so that class bytes read through getByteBuffer
 * also reach preProcess; code signers are passed through unchanged.
 */
package com.melsaro.opal.capture.inst.hook;

import com.melsaro.opal.capture.proxy.InstrumenterProxy;

import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.security.CodeSigner;

import jdk.internal.loader.Resource;

class Jdk15DelegatingResource extends Jdk14DelegatingResource
{

  public Jdk15DelegatingResource(URLClassLoader urlClassLoader, Resource res,
      String name)
  {
    super(urlClassLoader, res, name);
  }

  @Override
  public ByteBuffer getByteBuffer() throws IOException
  {
    ByteBuffer origBuffer = origRes.getByteBuffer();
    if (origBuffer == null)
      return null;

    int len = origBuffer.remaining();

    String className = name.substring(0, name.length() - CLASS_EXT_LENGTH)
        .replace('/', '.');

    // An array-backed buffer is processed in place and returned itself. Any other buffer, such as
    // a direct one with 1200 bytes remaining, is copied into a new 1200-byte array, which is
    // processed and wrapped.
    if (origBuffer.hasArray())
    {
      InstrumenterProxy.preProcess(urlClassLoader, className, origBuffer
          .array(), origBuffer.arrayOffset(), len);

      return origBuffer;
    }

    byte[] tb = new byte[len];
    origBuffer.get(tb, 0, tb.length);

    InstrumenterProxy.preProcess(urlClassLoader, className, tb, 0, tb.length);

    return ByteBuffer.wrap(tb);
  }

  @Override
  public CodeSigner[] getCodeSigners()
  {
    return origRes.getCodeSigners();
  }

}
