package com.melsaro.opal.capture.inst.hook;

import java.lang.reflect.Field;
import java.net.URLClassLoader;

import sun.misc.URLClassPath;

/**
 * Installs MicUrlClassPath into URL class loaders through reflection on the private ucp field.
 */
public class URLClassLoaderHook
{
  private static final boolean DEBUG = false;

  public static final String CLASS_NAME = "com.melsaro.opal.capture.inst.hook.URLClassLoaderHook";
  public static final String HOOK_URL_CLASS_LOADER = "hookURLClassLoader";
  /**
   * Name and descriptor of hookURLClassLoader, kept as constants so call sites can reference it.
   */
  public static final String HOOK_URL_CLASS_LOADER_SIG = "(Ljava/net/URLClassLoader;)V";

  public static void hookURLClassLoader(URLClassLoader cl)
  {
    try
    {
      Field ucpField = URLClassLoader.class.getDeclaredField("ucp");
      ucpField.setAccessible(true);

      URLClassPath ucp = (URLClassPath) ucpField.get(cl);

      // Skips loaders already hooked, so the class path is never wrapped twice.
      if (ucp instanceof MicUrlClassPath)
        return;

      URLClassPath mic_ucp = new MicUrlClassPath(cl, ucp);
      ucpField.set(cl, mic_ucp);
    }
    catch (NoSuchFieldException e)
    {
      e.printStackTrace();
    }
    catch (IllegalAccessException e)
    {
      e.printStackTrace();
    }
  }

  public static void hookSystemClassLoaders()
  {
    ClassLoader classLoader = ClassLoader.getSystemClassLoader();
    // Walks from the system loader through all its parents and hooks every URLClassLoader found
    // along the way.
    while (classLoader != null)
    {
      if (classLoader instanceof URLClassLoader)
      {
        hookURLClassLoader((URLClassLoader) classLoader);
      }

      classLoader = classLoader.getParent();
    }
  }
}
