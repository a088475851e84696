/*
 * Base for objects owned by a module. It records the owning module's name and loader, and resolves
 * the IModule itself lazily on the first getModule call. initialize only sets the flag and
 * postInitialize does nothing.
 */
package com.melsaro.diagnostics.common.loader;

public abstract class AbstractModuleObject implements IModuleObject {

    private boolean isInitialized = false;

    private IModule owningModule;

    private String owningModuleName;

    private ModuleLoader moduleLoader;

    public boolean isInitialized() {
        return isInitialized;
    }

    public void setOwningModule(String module, ModuleLoader moduleLoader) {
        owningModuleName = module;
        this.moduleLoader = moduleLoader;
    }

    public void initialize(IModule module) {
        isInitialized = true;
    }

    public void postInitialize(IModule module) {
    // empty
    }

    /**
     * moduleLoader is set only by setOwningModule(String, ModuleLoader), so calling this earlier,
     * for example from a constructor, throws.
     */
    public ModuleLoader getModuleLoader() {
        if (moduleLoader == null)
            throw new IllegalStateException("Cannot call getModuleLoader() from constructor -- accept it as a parameter instead");

        return moduleLoader;
    }

    /**
     * The module is looked up by name once and then cached. setOwningModule(IModule) sets it
     * directly and skips the lookup.
     */
    public IModule getModule() {
        if ((owningModule == null) && (owningModuleName != null)) {
            owningModule = moduleLoader.getModule(owningModuleName);
        }
        return owningModule;
    }

    public void setOwningModule(IModule owningModule) {
        this.owningModule = owningModule;
    }
}
