/*
 * Takes the place of a URLClassLoader's class path, keeping the original and forwarding most calls
 * to it. The two getResource overloads that take a check flag behave differently. Names under
 * IMethodSignature.PACKAGE_SIGNATURE are served from bytes returned by
 * InstrumenterProxy.findGeneratedClass. Other class files come back wrapped by the factory, so
 * their bytes pass through preProcess. The static block fixes the factory and the reflective
 * four-argument lookup once, when the class is initialized.
 */
package com.melsaro.opal.capture.inst.hook;

import com.melsaro.opal.capture.api.IMethodSignature;
import com.melsaro.opal.capture.proxy.InstrumenterProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;

import jdk.internal.loader.Resource;
import jdk.internal.loader.URLClassPath;

class MicUrlClassPath extends URLClassPath
{
  private URLClassPath origURLClassPath;
  private URLClassLoader urlClassLoader;
  private static final ResourceFactory resourceFactory;
  private static Method ibm15GetResource = null;

  private static URL emptyArray[] = new URL[]
  {};

  /**
   * The java.version check compares strings: "17".compareTo("1.5") is positive because '7' sorts
   * after '.', so current runtimes take the Jdk15 factory.
   */
  static
  {
    String factoryClassName;
    if (System.getProperty("java.version").compareTo("1.5") >= 0)
      factoryClassName = "com.melsaro.opal.capture.inst.hook.Jdk15ResourceFactory";
    else
      factoryClassName = "com.melsaro.opal.capture.inst.hook.Jdk14ResourceFactory";

    ResourceFactory factory;
    try
    {
      Class factoryClass = Class.forName(factoryClassName);
      factory = (ResourceFactory) factoryClass.newInstance();
    }
    catch (Exception e)
    {
      // If the factory class cannot be loaded or instantiated, resourceFactory is set to null.
      factory = null;
    }

    resourceFactory = factory;

    try
    {
      Class paramTypes[] = new Class[4];

      paramTypes[0] = String.class;
      paramTypes[1] = Boolean.TYPE;
      paramTypes[2] = ClassLoader.class;
      paramTypes[3] = Boolean.TYPE;

      // Looks up a four-argument getResource declared on URLClassPath itself; when there is none,
      // ibm15GetResource stays null.
      ibm15GetResource = URLClassPath.class.getDeclaredMethod("getResource",
          paramTypes);
    }
    catch (NoSuchMethodException nsme)
    {
      ibm15GetResource = null;
    }
  }

  public MicUrlClassPath(URLClassLoader urlClassLoader,
      URLClassPath origURLClassPath)
  {
    // The superclass is given no URLs, so every lookup has to go through origURLClassPath.
    super(emptyArray, null);
    if (origURLClassPath == null)
      throw new NullPointerException("null URLClassPath");
    this.origURLClassPath = origURLClassPath;
    this.urlClassLoader = urlClassLoader;

    try
    {
      Field loadersField = URLClassPath.class.getDeclaredField("loaders");
      loadersField.setAccessible(true);
      List loaders = (List) loadersField.get(origURLClassPath);

      // Writes the loaders list back into the original class path.
      loadersField.set(origURLClassPath, loaders);
    }
    catch (NoSuchFieldException nsfe)
    {
      nsfe.printStackTrace();
    }
    catch (IllegalArgumentException iae)
    {
      iae.printStackTrace();
    }
    catch (IllegalAccessException iae)
    {
      iae.printStackTrace();
    }
  }

  /**
   * Added URLs go to the original path, which does all the searching.
   */
  public void addURL(URL url)
  {
    origURLClassPath.addURL(url);
  }

  public URL[] getURLs()
  {
    return origURLClassPath.getURLs();
  }

  public Enumeration getResources(String name)
  {
    return origURLClassPath.getResources(name);
  }

  public Enumeration getResources(String name, boolean check)
  {
    return origURLClassPath.getResources(name, check);
  }

  public Resource getResource(String name, boolean check,
      ClassLoader classloader, boolean debugSharedClassLoading)
  {
    if (name.startsWith(IMethodSignature.PACKAGE_SIGNATURE))
    {
      return getGeneratedClass(name);
    }
    else
    {
      Resource res;
      try
      {
        // If the reflective call fails for any reason, including a null ibm15GetResource, the
        // two-argument overload is used instead.
        res = (Resource) ibm15GetResource.invoke(origURLClassPath, new Object[]
        {name, new Boolean(check), classloader,
            new Boolean(debugSharedClassLoading)});
      }
      catch (Exception e)
      {
        e.printStackTrace();
        return getResource(name, check);
      }

      return getDelegatedResource(res, name);
    }
  }

  public Resource getResource(String name, boolean check)
  {
    if (name.startsWith(IMethodSignature.PACKAGE_SIGNATURE))
    {
      return getGeneratedClass(name);
    }
    else
    {
      Resource res = origURLClassPath.getResource(name, check);
      return getDelegatedResource(res, name);
    }
  }

  private Resource getDelegatedResource(Resource res, String name)
  {
    // Only class files are wrapped; other resources, and null, come back as they are.
    if (res != null && name.endsWith(".class"))
    {
      return resourceFactory.createDelegatingResource(
          urlClassLoader, res, name);
    }
    else if (res != null)
      return res;
    else
      return null;
  }

  private Resource getGeneratedClass(String name)
  {
    // Six strips ".class", so "p/q/Gen.class" becomes "p.q.Gen" for the lookup.
    String className = name.substring(0, name.length() - 6).replace('/', '.');

    byte[] bytes = InstrumenterProxy.findGeneratedClass(className,
        urlClassLoader);

    // When there are no generated bytes, the resource is reported as not found.
    if (bytes == null)
      return null;
    return resourceFactory.createGeneratedBytesResource(name, bytes);

  }

  public URL findResource(String s, boolean flag)
  {
    return origURLClassPath.findResource(s, flag);
  }

  public Enumeration findResources(String name, boolean check)
  {
    return origURLClassPath.findResources(name, check);
  }

  public Resource getResource(String s)
  {
    // This one-argument form forwards directly, so its result is neither wrapped nor replaced.
    return origURLClassPath.getResource(s);
  }

}
