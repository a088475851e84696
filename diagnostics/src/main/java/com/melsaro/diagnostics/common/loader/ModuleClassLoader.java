/*
 * URLClassLoader for one module whose class path comes from a semicolon-separated list of entries
 * resolved against an install directory. It searches its own URLs before delegating to its parent.
 * Every class it defines gets AllPermission through one shared permission collection. On first
 * request it creates a ModuleLoaderHook by loading that class through itself, so the hook comes
 * from this loader's URLs when they contain it.
 */
package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.IModuleLoaderHook;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ModuleClassLoader extends URLClassLoader {

    /**
     * Built once in the static block and returned for every code source in every instance.
     */
    private static final PermissionCollection pc;

    private final String name;

    private final File installDir;

    private final boolean canInstrument;

    // one instance per class loader.

    private IModuleLoaderHook loaderHook;

    // one PermissionCollection for all classloaders

    static {
        pc = new Permissions();
        pc.add(new AllPermission());
    }

    protected ModuleClassLoader(String urls, ClassLoader parent, String name,
            String installPath, boolean canInstrument,
            LogFactory logFactory) {
        super(parseUrls(urls, installPath, logFactory.getLog(ModuleClassLoader.class)), parent);
        // The suffix shows in toString: the name agent gives "agent ClassLoader[canInstrument]".
        this.name = name + " ClassLoader";
        this.installDir = new File(installPath);
        this.canInstrument = canInstrument;
    }

    public String toString() {
        return name + "[" + (canInstrument ? "canInstrument" : "cannotInstrument") + "]";
    }

    public boolean canInstrument() {
        return canInstrument;
    }

    public File getInstallDir() {
        return installDir;
    }

    // nasty helper reflection method.

    public static IModuleLoaderHook getModuleLoaderHook(ClassLoader cl) {
        // Loads the hook class by name through the given loader and instantiates it with its
        // no-argument constructor. Any failure is printed and yields null.
        try {
            Class c = cl.loadClass("com.melsaro.diagnostics.common.util.ModuleLoaderHook");
            return (IModuleLoaderHook) c.newInstance();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls create one hook. A null result is not cached, so
     * a failed creation is tried again on the next call.
     */
    public synchronized IModuleLoaderHook getModuleLoaderHook() {
        if (null == loaderHook) {
            loaderHook = getModuleLoaderHook(this);
        }
        return loaderHook;
    }

    protected PermissionCollection getPermissions(CodeSource codesource) {
        return pc;
    }

    /**
     * Child-first order: an already loaded class is returned first, then this loader's own URLs
     * are tried. Only a NoClassDefFoundError or ClassNotFoundException from them falls back to
     * normal parent delegation.
     */
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {

        Class c = findLoadedClass(name); // do first because super.findLoadedClass does not
        if (c != null) return c;

            try {
                c = findClass(name);
                if (c != null) {
                    if (resolve) resolveClass(c);
                    return c;
                }
            }
            catch (NoClassDefFoundError ncdfe) {
            }
            catch (ClassNotFoundException cnfe) {
                // fall through below.
            }
        return super.loadClass(name, resolve);
    }

    private static URL[] parseUrls(String pathList, String basePath, Logger logger) {
        if (pathList == null) return new URL[0];
        StringTokenizer entries = new StringTokenizer(pathList, ";");
        ArrayList<URL> urls = new ArrayList<URL>(4);
        while (entries.hasMoreTokens()) {
            try {
                // Each entry uses forward slashes and is resolved relative to basePath: lib/x.jar
                // under /opt/app becomes /opt/app/lib/x.jar. An entry that fails canonicalization
                // is logged and skipped, and a null list gives no URLs.
                String fileName = entries.nextToken().replace('/', File.separatorChar);
                File f = new File(basePath, fileName).getCanonicalFile();
                urls.add(f.toURL());
            }
            catch (IOException ioe) {
                logger.severe("Error parsing path into URL: " + pathList, ioe);
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }
}
