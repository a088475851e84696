/*
 * Presents a class whose bytes are already in memory as a resource, answering name, length, stream
 * and bytes from the stored values.
 */
package com.melsaro.opal.capture.inst.hook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jdk.internal.loader.Resource;

class Jdk14GeneratedBytesResource extends Resource
{
  String className;
  byte[] bytes;

  Jdk14GeneratedBytesResource(String className, byte[] bytes)
  {
    this.bytes = bytes;
    this.className = className;
  }

  @Override
  public String getName()
  {
    return className;
  }

  @Override
  public URL getURL()
  {
    try
    {
      // Both URL methods report a fixed loopback URL; if it cannot be built, the stack trace is
      // printed and null is returned.
      return new URL("http://127.0.0.1");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public URL getCodeSourceURL()
  {
    try
    {
      return new URL("http://127.0.0.1");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    // Each call makes a fresh stream, so every reader starts at byte 0 of the stored array.
    return new ByteArrayInputStream(bytes);
  }

  @Override
  public int getContentLength() throws IOException
  {
    return bytes.length;
  }

  @Override
  public byte[] getBytes() throws IOException
  {
    return bytes;
  }

}
