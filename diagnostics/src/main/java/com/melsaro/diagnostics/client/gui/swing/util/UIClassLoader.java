/*
 * Creates and caches one class loader per applet class loader, held in a weak-keyed map so an
 * entry can go once its key is no longer strongly held. The new loader searches the applet
 * loader's URLs minus the applet's code base. It delegates to the applet loader's parent rather
 * than to the applet loader. It returns one shared permission set holding AllPermission for every
 * code source.
 */
package com.melsaro.diagnostics.client.gui.swing.util;

import java.applet.Applet;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

import sun.applet.AppletClassLoader;

/**
 * A class loader over the applet's URLs, minus its code base, that is cached per applet class loader
 * and grants all permissions.
 */
public class UIClassLoader extends URLClassLoader {
    private static final PermissionCollection pc;
    private static WeakHashMap uiClassLoaders;

    static {
        pc = new Permissions();
        pc.add(new AllPermission());

        uiClassLoaders = new WeakHashMap();
    }

    public static ClassLoader createUIClassLoader(Applet applet, AppletClassLoader appletClassLoader) {
        ClassLoader newLoader = null;
        // Lookup and insert share one lock, so concurrent callers with the same applet loader get
        // one instance; on a cache hit the applet argument is not used.
        synchronized (uiClassLoaders) {
            newLoader = (ClassLoader) uiClassLoaders.get(appletClassLoader);
            if (null == newLoader) {
                URL serverURL = applet.getCodeBase();

                URL[] urls = appletClassLoader.getURLs();

                List urlList = new LinkedList(Arrays.asList(urls));
                urlList.remove(serverURL);

                newLoader = new UIClassLoader((URL[]) urlList.toArray(new URL[0]), appletClassLoader);

                // CACHE THE CLASSLOADERS.
                uiClassLoaders.put(appletClassLoader, newLoader);
            }
        }
        return newLoader;
    }

    private UIClassLoader(URL[] urls, ClassLoader sourceLoader) {
        super(urls, sourceLoader.getParent());
    }

    protected PermissionCollection getPermissions(CodeSource codesource) {
        return pc;
    }
}
