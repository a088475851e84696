/*
 * Replaces the private ucp class path of a URLClassLoader with a MicUrlClassPath that wraps the
 * old one. It can do this for a single loader, or for each URLClassLoader on the system loader's
 * parent chain.
 */
package com.melsaro.opal.capture.inst.hook;

import java.lang.reflect.Field;
import java.net.URLClassLoader;

public class URLClassLoaderHook
{
  private static final boolean DEBUG = false;

  /**
   * These hold the class name, method name and JVM descriptor of hookURLClassLoader, a static
   * method that takes a URLClassLoader and returns void.
   */
  public static final String CLASS_NAME = "com.melsaro.opal.capture.inst.hook.URLClassLoaderHook";
  public static final String HOOK_URL_CLASS_LOADER = "hookURLClassLoader";
  public static final String HOOK_URL_CLASS_LOADER_SIG = "(Ljava/net/URLClassLoader;)V";

  /**
   * The class path replacement subclasses the JDK's internal URLClassPath (jdk.internal.loader since Java 9),
   * so it is looked up by name: where it is not built, loaders are left as they are.
   */
  private static final String MIC_URL_CLASS_PATH = "com.melsaro.opal.capture.inst.hook.MicUrlClassPath";
  private static final Class micUrlClassPathClass = findMicUrlClassPath();

  private static Class findMicUrlClassPath()
  {
    try
    {
      return Class.forName(MIC_URL_CLASS_PATH);
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  public static void hookURLClassLoader(URLClassLoader cl)
  {
    if (micUrlClassPathClass == null)
      return;
    try
    {
      Field ucpField = URLClassLoader.class.getDeclaredField("ucp");
      ucpField.setAccessible(true);

      Object ucp = ucpField.get(cl);

      // Loaders that are already wrapped are skipped, so repeated calls do not wrap a wrapper.
      if (micUrlClassPathClass.isInstance(ucp))
        return;

      // MicUrlClassPath declares one public constructor, taking the loader and then its current
      // class path.
      Object mic_ucp = micUrlClassPathClass.getConstructors()[0].newInstance(new Object[] {cl, ucp});
      ucpField.set(cl, mic_ucp);
    }
    catch (NoSuchFieldException e)
    {
      e.printStackTrace();
    }
    catch (ReflectiveOperationException e)
    {
      e.printStackTrace();
    }
  }

  public static void hookSystemClassLoaders()
  {
    ClassLoader classLoader = ClassLoader.getSystemClassLoader();
    while (classLoader != null)
    {
      if (classLoader instanceof URLClassLoader)
      {
        hookURLClassLoader((URLClassLoader) classLoader);
      }

      // The walk ends when getParent returns null, which stands for the bootstrap loader.
      classLoader = classLoader.getParent();
    }
  }
}
