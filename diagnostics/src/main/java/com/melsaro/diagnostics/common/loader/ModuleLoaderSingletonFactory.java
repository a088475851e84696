package com.melsaro.diagnostics.common.loader;

/**
 * Code like
 * <p>
 * public static ModuleLoader moduleLoader = new ModuleLoader();
 * <p>
 * is dangerous because each classloader ends up with its own instance
 * </p>
 * This class is meant to be a central point
 * for creating the single instance of the moduleLoader per classloader.
 */
public class ModuleLoaderSingletonFactory {
    private boolean loaderCreated = false;

    private boolean initStarted = false;

    private volatile ModuleLoader moduleLoader;

    private final String examplePath;

    private final String processName;
    
    private volatile GlobalExceptionHandler globalExceptionHandler = null;
    
    public ModuleLoaderSingletonFactory(String processName, String examplePath) {
        this.examplePath = examplePath;
        this.processName = processName;
    }

    /**
     * Initialization is attempted only once. If that attempt left no loader, every call, including
     * later ones, throws LoaderNotInitializedException.
     */
    public final ModuleLoader getModuleLoader() throws LoaderNotInitializedException {
        // get the module loader.
        synchronized (this) {
            if (!loaderCreated) {
                // set the flag first before anyone else can get in there.
                loaderCreated = true;
                // build the runnable that initializes everything
                InitRunnable initRunnable = new InitRunnable(examplePath);
                // run it either in a special thread group or now.
                runInitialization(initRunnable);
            }
            // this is set either by the thread or if running now then
            // in the initializeEverything method.
            if (null == moduleLoader) {
                throw new LoaderNotInitializedException();
            } 
            return moduleLoader;
        }
    }
    
    /**
     * Runs on the calling thread by default. Subclasses may use runInNewThreadGroup instead.
     */
    protected void runInitialization(Runnable initRunnable) {
        initRunnable.run();
    }
    
    protected final void runInNewThreadGroup(Runnable initRunnable) {
        // Must be called holding this factory's lock, which getModuleLoader holds; wait releases
        // it so the init thread can take it.
        Thread initThread = new Thread(new MyThreadGroup(), initRunnable, "init " + processName);
        initThread.start();
        try {
            // init thread should release this lock only
            // after the moduleLoader member is initialized.
            while (!initStarted) {
                this.wait();
            }
            // wait for init to finish.
            initThread.join();
        } catch (InterruptedException e) {
            moduleLoader.uncaughtException(Thread.currentThread(), e);
        }
    }
    
    protected ModuleLoader newModuleLoader() {
        return new ModuleLoader();
    }
    
    public final void waitUntilInitialized() {
        getModuleLoader().waitUntilInitialized();
    }   
    
    /**
     * May be set only once. A second call throws IllegalStateException.
     */
    void setGlobalExceptionHandler(GlobalExceptionHandler geh) {
        if (this.globalExceptionHandler != null)
            throw new IllegalStateException();
        this.globalExceptionHandler = geh;
    }

    private class MyThreadGroup extends ThreadGroup {
        public MyThreadGroup() {
            super(((processName)));
        }

        public void uncaughtException(Thread t, Throwable e) {
            // The global handler gets the first chance. If it returns false, the loader handles
            // the exception too.
            if (globalExceptionHandler != null && globalExceptionHandler.handleUncaughtException(t, e))
                return;
            else
                moduleLoader.uncaughtException(t, e);
        }
    }

    private class InitRunnable implements Runnable {
        private final String examplePath;

        public InitRunnable(String examplePath) {
            this.examplePath = examplePath;
        }

        public void run() {
            synchronized (ModuleLoaderSingletonFactory.this) {
                // weird semantics.  but you can't have this lock very long.
                initStarted = true;
                ModuleLoaderSingletonFactory.this.notifyAll();
                // construct the module loader
                ModuleLoader ml = newModuleLoader();
                synchronized (ml) { // wait for it to finish constructing.
                    // Published while holding the loader's own lock, so other code synchronizing
                    // on the loader waits for initializeEverything.
                    moduleLoader = ml;
                    // now actually do the hard initialization.
                    moduleLoader.initializeEverything(ModuleLoaderSingletonFactory.this, examplePath);
                }
            }
        }
    }
}
