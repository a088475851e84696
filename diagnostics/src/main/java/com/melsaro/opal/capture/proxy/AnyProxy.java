package com.melsaro.opal.capture.proxy;

import com.melsaro.diagnostics.common.loader.IModule;
import com.melsaro.diagnostics.common.loader.ModuleLoader;
import com.melsaro.opal.capture.JavaProbe;

/**
 * Base class for capture proxies.<p>
 *
 * Capture proxies retrieve module objects from the probe's module loader to talk to
 * the capture layer.
 *
 */

public class AnyProxy {

    /**
     * Read once when the class loads, so setting the STUB.CAPTURE system property later has no
     * effect; when true, every lookup below returns null without touching the module loader.
     */
    private static final boolean SHOULD_STUB_CAPTURE = Boolean.getBoolean("STUB.CAPTURE");

    /**
     * See if a particular module is available from the provider
     *
     * @param moduleName Name of module we're looking for.
     * @return The {@link IModule} returned by the module loader
     */
    protected static IModule getModule(String moduleName) {
        ModuleLoader loader = JavaProbe.getModuleLoader();
        return loader.getModule(moduleName);
    }

    /**
     * Try to get componentName from moduleName
     *
     * @param moduleName    Name of module we're after
     * @param componentName Name of component we're after
     * @return An instance of module:componentName as an object, or null
     */
    protected static Object getModuleObject(String moduleName, String componentName) {
        if (SHOULD_STUB_CAPTURE) {
            return null;
        } else {
            // A null module means no such module is loaded, and the caller gets null, the same as
            // when stubbing is on.
            IModule obtainResponseModule = getModule(moduleName);
            if (obtainResponseModule != null) {
                return obtainResponseModule.getObjectByName(componentName);
            }
        }
        return null;
    }

    /**
     * Try to get a component that implements a particular type
     *
     * @param byClass Interface class indicating the type we desire
     * @return An instance of the component of the desired type.
     */
    protected static Object getModuleObject(Class byClass) {
        if (SHOULD_STUB_CAPTURE) {
            return null;
        } else {
            ModuleLoader loader = JavaProbe.getModuleLoader();
            // Unlike the name lookup, a null result here comes straight from the loader, so
            // callers must handle null in both modes.
            return loader.getComponentInstanceOfType(byClass);
        }
    }
}
