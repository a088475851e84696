/*
 * Builds and runs a container of modules described by a properties file. initializeEverything is
 * the entry point: it finds the module properties under the install directory, merges an optional
 * extra file, and preloads listed classes. Each listed module then gets a class loader and its own
 * DiagProperties, and the module and its objects are registered as caching constructor-injection
 * adapters in the inherited pico container. initModules instantiates every adapter and drops any
 * that fail. It then runs initialize and postInitialize on modules first and their objects second,
 * after which loggers and common properties are set up and every Startable component is started.
 * props, installDir, classLoaders and logFactory are shared state that later steps rely on earlier
 * ones having filled.
 */
package com.melsaro.diagnostics.common.loader;

import com.melsaro.diagnostics.common.bootstrap.InstallUtil;
import com.melsaro.diagnostics.common.logging.DefaultLogFactory;
import com.melsaro.diagnostics.common.logging.LogFactory;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.util.DiagProperties;
import com.melsaro.diagnostics.common.util.IModuleLoaderHook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import mercury.picocontainer.ComponentAdapter;
import mercury.picocontainer.Parameter;
import mercury.picocontainer.PicoContainer;
import mercury.picocontainer.PicoInitializationException;
import mercury.picocontainer.PicoIntrospectionException;
import mercury.picocontainer.PicoVisitor;
import mercury.picocontainer.Startable;
import mercury.picocontainer.defaults.CachingComponentAdapter;
import mercury.picocontainer.defaults.ComponentParameter;
import mercury.picocontainer.defaults.ConstantParameter;
import mercury.picocontainer.defaults.ConstructorInjectionComponentAdapter;
import mercury.picocontainer.defaults.DecoratingComponentAdapter;

/**
 * This class is responsible for loading and initializing modules.
 */
public class ModuleLoader extends SynchronizedPicoContainer {
    /** libraries (and possibly modules.properties location) is here */
    private static final String LIB_DIR = "lib" + File.separator;

    /** Map of classloaders id -> ModuleClassLoader */
    private Map<String, ModuleClassLoader> classLoaders = new HashMap<>();

    /** the loaded properties */
    private Properties props; // NOSONAR

    /**
     * Filled from common.properties in the config directory during initModule; stays null until
     * that step runs, and getCommonProperties hands out this same instance.
     */
    private static DiagProperties commonProps;

    // names of properties; configuration values defined in modules.properties

    /** comma-separated list of module names as defined in the properties file */
    private static final String INIT_MODULE_NAMES = "init.module.names";
    /** comma-separated list of class names to preload */
    private static final String CLASS_PRELOAD_LIST = "class.preload.list";
    /** modules to import */
    private static final String MODULES_TO_IMPORT = "modules.to.import";
    /** instrumentable modules to import */
    private static final String MODULES_TO_IMPORT_INST = "modules.to.import.instrumentable";
    /** system property of a relative or qualified file name of the properties file to load */
    private static final String OVERRIDE_PROPERTIES_FILE = "modules.properties.file";
    /** system property of a qualified file name of an additional properties file to load */
    private static final String APPEND_PROPERTIES_FILE = "modules.properties.append.fullpath.file";
    /** default properties file name */
    private static final String PROPERTIES_FILE_NAME = "modules.properties";
    /** common properties file name */
    private static final String COMMON_PROPERTIES_FILE_NAME = "common.properties";

    /**
     * Module class keys take the form "<module>.class.name". Object class keys take the form
     * "<module>/<object>.class.name", so module "alarm" with object "queue" reads
     * "alarm/queue.class.name".
     */
    private static final String CLASS_NAME_PROPERTY_SUFFIX = ".class.name";
    /**
     * Read as "<module>/<object>.ref" only when the object has no class name; its value is the key
     * of another registered component to forward to.
     */
    private static final String REFERENCE_PROPERTY_SUFFIX = ".ref";
    /**
     * Keyed by class loader name, not module name: a module with "alarm.class.loader=ext" takes
     * its path from "ext.class.path".
     */
    private static final String CL_PATH_PROPERTY_SUFFIX = ".class.path";
    /**
     * "<module>.class.loader" names the loader; a blank value, the name "default" or the
     * force.default.classpath system property all select this class's own loader.
     */
    private static final String CL_NAME_PROPERTY_SUFFIX = ".class.loader";
    /**
     * "<module>.properties" names the module's own properties file, looked up under the config
     * directory.
     */
    private static final String PROPERTIES_SUFFIX = ".properties";
    /**
     * "<module>.object.names" lists object names whose class names come from the per-object
     * ".class.name" keys.
     */
    private static final String OBJECTS_PROPERTY_SUFFIX = ".object.names";
    /**
     * "<module>.objects" lists class names directly; each is registered under
     * "<module>/<className>", with the class name doubling as the object name.
     */
    private static final String OBJECT_CLASSES_PROPERTY_SUFFIX = ".objects";

    /**
     * Joins module and object names into container keys, e.g. "alarm" and "queue" give
     * "alarm/queue".
     */
    private static final String MODULE_NAME_DELIMITER = "/";

    private static final String LOGGING_CATEGORY = "com.melsaro.opal.common.loader";
    /**
     * Used as StringTokenizer delimiters, so commas and spaces both split; "a, b" and "a b" each
     * yield the two tokens "a" and "b", and empty tokens are skipped.
     */
    private static final String MODULE_NAME_DELIMITERS = ", ";


    /** the installation directory */
    private File installDir; // NOSONAR
    /** the dispatcher's own logging channel, mandatory and non-null */
    private LogFactory logFactory = new DefaultLogFactory();

    /**
     * Registered in the container by the constructor, so modules can receive it by injection; it
     * collects the non-default listeners and the command-line overrides gathered in
     * createModuleProperties.
     */
    private PropertiesManager propertiesManager = new PropertiesManager();

    /**
     * Volatile because uncaughtException reads it without a lock from any thread; it stays null
     * until initModule has finished initModules.
     */
    private volatile Logger errorLogger = null;

    /**
     * Our content is a containing picocontainer that contains all of our modules. This lets us simplify many of our
     * calls with regard to modules.
     */
    synchronized void initializeEverything(final ModuleLoaderSingletonFactory factory, final String examplePath) {
        // The flag is set before any loading, so waitUntilInitialized passes as soon as this
        // method has begun, whatever the outcome of the loading below.
        initialized = true;
        // The loading runs inside doPrivileged, so file reads, class loader creation and
        // context-loader changes use this class's own permissions rather than the caller's;
        // IOExceptions are only printed, while runtime exceptions pass out of this method.
        AccessController.doPrivileged(new PrivilegedAction<Object>() {

            public Object run() {
                try {
                    initModule(examplePath, factory);
                } catch(IOException ioe) {
                    System.err.println("ERROR creating modules: " + ioe);
                }
                return null;
            }
        });
    }

    /**
     * The order matters: props must be filled before preloading and module creation read them.
     * Modules must be registered before the exception handler lookup and initModules. Loggers and
     * common properties are set up only after modules are initialized, and starting comes last.
     */
    private void initModule(String examplePath, ModuleLoaderSingletonFactory factory) throws IOException {
        File propertyFile = getPropertiesFile(examplePath);
        // No install directory means empty props and an early return: no modules are created,
        // nothing is started, and errorLogger stays null.
        if (propertyFile == null) {
            this.props = new Properties();
            return;
        }
        this.props = loadPropertiesFromFile(propertyFile);

        // Read only after the main file, so its entries override main-file entries with the same
        // key through putAll.
        File appendPropertyFile = getAppendPropertiesFile(examplePath);
        if(appendPropertyFile != null) {
            Properties appendProperties = loadPropertiesFromFile(appendPropertyFile);
            props.putAll(appendProperties);
        }

        //preload the configured boot classes
        preloadBootClasses();
         //load modules
        createModules(propertyFile);
        // Looked up after createModules has registered the module adapters, so a handler defined
        // as a module or module object can be found here and handed to the factory before
        // initModules runs.
        GlobalExceptionHandler geh = (GlobalExceptionHandler) getComponentInstanceOfType(GlobalExceptionHandler.class);
        factory.setGlobalExceptionHandler(geh);
        //initialize modules
        initModules();

        // Set only after initModules, so uncaught exceptions reported during module initialization
        // go to standard error instead.
        errorLogger = logFactory.getLog("uncaughtExceptions");
        // config is used by PropertiesManager - ensure logger is initialized
        propertiesManager.loggingInitialized(logFactory.getLog("config"));

        // This name differs from modulesPropsFileName, so the file resolves under the config
        // directory rather than lib.
        File commonPropsFile = getPropertiesFile(examplePath, COMMON_PROPERTIES_FILE_NAME);
        commonProps = new DiagProperties(commonPropsFile, errorLogger);
        commonProps.load();

        // Runs after every module and object has been through initialize and postInitialize.
        startEverything();
    }

    /**
     * Starts every registered Startable component except this loader.
     */
    private void startEverything() {
        // The constructor registers the loader itself, so it shows up here whenever its type is
        // Startable; the identity check below keeps it from starting itself.
        List<Startable> startables = this.getComponentInstancesOfType(Startable.class);
        for (Startable s : startables) {
            if(s == this) {
                // don't start ourselves
                continue;
            }
            // A runtime exception from start is not caught, so it stops the remaining starts and
            // leaves initializeEverything.
            s.start();
        }
    }

    /**
     * Create a ModuleLoader. This is protected so no one outside the framework will ever be able to instantiate it.
     */
    protected ModuleLoader() {
        // Registering the loader and the PropertiesManager up front lets module constructors
        // receive them by injection and lets type lookups find them.
        pico.registerComponentInstance(ModuleLoader.class, this);
        pico.registerComponentInstance(PropertiesManager.class, propertiesManager);
    }

    /**
     * Preload the boot classes given
     */
    private void preloadBootClasses() {
        // The list splits on commas only, so surrounding spaces stay part of the class name; the
        // empty default yields no tokens.
        String classList = props.getProperty(CLASS_PRELOAD_LIST, "");
        StringTokenizer st = new StringTokenizer(classList, ",");
        while (st.hasMoreTokens()) {
            String className = st.nextToken();
            try {
                // Loads and initializes the class through this class's own loader; catching
                // Throwable means linkage errors and failed static initializers only produce a
                // warning.
                Class.forName(className);
            } catch (Throwable t) {
                //do nothing - just warn
                this.logFactory.getLog(LOGGING_CATEGORY).warning("Failed to preload "+ className + ": " + t);
            }
        }
    }

    /**
     * Get the LogFactory for the ModuleLoader.
     *
     * @return The LogFactory
     */
    public synchronized LogFactory getLogFactory() {
        return logFactory;
    }

    /**
     * Returns null when the key has no non-default value recorded in the PropertiesManager.
     */
    public String getConfigUpdateTimeProperty() {
        return propertiesManager.getNonDefaultProperties().getProperty("dispatcher.properties.config.update.time");
    }

    /**
     * Set the LogFactory to use within the ModuleLoader. Any modules that were already created will be changed to use the new
     * LogFactory. This is to allow the application to specify a new LogFactory once it is fully initialized.
     *
     * @param logFactory  The new LogFactory.
     */
    public synchronized void setLogFactory(LogFactory logFactory) {
        // The new factory is stored first, so later getLog calls in this class use it. Then the
        // properties of each registered IModule are switched; components that are not IModule
        // instances are not touched here.
        this.logFactory = logFactory;

        // load the modules and set their log factory.
        List<IModule> modules = getComponentInstancesOfType(IModule.class);
        for (IModule module : modules) {
            DiagProperties properties = module.getModuleProperties();
            properties.setLogFactory(logFactory);
        } // rof
    }

    /**
     * Loads properties from the given file, if it is readable.
     *
     * @param propertyFile The file to be loaded
     * @return The loaded properties, empty if the file could not be read.
     */
    public static Properties loadPropertiesFromFile(File propertyFile) {
        // An unreadable or missing file yields an empty Properties; an IOException is printed to
        // standard error and the Properties object is still returned.
        Properties p = new Properties();
        try {
            if (propertyFile.canRead()) {
                p.load(new FileInputStream(propertyFile));
            }
        } catch (IOException ioe) {
            System.err.println("IOError loading module properties: " + propertyFile);
            System.err.flush();
            ioe.printStackTrace();
        }
        return p;
    }

    /** properties file name override */
    private String modulesPropsFileName;

    private File getPropertiesFile(String examplePath) {
        // The chosen name is kept in a field because the two-argument overload compares against it
        // to pick the lib directory; with no override, "modules.properties" resolves to
        // <install>/lib/modules.properties.
        this.modulesPropsFileName = System.getProperty(OVERRIDE_PROPERTIES_FILE, PROPERTIES_FILE_NAME);
        return getPropertiesFile(examplePath, modulesPropsFileName);
    }

    private File getAppendPropertiesFile(String examplePath) {
        // An absent or empty system property gives null and no append step. Any other value is
        // used as given, so a relative name resolves against the working directory, not the
        // install directory.
        String appendModulesPropsFileName = System.getProperty(APPEND_PROPERTIES_FILE, "");
        if (appendModulesPropsFileName.length() == 0)
            return null;

        File propertyFile = new File(appendModulesPropsFileName);
        if (propertyFile.exists()) {
            logFactory.getLog(LOGGING_CATEGORY).info("Loading " + appendModulesPropsFileName + " from: " + propertyFile);
        } else {
            logFactory.getLog(LOGGING_CATEGORY).severe("Properties file '" + propertyFile + "' does not exist");
        }
        // Returned even when missing; loadPropertiesFromFile then yields an empty set.
        return propertyFile;
    }

    /**
     * Resolves a properties name. An absolute name is used as is. The module properties name goes
     * under "lib" + separator in the install directory, and any other name goes under the config
     * directory name. The directory name is joined by plain string concatenation, so it supplies
     * its own trailing separator.
     */
    private File getPropertiesFile(String examplePath, String propsFile) {
        // Reassigned on every call; getInstallDir, getConfigDir and createModuleProperties read
        // this value.
        this.installDir = InstallUtil.getInstallDir(examplePath);

        // A null return is passed back to initModule, which then loads no modules.
        if (installDir == null || !installDir.exists()) {
            System.out.println("\nWARNING:  Unable to locate installation directory: " + installDir + "\n");
            System.out.flush();
            return null;
        } else {
            String propsDirectory;
            String configDirName = InstallUtil.getConfigDirName();
            propsDirectory = configDirName;

            if(propsFile.equals(this.modulesPropsFileName)) {
                propsDirectory = LIB_DIR;
            }

            File propertyFile = new File(propsFile).isAbsolute() ? new File(propsFile) : new File(installDir, propsDirectory + propsFile);
            // A missing file is only logged and still returned, so loading continues with empty
            // properties.
            if (propertyFile.exists()) {
                logFactory.getLog(LOGGING_CATEGORY).info("Loading " + propsFile + " from: " + propertyFile);
            } else {
                logFactory.getLog(LOGGING_CATEGORY).severe("Properties file '" + propertyFile + "' does not exist");
            }
            return propertyFile;
        }
    }

    public File getInstallDir() {
        return installDir;
    }

    /**
     * Only classes defined by a ModuleClassLoader carry an install directory; classes from the
     * bootstrap loader (a null loader) or any other loader are rejected with
     * IllegalArgumentException.
     */
    public static File guessInstallDir(Class c) {
        ClassLoader cl = c.getClassLoader();
        if ((null == cl) || (!(cl instanceof ModuleClassLoader))) {
            throw new IllegalArgumentException(c.getName() + " not loaded from a ModuleClassLoader");
        }

        return ((ModuleClassLoader) cl).getInstallDir();
    }

    /**
     * Computed on each call from the current installDir and config directory name.
     */
    public File getConfigDir() {
        String configDirName = InstallUtil.getConfigDirName();
        return new File(getInstallDir(), configDirName);
    }

    public File getConfigFile(String fileName) {
        File configDir = getConfigDir();
        return new File(configDir, fileName);
    }

    /**
     * A key with a module implementation returns its instance, created on first request and cached
     * by its adapter. An unknown key, or a key whose implementation is not an IModule, throws
     * IllegalArgumentException with a message for each case.
     */
    public synchronized IModule getModule(String moduleName) {
        ComponentAdapter ca = pico.getComponentAdapter(moduleName);
        if ((ca != null) && IModule.class.isAssignableFrom(ca.getComponentImplementation())) {
            return (IModule) ca.getComponentInstance(pico);
        } else if (ca == null) {
            throw new IllegalArgumentException("Module " + moduleName + " does not exist.");
        } else {
            throw new IllegalArgumentException(moduleName + " is not a module but a " + ca.getComponentImplementation());
        }
    }

    /**
     * Returns null when no module of the type is registered and throws when more than one is, so
     * callers expecting several must query by type themselves.
     */
    public synchronized <T extends IModule> T getModule(Class<T> moduleClass) {
        if (!IModule.class.isAssignableFrom(moduleClass)) {
            throw new IllegalArgumentException(moduleClass + " does not implement IModule");
        }
        
        List matches = pico.getComponentInstancesOfType(moduleClass);
        if (matches.size() > 1)
            throw new IllegalStateException("Multiple " + moduleClass + " modules, use ModuleLoader.getComponentInstancesOfType() instead");
        if (matches.isEmpty())
            return null;
        
        return (T) matches.get(0);
    }

    public List getModules() {
        return pico.getComponentInstancesOfType(IModule.class);
    }

    /**
     * Checks only the registered implementation class, so unlike getModule it never constructs the
     * module.
     */
    public boolean hasModule(String moduleName) {
        ComponentAdapter ca = pico.getComponentAdapter(moduleName);
        return ((ca != null) && IModule.class.isAssignableFrom(ca.getComponentImplementation()));
    }

    /**
     * The name is first tried as given, absolute or relative to the working directory, and then
     * under the config directory. The hook that builds the properties comes from the module's
     * class loader, and an IOException is logged and turns into a null result.
     */
    public DiagProperties createDynamicProperties(ModuleClassLoader mcl, String fileName) {
        DiagProperties dp;

        try {
            File pFile = new File(fileName);
            if (!pFile.exists()) {
                pFile = getConfigFile(fileName);
            }

            IModuleLoaderHook hook = mcl.getModuleLoaderHook();
            dp = hook.createDynamicPropertiesUtil(pFile, propertiesManager.getNonDefaultListener(fileName));
        } catch (IOException ioe) {
            logFactory.getLog(LOGGING_CATEGORY).severe("Unable to read dynamic properties file " + fileName, ioe);
            dp = null;
        }

        return dp;
    }

    /**
     * Runs privileged and returns the module's adapter. It registers the module, then each object
     * from ".object.names", then each class from ".objects". Any exception propagates to
     * createModules after the context loader is restored.
     */
    private ComponentAdapter createModule(final String moduleName, final ClassLoader cl) {
        return (ComponentAdapter) AccessController.doPrivileged(new PrivilegedAction<Object>() {

            public Object run() {
                Thread current = Thread.currentThread();
                ClassLoader prev = current.getContextClassLoader();
                // The context class loader is switched for the time it takes to build the module,
                // so that code in the module resolves through the module's own loader.
                current.setContextClassLoader(cl);
                try {

                // Built once and passed to every registration below, so the module and all its
                // objects are injected with the same DiagProperties instance.
                DiagProperties moduleProperties = createModuleProperties(cl, moduleName);
                ComponentAdapter module = registerModuleImplementation(moduleName, cl, moduleProperties);
                List<String> objectNames = getObjectNamesForModule(moduleName);
                for (String objectName : objectNames) {
                    registerModuleObject(moduleName, objectName, cl, moduleProperties);
                }
                // For example "alarm.objects=com.x.Foo" registers key "alarm/com.x.Foo" with class
                // com.x.Foo.
                String objectClasses = props.getProperty(moduleName + OBJECT_CLASSES_PROPERTY_SUFFIX);
                if (objectClasses != null) {
                    StringTokenizer st = new StringTokenizer(objectClasses, MODULE_NAME_DELIMITERS);
                    while (st.hasMoreTokens()) {
                        String className = st.nextToken();
                        ModuleLoader.this.registerModuleObject(className, moduleName, className, cl, moduleProperties);
                    }
                }
                return module;
                } finally {
                    // Restored in finally so the calling thread keeps its original context loader
                    // even when module creation fails.
                    current.setContextClassLoader(prev);
                }
            }
        });
    }

    private void createModules(String initModuleNames, File propertyFile, boolean instrumentable) throws IOException {//NOSONAR
        // Two levels above the properties file, so <install>/lib/modules.properties gives
        // <install>; the path must have at least two parent levels.
        String installPath = propertyFile.getParentFile().getParentFile().getCanonicalPath();
        StringTokenizer st = new StringTokenizer(initModuleNames, MODULE_NAME_DELIMITERS);
        while (st.hasMoreTokens()) {
            String moduleName = st.nextToken();
            // findClassLoader sits outside the try, so its IOException ends the loop and
            // propagates. Errors inside createModule are logged and skip only that module.
            ClassLoader cl = findClassLoader(moduleName, installPath, instrumentable);
            try {
                createModule(moduleName, cl);
            } catch(Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe("Error loading module [" + moduleName + "]" + t, t);
            }
        }
    }

    private void createModules(File propertyFile) throws IOException {
        // Modules named in init.module.names get non-instrumentable loaders through this path.
        String initModuleNames = props.getProperty(INIT_MODULE_NAMES, "");
        createModules(initModuleNames, propertyFile, false);
    }

    /**
     * Returns values of modules to import that have to be instrumentable
     */
    private String[] getInstrumentableModulesToImport() {
        // Returns the file value first and the system property value second; either element is
        // null when its source has no such key.
        String instImportModules = props.getProperty(MODULES_TO_IMPORT_INST, null);
        String cmdInstImportModules = System.getProperty(MODULES_TO_IMPORT_INST, null);
        return new String[] { instImportModules, cmdInstImportModules };
    }

    public void initModules() {
        List<IModule> initializedModules = new ArrayList<>();
        List<IModuleObject> initializedModuleObjects = new ArrayList<>();

        // ensure all the modules are created (instantiated)
        List<Object> failedKeys = new ArrayList<>();
        // Forces every adapter, modules and objects alike, to build its instance before any
        // initialize call, so construction failures are found first.
        for (ComponentAdapter ca : (Collection<ComponentAdapter>) pico.getComponentAdapters()) {
            try {
                ca.getComponentInstance(pico);
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe("Error creating component: " + ca.getComponentKey() + ": " + t, t);
                failedKeys.add(ca.getComponentKey());
            } // yrt
        } // rof
        // Failed keys are removed after the loop rather than inside it, so the adapter collection
        // is not changed while being iterated; later type lookups then skip those components.
        for (Object key : failedKeys) {
            pico.unregisterComponent(key);
        } // rof

        // load the modules
        Collection<IModule> modules = pico.getComponentInstancesOfType(IModule.class);
        for (IModule module : modules) {
            try {
                // The isInitialized check lets this public method run again without
                // reinitializing; only modules initialized in this call are queued for
                // postInitialize.
                if (!module.isInitialized()) {
                    module.initialize();
                    initializedModules.add(module);
                } // fi
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe("Error in initialize: " + module.getName() + ": " + t, t);
            } // yrt
        } // rof

        // load the objects in the modules
        List<IModuleObject> moduleObjects = pico.getComponentInstancesOfType(IModuleObject.class);
        // Objects are initialized after all modules, so each object's getModule already refers to
        // an initialized module.
        for (IModuleObject modObj : moduleObjects) {
            try {
                if (!modObj.isInitialized()) {
                    modObj.initialize(modObj.getModule());
                    initializedModuleObjects.add(modObj);
                } // fi
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe("Error in initialize: " + modObj + ": " + t, t);
            } // yrt
        } // rof

        // load the modules (postInitialize())
        for (IModule module : initializedModules) {
            try {
                module.postInitialize();
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe("Error in module postInitialize: " + module + ": " + t, t);
            } // yrt
        } // rof

        // load the objects in the modules (postInitialize())
        for (IModuleObject modObj : initializedModuleObjects) {
            try {
                modObj.postInitialize(modObj.getModule());
            } catch (Throwable t) {
                logFactory.getLog(LOGGING_CATEGORY).severe("Error in module object postInitialize: " + modObj + ": " + t, t);
            } // yrt
        } // rof
    }

    /**
     * Returns an empty list when the property is absent; names split on commas and spaces, as in
     * "blah,blah blah".
     */
    protected List<String> getObjectNamesForModule(String moduleName) {
        // Need the objects -- they are in the format :
        // ModuleName.object.names=blah,blah,blah

        String objectNames = props.getProperty(moduleName + OBJECTS_PROPERTY_SUFFIX);
        ArrayList<String> list = new ArrayList<>();
        if (objectNames != null) {
            StringTokenizer st = new StringTokenizer(objectNames, ", ");
            while (st.hasMoreTokens()) {
                list.add(st.nextToken());
            } // elihw
        } // fi
        return list;
    }

    private String getModuleClassNameProperty(String moduleName) {
        return moduleName + CLASS_NAME_PROPERTY_SUFFIX;
    }

    private String getObjectClassNameProperty(String moduleName, String objectName) {
        return getModulePropertyPrefix(moduleName, objectName) + CLASS_NAME_PROPERTY_SUFFIX;
    }

    private String getObjectReferenceProperty(String moduleName, String objectName) {
        return getModulePropertyPrefix(moduleName, objectName) + REFERENCE_PROPERTY_SUFFIX;
    }

    private String getModulePropertyPrefix(String moduleName, String objectName) {
        return moduleName + MODULE_NAME_DELIMITER + objectName;
    }

    private String getModuleClassName(String moduleName) {
        String classNameProperty = getModuleClassNameProperty(moduleName);
        return props.getProperty(classNameProperty);
    }

    private String getObjectClassName(String moduleName, String objectName) {
        String classNameProperty = getObjectClassNameProperty(moduleName, objectName);
        return props.getProperty(classNameProperty);
    }

    /**
     * The adapter is wrapped in a caching adapter, so each module name yields one shared instance.
     * A missing ".class.name" throws IllegalArgumentException, which createModules logs before
     * skipping the module.
     */
    @SuppressWarnings(value = { "unchecked" })
    private ComponentAdapter registerModuleImplementation(final String moduleName, ClassLoader cl, final DiagProperties properties) // NOSONAR
    {
        final String className = getModuleClassName(moduleName);

        if (className != null) {
            Class moduleClass = getComponentClass(className, cl);

            ComponentAdapter ca = new CachingComponentAdapter(new ConstructorInjectionComponentAdapter(moduleName, moduleClass, null) {

                @Override
                protected Parameter[] createDefaultParameters(Class[] params) {
                    // Replaces the default parameter for any constructor argument whose type can
                    // accept a DiagProperties or a ModuleLoader. For a constructor (DiagProperties
                    // p, Foo f), p receives this module's properties and f keeps the container's
                    // normal resolution.
                    Parameter[] defaults = super.createDefaultParameters(params);
                    for (int i = 0; i < params.length; ++i) {
                        if (params[i].isAssignableFrom(DiagProperties.class)) {
                            ((Object[]) defaults)[i] = new ConstantParameter(properties);
                        } else if (params[i].isAssignableFrom(ModuleLoader.class)) {
                            // The parameter is a ModuleLoader object, we will construct any expected
                            // arguments from ModuleLoader objects.
                            ((Object[]) defaults)[i] = new ComponentParameter(Class.class, ModuleLoader.class, false);
                        } // fi
                    } // rof

                    return defaults;
                }

                public Object getComponentInstance(PicoContainer container) throws PicoInitializationException,
                        PicoIntrospectionException {
                    // Name and properties are set right after construction, before initModules
                    // calls initialize.
                    Object object = super.getComponentInstance(container);
                    if (object instanceof IModule) {
                        IModule module = (IModule) object;
                        module.setName(moduleName, ModuleLoader.this);
                        module.setModuleProperties(properties);
                        return object;
                    }

                    // Both exceptions surface in initModules, which logs the failure and
                    // unregisters the key.
                    if (object == null) {
                        throw new IllegalArgumentException("Unable to create an instance of " + className);
                    }
                    throw new IllegalArgumentException(className + " is not an instance of IModule.");
                }

            });
            pico.registerComponent(ca);
            return ca;
        } else {
            throw new IllegalArgumentException(moduleName + " not defined.");
        }
    }

    /**
     * Registers the class under its type, builds the instance at once, and marks it as owned by
     * the given module when it is an IModuleObject.
     */
    protected void registerModuleObject(IModule module, Class type) {
        registerComponentImplementation(type);
        Object object = getComponentInstanceOfType(type);
        if ((null != object) && (object instanceof IModuleObject)) {
            ((IModuleObject) object).setOwningModule(module.getName(), this);
        }
    }

    protected void registerModuleObject(String moduleName, String objectName, ClassLoader cl, DiagProperties properties) {
        String className = getObjectClassName(moduleName, objectName);
        registerModuleObject(className, moduleName, objectName, cl, properties);
    }

    /**
     * Registers an object under "<module>/<object>". With a class name, a class that cannot be
     * loaded leaves nothing registered and only prints the error. Without one, the object falls
     * back to a ".ref" forward, and with neither it throws.
     */
    private void registerModuleObject(final String className, final String moduleName, final String objectName, ClassLoader cl,
            final DiagProperties properties) {
        if (className != null) {
            String fullObjectName = getFullModuleObjectName(moduleName, objectName);

            Class moduleClass = getComponentClass(className, cl);
            if (moduleClass != null) {

                ComponentAdapter ca = new CachingComponentAdapter(new ConstructorInjectionComponentAdapter(fullObjectName, moduleClass,
                        null) {
                    @Override
                    protected Parameter[] createDefaultParameters(Class[] params) {
                        Parameter[] defaults = super.createDefaultParameters(params);
                        for (int i = 0; i < params.length; ++i) {
                            if (params[i].isAssignableFrom(DiagProperties.class)) {
                                ((Object[]) defaults)[i] = new ConstantParameter(properties);
                            } else if (params[i].isAssignableFrom(ModuleLoader.class)) {
                                // The parameter is a ModuleLoader object, we will construct any expected
                                // arguments from ModuleLoader objects.
                                ((Object[]) defaults)[i] = new ComponentParameter(Class.class, ModuleLoader.class, false);
                            } // fi
                        } // rof

                        return defaults;
                    }

                    //We want to set the owning module if the object is a module object
                    public Object getComponentInstance(PicoContainer container) throws PicoInitializationException,
                            PicoIntrospectionException {
                        // Ownership is set on the single cached instance right after construction,
                        // before initModules calls initialize on it.
                        Object object = super.getComponentInstance(container);
                        if ((null != object) && (object instanceof IModuleObject)) {
                            ((IModuleObject) object).setOwningModule(moduleName, ModuleLoader.this);
                        }
                        return object;
                    }

                });
                pico.registerComponent(ca);
            } // fi
        } else {
            // Look for a reference
            String refProperty = getObjectReferenceProperty(moduleName, objectName);
            String referenceName = props.getProperty(refProperty);
            if (referenceName != null) {
                // For "alarm/queue.ref=core/queue", key "alarm/queue" resolves through
                // "core/queue". The decorator supplies the key because ForwardReference reports
                // the target name as its own key.
                ComponentAdapter ca = new ForwardReference(referenceName);
                DecoratingComponentAdapter dca = new DecoratingComponentAdapter(ca) {
                    public Object getComponentKey() {
                        return moduleName + MODULE_NAME_DELIMITER + objectName;
                    }
                };

                pico.registerComponent(dca);
            } else {
                // An object with neither a class name nor a reference throws, which createModules
                // logs as a failure of the whole module.
                throw new IllegalArgumentException(moduleName + MODULE_NAME_DELIMITER + objectName + " Does not exist.");
            } // fi
        } // fi
    }

    @SuppressWarnings(value = { "unchecked" })
    private Class getComponentClass(String className, ClassLoader cl) {
        Class moduleClass;
        try {
            // Requires the class to be defined by cl itself. A class that cl finds through parent
            // delegation is rejected, so a module class sitting on the parent's path fails here.
            moduleClass = cl.loadClass(className);
            if (moduleClass.getClassLoader() != cl) {
                String error = "ClassLoader mis-match: wanted " + cl + ", got " + moduleClass.getClassLoader();
                System.err.println(error);
                throw new IllegalArgumentException(error);
            }
        } catch (Exception e) {
            System.out.println("Error creating module object " + className + ": " + e);
            System.out.println("  from " + cl);
            System.out.flush();
            e.printStackTrace();
            moduleClass = null; // NOSONAR (setting a breakpoint here can be useful)
        }

        return moduleClass;
    }

    /**
     * Check order: the global flag, then a blank name, then the cache, then "default", and only
     * then a new loader. Loaders are cached by name, so modules naming the same loader share one
     * instance, and the first module to create it fixes its instrumentable setting.
     */
    private synchronized ClassLoader findClassLoader(String moduleName, String installPath, boolean canInstrument) throws IOException {
        // true means all modules use the default class loader
        if (Boolean.getBoolean("force.default.classpath"))
            return this.getClass().getClassLoader();

        String classLoaderName = props.getProperty(moduleName + CL_NAME_PROPERTY_SUFFIX);
        if ((classLoaderName == null) || classLoaderName.trim().equals(""))
            return this.getClass().getClassLoader();

        ModuleClassLoader loader = classLoaders.get(classLoaderName);
        if (loader != null)
            return loader;

        if (classLoaderName.equals("default"))
            return this.getClass().getClassLoader();

        // The path comes from "<loader>.class.path" and is null when that key is absent.
        String classLoaderPath = props.getProperty(classLoaderName + CL_PATH_PROPERTY_SUFFIX);
        ModuleClassLoader cl = new ModuleClassLoader(classLoaderPath, this.getClass().getClassLoader(), classLoaderName, installPath,
                canInstrument, logFactory);

        classLoaders.put(classLoaderName, cl);
        return cl;
    }

    /**
     * Reads the module's file from its ModuleClassLoader's install directory, or from this
     * loader's installDir for any other loader. An empty DiagProperties on "dummy" is the
     * fallback, and system overrides are layered on top of either. An IOException is logged, and
     * whatever was built so far, possibly null, is returned.
     */
    private DiagProperties createModuleProperties(ClassLoader cl, String moduleName) {
        DiagProperties moduleProperties = null;

        // properties customized for this module
        String modulePropertiesFileName = props.getProperty(moduleName + PROPERTIES_SUFFIX);
        String configDirName = InstallUtil.getConfigDirName();
        String modulePropertiesSubPath = configDirName + modulePropertiesFileName;

        try {
            if ((null != cl) && (cl instanceof ModuleClassLoader)) {
                ModuleClassLoader mcl = (ModuleClassLoader) cl;
                File f = new File(mcl.getInstallDir(), modulePropertiesSubPath);
                if (f.exists() && f.canRead()) {
                    IModuleLoaderHook hook = mcl.getModuleLoaderHook();
                    moduleProperties = hook.createDynamicPropertiesUtil(f, propertiesManager.getNonDefaultListener(modulePropertiesFileName));
                } // fi
            } else {
                File f = new File(getInstallDir(), modulePropertiesSubPath);
                if (f.exists() && f.canRead()) {
                    IModuleLoaderHook hook = ModuleClassLoader.getModuleLoaderHook(cl);
                    moduleProperties = hook.createDynamicPropertiesUtil(f, propertiesManager.getNonDefaultListener(modulePropertiesFileName));
                } // fi
            } // fi

            // if we did not find the file create properties file based on "dummy" file.
            if (moduleProperties == null) {
                moduleProperties = new DiagProperties(new File("dummy"), logFactory, propertiesManager.getNonDefaultListener(modulePropertiesFileName));
            }

            //inject system properties that start with module.name+"."
            Properties sys = System.getProperties();
            // propertyNames also lists keys from the system properties' defaults, so those can
            // override module settings too.
            Enumeration sysList = sys.propertyNames();
            String moduleStart = moduleName + ".";
            int startLength = moduleStart.length();
            while (sysList.hasMoreElements()) {
                String sysProperty = (String) sysList.nextElement();

                if (sysProperty.startsWith(moduleStart)) {
                    String sysPropertyVal = sys.getProperty(sysProperty);
                    if (sysPropertyVal.endsWith("\\")) {
                        //if a command line property is inoviked with python style escape for lists of strings, then the last char
                        //will be a '\' which will escape the first char of the next property and break the properties config
                        logFactory.getLog(LOGGING_CATEGORY).warning(
                                "Command line override property contains a backslash (property contiuation marker). Unintended side effects may result. "
                                        + "-  property: " + sysProperty + " = [" + sysPropertyVal + "]");
                    }
                    // The module prefix is stripped: -Dalarm.timeout=5 sets "timeout" to "5" in
                    // alarm's properties. The manager records it under the full name
                    // "alarm.timeout".
                    moduleProperties.setProperty(sysProperty.substring(startLength), sysPropertyVal);
                    propertiesManager.addCommandLineOverride(sysProperty, sysPropertyVal);
                }
            }
        } catch (IOException ioe) {
            logFactory.getLog(LOGGING_CATEGORY).severe("Error loading module properties", ioe);
        } // yrt

        return moduleProperties;
    }

    /**
     * Takes a full key such as "alarm/queue" or a module name; instances come from the adapter, so
     * cached ones are shared.
     */
    public Object getObjectByFullName(String name) {
        return pico.getComponentInstance(name);
    }

    ComponentAdapter getObjectComponentAdapter(String objectName) {
        return pico.getComponentAdapter(objectName);
    }

    /**
     * Builds the same "<module>/<object>" key that registrations use, for callers outside this
     * class.
     */
    static String getFullModuleObjectName(String moduleName, String objectName) {
        return moduleName + MODULE_NAME_DELIMITER + objectName;
    }

    /**
     * Resolves the target adapter by name on every call and keeps no instance itself, so the
     * target may be registered after this reference. getComponentImplementation reports
     * ForwardReference's own class, not the target's.
     */
    private class ForwardReference implements ComponentAdapter {

        private final String referenceName;

        public ForwardReference(String referenceName) {
            this.referenceName = referenceName;
        }

        public Object getComponentKey() {
            return referenceName;
        }

        public Class getComponentImplementation() {
            return getClass();
        }

        public Object getComponentInstance(PicoContainer container) throws PicoInitializationException, PicoIntrospectionException {
            // A target key that is not registered yields a null adapter here and a
            // NullPointerException on the call.
            return pico.getComponentAdapter(referenceName).getComponentInstance(container);
        }

        public void verify(PicoContainer container) throws PicoIntrospectionException {
            pico.getComponentAdapter(referenceName).verify(container);
        }

        public void accept(PicoVisitor visitor) {
            pico.getComponentAdapter(referenceName).accept(visitor);
        }
    }

    /**
     * Returns at once: throws IllegalStateException if initializeEverything has not yet set the
     * flag, otherwise does nothing.
     */
    public synchronized void waitUntilInitialized() {
        if (!initialized) {
            throw new IllegalStateException("Bad initialization");
        }
    }

    /**
     * Calls the delegated PicoContainer and returns an instance of <code>aClass</code>. 
     * If it doesn't exist, it will be instantiated and returned to the caller.
     * @param aClass the component
     * @return the instantiated component
     */
    public Object getOrCreateInstance(Class aClass) {
        // A fresh instance built when none is registered is not added to the container, so each
        // such call constructs a new object with its dependencies resolved from pico.
        Object o = getComponentInstanceOfType(aClass);
        if (o == null)
            return new ConstructorInjectionComponentAdapter(aClass, aClass, null).getComponentInstance(pico);
        else
            return o;
    }

    /**
     * Logs an uncaught exception thrown on the given thread, to the error logger
     * if it is available, otherwise to standard error.
     *
     * @param thread The thread that threw the exception.
     * @param e      The exception itself.
     */
    public void uncaughtException(Thread thread, Throwable e) {
        // Until initModule sets errorLogger, messages go to standard error with the stack trace;
        // afterwards they go to the "uncaughtExceptions" log.
        String msg = "Uncaught exception on thread " + thread.getName() + " -- " + e.toString();
        if (errorLogger == null) {
            System.err.println(msg);
            e.printStackTrace();
        } else {
            errorLogger.severe(msg, e);
        }
    }

    /**
     * Written in initializeEverything and read in waitUntilInitialized, both synchronized on this
     * loader.
     */
    private boolean initialized = false;

    /**
     * Returns null until initModule reaches the common properties step, and also when no install
     * directory was found.
     */
    public static DiagProperties getCommonProperties() throws NullPointerException {
        return commonProps;
    }
}
