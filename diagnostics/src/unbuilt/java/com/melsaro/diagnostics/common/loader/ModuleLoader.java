/*
 * Builds a component container of modules and module objects described by a properties file found
 * under the installation directory, then creates, initializes and starts them.
 * initializeEverything runs three phases in order: createModules reads the module list, picks or
 * builds a class loader per module and registers a caching adapter for the module and for each of
 * its objects; initModules instantiates every adapter, drops failures, then runs initialize and
 * postInitialize on modules before objects; startEverything starts every Startable except the
 * loader itself. The phases share the loaded props, the classLoaders cache, moduleOrder and
 * installDir, and props stays null until the first phase runs. Lookups by name or class then go
 * through the underlying pico container.
 */
package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.util.IModuleLoaderHook;
import com.melsaro.diagnostics.common.util.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import mercury.picocontainer.ComponentAdapter;
import mercury.picocontainer.PicoContainer;
import mercury.picocontainer.PicoInitializationException;
import mercury.picocontainer.PicoIntrospectionException;
import mercury.picocontainer.PicoVisitor;
import mercury.picocontainer.Startable;
import mercury.picocontainer.defaults.CachingComponentAdapter;
import mercury.picocontainer.defaults.DecoratingComponentAdapter;

/**
 * The core container class that loads, initializes and starts all
 * of the modules and module objects.
 *
 * @see IModule
 * @see IModuleObject
 */
public class ModuleLoader extends SynchronizedPicoContainer {
    // Property names
    private static final String INIT_MODULE_NAMES = "init.module.names";
    /**
     * Both import keys are stripped from an imported property set before merging, so the main
     * file's values for them are kept.
     */
    private static final String MODULES_TO_IMPORT = "modules.to.import";
    private static final String MODULES_TO_IMPORT_INST = "modules.to.import.instrumentable";
    private static final String OVERRIDE_PROPERTIES_FILE = "modules.properties.file";
    private static final String PROPERTIES_FILE_NAME = "modules.properties";
    /**
     * Keys are formed by appending these suffixes: module "db" reads "db.class.name",
     * "db.object.names", "db.objects", "db.properties" and "db.class.loader"; object "pool" of
     * "db" reads "db/pool.class.name" or "db/pool.ref"; a loader named "lib" reads
     * "lib.class.path".
     */
    private static final String CLASS_NAME_PROPERTY_SUFFIX = ".class.name";
    private static final String REFERENCE_PROPERTY_SUFFIX = ".ref";
    private static final String CL_PATH_PROPERTY_SUFFIX = ".class.path";
    private static final String CL_NAME_PROPERTY_SUFFIX = ".class.loader";
    private static final String PROPERTIES_SUFFIX = ".properties";
    private static final String OBJECTS_PROPERTY_SUFFIX = ".object.names";
    private static final String OBJECT_CLASSES_PROPERTY_SUFFIX = ".objects";
    private static final String MODULE_NAME_DELIMITER = "/";
    private static final String LOGGING_CATEGORY = "com.melsaro.opal.common.loader";
    // Delimiter list
    private static final String MODULE_NAME_DELIMITERS = ", ";
    // Module container data
    private List moduleOrder = new ArrayList();
    // Property data
    private Map classLoaders = new HashMap();
    /**
     * Assigned by createModules; before initializeEverything has run it is null, so methods that
     * read it need that call first.
     */
    private Properties props;
    /**
     * Set before any module is created, so it records that initialization began, not that it
     * finished.
     */
    private boolean initialized = false;
    /**
     * Found by getPropertiesFile; null until then or when no install directory is located.
     */
    private File installDir;
    /**
     * Replaceable through setLogFactory; getModuleProperties passes it to new plain PropertiesUtil
     * objects.
     */
    private LogFactory logFactory = new DefaultLogFactory();

    /**
     * Synchronized, so the whole build runs under the container's lock; an IOException from the
     * first phase is printed and skips the init and start phases.
     */
    synchronized void initializeEverything(final String examplePath) {
        initialized = true;

        // Runs the phases with this code's own permissions, so module creation and class loader
        // set-up are not limited by the caller's access context.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    // Order matters: adapters must be registered before initModules instantiates
                    // them, and components must be initialized before they are started.
                    createModules(examplePath);
                    initModules();
                    startEverything();
                } catch (IOException ioe) {
                    System.err.println("ERROR creating modules: " + ioe);
                }
                return null;
            }
        });
    }

    private void startEverything() {
        // Class lookups use lazily filled static caches; the loader registers itself in its
        // constructor, so it can appear among these instances.
        List startables = getComponentInstancesOfType(startableClass!=null?startableClass:(startableClass=loadClassByName("mercury.picocontainer.Startable")));
        Iterator it = startables.iterator();
        while (it.hasNext()) {
            Startable startable = (Startable) it.next();
            // Don't start the module container
            if (startable == this) {
                continue;
            }

            // Exceptions from start are not caught here, so one failing component stops the loop
            // and the rest stay unstarted.
            startable.start();
        }
    }

    /**
     * Get the log factory for this module container.
     */
    public synchronized LogFactory getLogFactory() {
        return logFactory;
    }

    /**
     * Set the log factory for this module container.
     * Also, set the log factory on the properties of all modules.
     *
     * @param logFactory The new log factory for this module container.
     */
    public synchronized void setLogFactory(LogFactory logFactory) {
        // Stored first so properties created afterwards by getModuleProperties use the new factory
        // too.
        this.logFactory = logFactory;

        for (Iterator modules = getComponentInstancesOfType(iModuleClass!=null?iModuleClass:(iModuleClass=loadClassByName("com.melsaro.diagnostics.common.loader.IModule"))).iterator(); modules.hasNext();) {
            IModule module = (IModule) modules.next();
            PropertiesUtil properties = module.getModuleProperties();
            // Pushes the factory into each existing module's properties so their logging follows
            // the change.
            properties.setLogFactory(logFactory);
        }
    }

    /**
     * An unreadable or missing file yields empty Properties; on an IOException the stack trace is
     * printed and the possibly partly filled Properties is returned.
     */
    private static Properties loadPropertiesFromFile(File propertyFile) {
        Properties p = new Properties();
        try {
            if(propertyFile.canRead()) {
                // The stream is closed by try-with-resources even if load fails.
                try (FileInputStream in = new FileInputStream(propertyFile)) {
                    p.load(in);
                }
            }
        } catch (IOException ioe) {
            System.err.println("IOError loading module properties: " + propertyFile);
            System.err.flush();
            ioe.printStackTrace();
        }
        return p;
    }

    /**
     * Locates the module properties file in the config directory of the
     * installation directory. The file name can be overridden with the
     * <code>modules.properties.file</code> system property.
     *
     * @param examplePath path used to determine the installation directory
     * @return the module properties file, or <code>null</code> if the
     *         installation directory cannot be located
     */
    private File getPropertiesFile(final String examplePath) {
        // Running with -Dmodules.properties.file=alt.properties makes the file name alt.properties
        // instead of modules.properties, still inside the config directory.
        String propsFile = System.getProperty(OVERRIDE_PROPERTIES_FILE, PROPERTIES_FILE_NAME);
        installDir = InstallUtil.getInstallDir(examplePath);
        // Returning null makes createModules fall back to empty properties, so no modules are
        // created.
        if (installDir == null || !installDir.exists()) {
            System.out.println("\nWARNING:  Unable to locate installation directory: " + installDir + "\n");
            System.out.flush();
            return null;
        }
        File propertyFile = new File(installDir, InstallUtil.CONFIG_DIR + propsFile);
        // A missing file is only logged and still returned; loading it then gives empty properties
        // because canRead is false.
        if (propertyFile.exists()) {
            logFactory.getLog(LOGGING_CATEGORY).info("Loading module properties from: " + propertyFile);
        } else {
            logFactory.getLog(LOGGING_CATEGORY).severe("Module properties '" + propertyFile + "' does not exist");
        }
        return propertyFile;
    }

    /**
     * Returns the installation directory determined while loading the
     * module properties.
     *
     * @return the installation directory.
     */
    public File getInstallDir() {
        // Null until getPropertiesFile has run, or when no installation directory was found.
        return installDir;
    }

    /**
     * Tries to guess the installation directory given a class.
     * Uses the class loader to guess.
     *
     * @throws IllegalArgumentException if the class was not loaded from a
     *                                  {@link ModuleClassLoader}.
     */
    public static File guessInstallDir(Class c) {
        ClassLoader cl = c.getClassLoader();
        // A null loader means the bootstrap loader, which cannot be a ModuleClassLoader, so both
        // cases throw.
        if (cl == null || !(cl instanceof ModuleClassLoader)) {
            throw new IllegalArgumentException(c.getName() + " not loaded from a " +
                    "ModuleClassLoader");
        }
        return ((ModuleClassLoader) cl).getInstallDir();
    }

    /**
     * Returns the config directory based on {@link #getInstallDir()}.
     */
    public File getConfigDir() {
        // If no install directory is known, java.io.File treats the null parent as absent and the
        // path becomes relative to the working directory.
        return new File(getInstallDir(), InstallUtil.CONFIG_DIR);
    }

    /**
     * Returns the config file specified and based on {@link #getConfigDir()}.
     */
    public File getConfigFile(String fileName) {
        File configDir = getConfigDir();
        return new File(configDir, fileName);
    }

    /**
     * Get a module by name.
     *
     * @param moduleName The name of the module.
     * @return An IModule matching the name.
     * @throws IllegalArgumentException If no such module exists or does not implement
     *                                  {@link IModule}.
     */
    public synchronized IModule getModule(String moduleName) {
        // Only the adapter's implementation class is checked before instantiating, so a key bound
        // to a non-module fails with the second message instead of a cast error.
        ComponentAdapter ca = pico.getComponentAdapter(moduleName);
        if (ca != null && (iModuleClass!=null?iModuleClass:(iModuleClass=loadClassByName("com.melsaro.diagnostics.common.loader.IModule"))).isAssignableFrom(ca.getComponentImplementation())) {
            // A caching adapter returns the same instance on each call, so repeated lookups share
            // one module.
            return (IModule) ca.getComponentInstance(pico);
        } else if (ca == null) {
            throw new IllegalArgumentException("Module " + moduleName + " does not exist.");
        } else {
            throw new IllegalArgumentException(moduleName + " is not a module but a " + ca.getComponentImplementation());
        }
    }

    /**
     * Get a module by its class.
     *
     * @param moduleClass The class of the module.
     * @return An IModule with with Class moduleClass, or <code>null</code> if there is none.
     * @throws IllegalArgumentException If moduleClass does not
     *                                  implement {@link IModule}.
     * @throws IllegalStateException    If more than one such module exists.
     */
    public synchronized IModule getModule(Class moduleClass) {
        // Unlike the by-name lookup, zero matches returns null; two or more matching instances
        // throw IllegalStateException.
        if (!(iModuleClass!=null?iModuleClass:(iModuleClass=loadClassByName("com.melsaro.diagnostics.common.loader.IModule"))).isAssignableFrom(moduleClass)) {
            throw new IllegalArgumentException(moduleClass + " does not implement IModule");
        }
        List cas = pico.getComponentInstancesOfType(moduleClass);
        if (cas.size() > 1) {
            throw new IllegalStateException("Multiple " + moduleClass + " modules, use ModuleLoader.getComponentInstancesOfType() instead");
        }
        if (cas.isEmpty()) {
            return null;
        }
        return (IModule) cas.get(0);
    }

    /**
     * @param moduleName The name of the module to test for.
     * @return true if moduleName is a module.
     */
    public boolean hasModule(String moduleName) {
        // Same test as getModule(String) without instantiating anything, returning false where
        // that method throws.
        ComponentAdapter ca = pico.getComponentAdapter(moduleName);
        if (ca != null && (iModuleClass!=null?iModuleClass:(iModuleClass=loadClassByName("com.melsaro.diagnostics.common.loader.IModule"))).isAssignableFrom(ca.getComponentImplementation())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the thread context class loader to the module's loader while its properties are read
     * and its classes are resolved, then restores the previous loader in finally. Registration
     * order is module first, then objects from ".object.names", then classes from ".objects". An
     * exception, such as an undefined module class name, propagates to createModules, and objects
     * after the failing step are not registered.
     */
    private ComponentAdapter createModule(final String moduleName, final ClassLoader cl) {
        ComponentAdapter module = (ComponentAdapter) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Thread current = Thread.currentThread();
                ClassLoader prev = current.getContextClassLoader();
                current.setContextClassLoader(cl);
                try {

                // One properties object is shared by the module and all of its objects.
                PropertiesUtil moduleProperties = getModuleProperties(cl, moduleName);
                ComponentAdapter module = registerModuleImplementation(moduleName, cl, moduleProperties);
                moduleOrder.add(module);
                List objectNames = getObjectNamesForModule(moduleName);
                for (Iterator i = objectNames.iterator(); i.hasNext();) {
                    String objectName = (String) i.next();
                    // Each name resolves through "module/object.class.name"; a missing class name
                    // sends it to the reference branch.
                    registerModuleObject(moduleName, objectName, cl, moduleProperties);
                }

                // Each ".objects" entry serves as both class name and object name:
                // "db.objects=a.Pool" registers object "db/a.Pool" of class a.Pool.
                String objectClasses =
                        props.getProperty(moduleName + OBJECT_CLASSES_PROPERTY_SUFFIX);
                if (objectClasses != null) {
                    StringTokenizer st = new StringTokenizer(objectClasses,
                            MODULE_NAME_DELIMITERS);

                    while (st.hasMoreTokens()) {
                        // Just use the class name for the module name
                        String className = st.nextToken();
                        registerModuleObject(className, moduleName, className, cl,
                                moduleProperties);
                    }
                }

                return module;
                } finally {
                    // Runs even when registration throws, so the thread never keeps the module's
                    // loader.
                    current.setContextClassLoader(prev);
                }
            }
        });
        return module;
    }

    private void createModules(String initModuleNames, File propertyFile, boolean instrumentable) throws IOException {
        // The install path is the properties file's grandparent: for
        // /opt/app/config/modules.properties it is /opt/app.
        String installPath = propertyFile.getParentFile().getParentFile().getCanonicalPath();

        // Must iterate through in that order the modules should be loaded
        StringTokenizer st = new StringTokenizer(initModuleNames,
                MODULE_NAME_DELIMITERS);
        while (st.hasMoreTokens()) {
            String moduleName = st.nextToken();
            // An IOException from finding the loader is outside the try and stops the whole loop.
            ClassLoader cl = findClassLoader(moduleName, installPath, instrumentable);

            try {
                // Any Throwable from one module is logged, and the remaining modules are still
                // created.
                createModule(moduleName, cl);
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY)
                        .severe("Error loading module [" + moduleName + "]" + t, t);
            }
        }
    }

    private void createModules(final String examplePath) throws IOException {
        File propertyFile = getPropertiesFile(examplePath);
        if (propertyFile == null) {
            // Empty properties keep later reads of props from hitting null.
            props = new Properties();
            return;
        }
        props = loadPropertiesFromFile(propertyFile);

        // Defaults to "", which yields no tokens and so no modules.
        String initModuleNames = props.getProperty(INIT_MODULE_NAMES, "");
        createModules(initModuleNames, propertyFile, false);
    }

    /**
     * Merges another module set into props and registers its modules under the given
     * instrumentable flag; it registers adapters only, leaving instantiation to initModules.
     */
    private void importAnotherModuleSet(String importPropertyFile, boolean instrumentable) throws IOException {
        File propertyFile = new File(importPropertyFile);
        if (propertyFile.exists() && propertyFile.canRead()) {
            logFactory.getLog(LOGGING_CATEGORY).info("IMPORTING from :" + propertyFile);
            Properties importProps = loadPropertiesFromFile(propertyFile);
            String initModuleNames = importProps.getProperty(INIT_MODULE_NAMES, "");
            // Stripping these keys keeps the main file's module list and import settings from
            // being replaced by putAll.
            importProps.remove(INIT_MODULE_NAMES);
            importProps.remove(MODULES_TO_IMPORT);
            importProps.remove(MODULES_TO_IMPORT_INST);

            int originalSize = props.size();
            int importSize = importProps.size();
            props.putAll(importProps);
            // Detects shared keys by size: 10 original keys plus 4 imported, one shared, merge to
            // 13, which is below 14, so the warning fires; imported values win for shared keys.
            if (props.size() < originalSize + importSize) {
                logFactory.getLog(LOGGING_CATEGORY).warning(
                        "\nWARNING:  Imported modules overwrote one or more " +
                                "properties\n" +
                                "   Original : " + originalSize + "\n" +
                                "   Imported : " + importSize + "\n" +
                                "   MERGED size : " + props.size());
            }
            // The imported modules' install path comes from the imported file's grandparent
            // directory.
            createModules(initModuleNames, propertyFile, instrumentable);
        } else {
            logFactory.getLog(LOGGING_CATEGORY).warning(
                    "Unable to locate module set to import : " +
                            propertyFile.getCanonicalPath());
        }
    }

    /**
     * Determines whether any instrumentable modules are requested for import,
     * either in the module properties or as a system property.
     */
    public boolean willInstrumentableModulesWillBeImported() {
        // True when the key is set in the module properties or as a system property, even to an
        // empty string, since only null counts as unset.
        String modules[] = getInstrumentableModulesToImport();
        for (int i = 0; i < modules.length; i++) {
            if (modules[i] != null) {
                return true;
            }
        }
        return false;
    }

    private String[] getInstrumentableModulesToImport() {
        String instImportModules = props.getProperty(MODULES_TO_IMPORT_INST, null);
        String cmdInstImportModules = System.getProperty(MODULES_TO_IMPORT_INST, null);
        // Always two entries, the properties value then the system value, either of which may be
        // null.
        return new String[]{instImportModules, cmdInstImportModules};
    }

    /**
     * Failures in each phase are logged per component and never stop the other components. A
     * module or object whose initialize throws is not added to the lists and so never gets
     * postInitialize.
     */
    private void initModules() {
        List initializedModules = new ArrayList();
        List initializedModuleObjects = new ArrayList();
        // Instantiate every registered component
        List failedKeys = new ArrayList();
        // Forces creation of every registered component, modules and objects alike, so
        // construction errors surface here.
        for (Iterator i = pico.getComponentAdapters().iterator(); i.hasNext();) {
            ComponentAdapter ca = (ComponentAdapter) i.next();
            try {
                ca.getComponentInstance(pico);
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY)
                        .severe("Error creating component: " + ca.getComponentKey() + ": " + t, t);
                failedKeys.add(ca.getComponentKey());
            }
        }
        // Removal waits until the walk over the adapters has ended, so that collection is not
        // changed while it is being iterated.
        for (Iterator i = failedKeys.iterator(); i.hasNext();) {
            // Unregistering the failed components keeps the type lookups below from trying to
            // create them again.
            pico.unregisterComponent(i.next());
        }
        // Modules are initialized before any object, so an object's initialize can rely on its
        // module already being initialized.
        for (Iterator i = pico.getComponentInstancesOfType(iModuleClass!=null?iModuleClass:(iModuleClass=loadClassByName("com.melsaro.diagnostics.common.loader.IModule"))).iterator(); i.hasNext();) {
            IModule module = (IModule) i.next();
            try {
                // Components already initialized are skipped and left out of the lists, so
                // postInitialize runs only for those initialized in this call.
                if (!module.isInitialized()) {
                    module.initialize();
                    initializedModules.add(module);
                }
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY)
                        .severe("Error in initialize: " + module.getName() + ": " + t, t);
            }
        }

        for (Iterator i = pico.getComponentInstancesOfType(iModuleObjectClass!=null?iModuleObjectClass:(iModuleObjectClass=loadClassByName("com.melsaro.diagnostics.common.loader.IModuleObject"))).iterator(); i.hasNext();) {
            IModuleObject modObj = (IModuleObject) i.next();
            try {
                if (!modObj.isInitialized()) {
                    // The object is given its module, obtained from the object itself.
                    modObj.initialize(modObj.getModule());
                    initializedModuleObjects.add(modObj);
                }
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY)
                        .severe("Error in initialize: " + modObj + ": " + t, t);
            }
        }
        // Now postInitialize all the modules
        for (Iterator i = initializedModules.iterator(); i.hasNext();) {
            IModule module = (IModule) i.next();
            try {
                module.postInitialize();
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY)
                        .severe("Error in module postInitialize: " + module + ": " + t, t);
            }
        }
        // Now postInitialize all the module objects
        for (Iterator i = initializedModuleObjects.iterator(); i.hasNext();) {
            IModuleObject modObj = (IModuleObject) i.next();
            try {
                modObj.postInitialize(modObj.getModule());
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY)
                        .severe("Error in module object postInitialize: " +
                                modObj + ": " + t, t);
            }
        }
    }


    /**
     * @param moduleName the name of a module
     * @return a list of strings that represent object names for a module.
     */
    protected List getObjectNamesForModule(String moduleName) {
        // Absent key gives an empty list; "db.object.names=pool, cache" gives [pool, cache].
        // Protected, so subclasses may change where names come from.
        String objectNames =
                props.getProperty(moduleName + OBJECTS_PROPERTY_SUFFIX);
        ArrayList list = new ArrayList();
        if (objectNames != null) {
            StringTokenizer st = new StringTokenizer(objectNames,
                    MODULE_NAME_DELIMITERS);
            while (st.hasMoreTokens()) {
                list.add(st.nextToken());
            }
            return list;
        }

        return list;
    }

    private String getModuleClassNameProperty(String moduleName) {
        return moduleName + CLASS_NAME_PROPERTY_SUFFIX;
    }

    /**
     * For "db" and "pool" this builds "db/pool.class.name".
     */
    private String getObjectClassNameProperty(String moduleName,
                                              String objectName) {
        String rv = getModulePropertyPrefix(moduleName, objectName);
        rv += CLASS_NAME_PROPERTY_SUFFIX;
        return rv;
    }

    /**
     * For "db" and "pool" this builds "db/pool.ref".
     */
    private String getObjectReferenceProperty(String moduleName,
                                              String objectName) {
        String rv = getModulePropertyPrefix(moduleName, objectName);
        rv += REFERENCE_PROPERTY_SUFFIX;
        return rv;
    }

    private String getModulePropertyPrefix(String moduleName, String objectName) {
        return moduleName + MODULE_NAME_DELIMITER + objectName;
    }

    private String getModuleClassName(String moduleName) {
        String classNameProperty = getModuleClassNameProperty(moduleName);
        // Null when the module has no ".class.name" entry.
        String className = props.getProperty(classNameProperty);
        return className;
    }

    private String getObjectClassName(String moduleName, String objectName) {
        String classNameProperty = getObjectClassNameProperty(moduleName,
                objectName);
        String className = props.getProperty(classNameProperty);
        return className;
    }

    /**
     * Register the module as a component in the container.
     */
    private ComponentAdapter registerModuleImplementation(final String moduleName,
                                                          final ClassLoader cl,
                                                          final PropertiesUtil properties) {
        final String className = getModuleClassName(moduleName);
        if (className != null) {
            // Loading goes through the module's own loader so the class comes from that loader's
            // class path.
            final Class moduleClass = getComponentClass(className, cl);
            // The caching wrapper means the module is constructed once and reused on every lookup.
            ComponentAdapter ca = new CachingComponentAdapter(new ModuleLoaderClosure3(this, properties, moduleName,
                    className, moduleName, moduleClass, null));
            pico.registerComponent(ca);
            return ca;
        } else {
            // Propagates through createModule to createModules, which logs it and moves on to the
            // next module.
            throw new IllegalArgumentException(moduleName + " not defined.");
        }
    }

    /**
     * Register the object as a component in the container.
     *
     * @param module the module owning the object
     * @param type   the implementation class of the object
     */
    protected void registerModuleObject(IModule module, Class type) {
        // Registers the type keyed by class and instantiates it at once, outside the
        // properties-driven path.
        registerComponentImplementation(type);
        Object object = getComponentInstanceOfType(type);
        //Setting owning module to the module that inspired the object creation
        if (object != null && (object instanceof IModuleObject)) {
            ((IModuleObject) object).setOwningModule(module.getName(), this);
        }
    }    

    protected void registerModuleObject(String moduleName, String objectName,
                                        ClassLoader cl,
                                        PropertiesUtil properties) {
        // A null class name is passed through and selects the reference branch.
        String className = getObjectClassName(moduleName, objectName);
        registerModuleObject(className, moduleName, objectName, cl, properties);
    }

    private void registerModuleObject(final String className,
                                      final String moduleName,
                                      final String objectName,
                                      final ClassLoader cl,
                                      final PropertiesUtil properties) {
        // A class name registers a new caching component; otherwise the object must name an
        // existing component through "module/object.ref".
        if (className != null) {
            // Full names join module and object with "/", e.g. "db/pool".
            final String fullObjectName = getFullModuleObjectName(moduleName, objectName);
            Class moduleClass = getComponentClass(className, cl);
            //report nothing to the log. the getComponentClass already made enough noise
            if (moduleClass == null) {
                // A class that fails to load is skipped so the module's other objects still
                // register.
                return;
            }
            ComponentAdapter ca = new CachingComponentAdapter(new ModuleLoaderClosure4(this, properties, moduleName,
                    fullObjectName, moduleClass, null));
            pico.registerComponent(ca);
        } else {
            // This is just a reference
            String refProperty = getObjectReferenceProperty(moduleName, objectName);
            // The reference value is the key of another component, such as "shared/pool".
            String referenceName = props.getProperty(refProperty);
            if (referenceName != null) {
                // The target is resolved when an instance is requested, not now, so it may be
                // registered later.
                ComponentAdapter ca = new ForwardReference(referenceName);
                DecoratingComponentAdapter dca = new ModuleLoaderClosure5(this, moduleName, objectName, ca);
                pico.registerComponent(dca);
            } else {
                // Raised when an object has neither a class name nor a reference.
                throw new IllegalArgumentException(
                        moduleName + MODULE_NAME_DELIMITER +
                                objectName + " Does not exist.");
            }
        }
    }

    /**
     * Returns null on any Exception after printing it; Errors such as NoClassDefFoundError are not
     * caught and propagate.
     */
    private Class getComponentClass(String className, ClassLoader cl) {
        try {
            Class moduleClass = cl.loadClass(className);
            // Requires the class to be defined by this loader itself: if a parent loader defines
            // it, the mismatch exception is caught just below and the method returns null.
            if (moduleClass.getClassLoader() != cl) {
                String error = "ClassLoader mis-match: wanted " + cl + ", got " + moduleClass.getClassLoader();
                System.err.println(error);
                throw new IllegalArgumentException(error);
            }
            return moduleClass;
        } catch (Exception e) {
            System.out.println("Error creating module object " + className + ": " + e);
            System.out.println("  from " + cl);
            System.out.flush();
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Resolves the class loader for a module: the container's own class
     * loader when forced, when no loader is named or when it is "default";
     * otherwise a cached or newly created {@link ModuleClassLoader} for the
     * named loader and its class path.
     */
    private synchronized ClassLoader findClassLoader(String moduleName,
                                                     String installPath, boolean canInstrument) throws IOException {
        // When the force.default.classpath system property is true, every module uses the
        // container's loader and the cache is bypassed.
        if (Boolean.getBoolean("force.default.classpath")) {
            return getClass().getClassLoader();
        }
        String classLoaderName =
                props.getProperty(moduleName + CL_NAME_PROPERTY_SUFFIX);
        // A missing or blank loader name, such as "  ", selects the container's loader.
        if (classLoaderName == null || classLoaderName.trim().equals("")) {
            return getClass().getClassLoader();
        } else {
            Object loader = classLoaders.get(classLoaderName);
            if (loader != null) {
                return (ClassLoader) loader;
            } else {
                // "default" is never cached, so it always maps to the container's loader.
                if (classLoaderName.equals("default")) {
                    return getClass().getClassLoader();
                } else {
                    // The class path may be null when the loader has no ".class.path" entry.
                    String classLoaderPath =
                            props.getProperty(classLoaderName + CL_PATH_PROPERTY_SUFFIX);
                    ModuleClassLoader cl = new ModuleClassLoader(classLoaderPath,
                            getClass().getClassLoader(), classLoaderName, installPath,
                            canInstrument, logFactory);
                    // Cached by name, so later modules sharing this loader get it with the
                    // canInstrument flag of its first creation.
                    classLoaders.put(classLoaderName, cl);
                    return cl;
                }
            }
        }
    }

    /**
     * Module properties come from the "<module>.properties" file in the config directory, resolved
     * against the ModuleClassLoader's install directory or else the container's. A readable file
     * is turned into properties by the loader's hook; otherwise plain properties are used. If the
     * hook throws IOException, the error is logged and null is returned.
     */
    private PropertiesUtil getModuleProperties(ClassLoader cl, String moduleName) {
        PropertiesUtil moduleProperties = null;
        String modulePropertiesFileName =
                InstallUtil.CONFIG_DIR +
                        props.getProperty(moduleName + PROPERTIES_SUFFIX);
        try {
            if (modulePropertiesFileName != null) {
                if (cl != null && cl instanceof ModuleClassLoader) {
                    ModuleClassLoader mcl = (ModuleClassLoader) cl;
                    File f = new File(mcl.getInstallDir(),
                            modulePropertiesFileName);
                    if (f.exists() && f.canRead()) {
                        IModuleLoaderHook hook = mcl.getModuleLoaderHook();
                        moduleProperties = hook.createDynamicPropertiesUtil(f);
                    }
                } else {
                    File f = new File(getInstallDir(), modulePropertiesFileName);
                    if (f.exists() && f.canRead()) {
                        IModuleLoaderHook hook =
                                ModuleClassLoader.getModuleLoaderHook(cl);
                        moduleProperties = hook.createDynamicPropertiesUtil(f);
                    }
                }
            }

            if (moduleProperties == null) {
                // Without a readable file the module still gets empty properties bound to the
                // current log factory.
                moduleProperties = new PropertiesUtil(logFactory);
            }

            // copy system properties
            Properties sys = System.getProperties();
            Enumeration sysList = sys.propertyNames();
            // System properties with the module prefix are copied with that prefix removed, after
            // file values, so they override them: -Ddb.pool.size=5 sets pool.size=5 for module db.
            String moduleStart = moduleName + ".";
            int startLength = moduleStart.length();
            while (sysList.hasMoreElements()) {
                String sysProperty = (String) sysList.nextElement();
                if (sysProperty.startsWith(moduleStart)) {
                    moduleProperties.setProperty(
                            sysProperty.substring(startLength),
                            sys.getProperty(sysProperty));
                }
            }
            return moduleProperties;

        } catch (IOException ioe) {
            logFactory.getLog(LOGGING_CATEGORY).severe(
                    "Error loading module properties", ioe);
        }
        return moduleProperties;
    }

    // Lookup information

    /**
     * Returns the object associated with the full name.
     */
    public Object getObjectByFullName(String name) {
        // Names have the form "module/object", as built by getFullModuleObjectName.
        return pico.getComponentInstance(name);
    }

    /**
     * Returns the ComponentAdapter for the module object specified.
     */
    ComponentAdapter getObjectComponentAdapter(String objectName) {
        return pico.getComponentAdapter(objectName);
    }

    /**
     * Returns the full name of a module object, given the module and
     * object name.
     */
    static String getFullModuleObjectName(String moduleName, String objectName) {
        // For "db" and "pool" this returns "db/pool", matching the object registration keys.
        return moduleName + MODULE_NAME_DELIMITER + objectName;
    }

    /**
     * Checks that the initialization has been started.
     *
     * @throws IllegalStateException if the container was not initialized.
     */
    public synchronized void waitUntilInitialized() {
        // Returns at once rather than blocking; it throws only if initializeEverything was never
        // called.
        if (!initialized) {
            throw new IllegalStateException("Bad initialization");
        }
    }

    /**
     * Gives package code the private ".objects" suffix.
     */
    static String access$6() {
        return OBJECT_CLASSES_PROPERTY_SUFFIX;
    }

    /**
     * Gives package code the private name delimiter set.
     */
    static String access$8() {
        return MODULE_NAME_DELIMITERS;
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error, so callers' catch (Exception) blocks
     * do not catch it.
     */
    static Class loadClassByName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Filled on first use by the null-check-then-load pattern; a race only repeats the load, since
     * Class.forName returns the same Class for a name and loader.
     */
    static Class moduleLoaderClass;
    private static Class startableClass;
    private static Class iModuleClass;
    private static Class iModuleObjectClass;
    static Class propertiesUtilClass;
    static Class classClass;
    
    protected ModuleLoader() {
        super();
        // Registers the loader keyed by its own class, so a lookup by ModuleLoader class yields
        // this instance.
        pico.registerComponentInstance(moduleLoaderClass!=null?moduleLoaderClass:(moduleLoaderClass=loadClassByName("com.melsaro.diagnostics.common.loader.ModuleLoader")), this);
    }

    /**
     * Adapter for a reference entry: its key is the target's name, and every call looks up the
     * adapter currently registered under that name.
     */
    private class ForwardReference implements ComponentAdapter {
        private final String referenceName;

        public Object getComponentKey() {
            return referenceName;
        }

        public Class getComponentImplementation() {
            // Returns the ForwardReference class, not the target's class, so implementation-type
            // checks do not see the target's type.
            return getClass();
        }

        public Object getComponentInstance(PicoContainer container) throws PicoInitializationException, PicoIntrospectionException {
            // The target adapter is fetched on each call, so the reference follows whatever is
            // registered under that name at that time.
            return ((PicoContainer)pico).getComponentAdapter(referenceName).getComponentInstance(container);
        }

        public void verify(PicoContainer container) throws PicoIntrospectionException {
            ((PicoContainer)pico).getComponentAdapter(referenceName).verify(container);
        }

        public void accept(PicoVisitor visitor) {
            ((PicoContainer)pico).getComponentAdapter(referenceName).accept(visitor);
        }

        public ForwardReference(String referenceName) {
            this.referenceName = referenceName;
        }
    }
}
