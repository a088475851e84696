package com.melsaro.diagnostics.common.loader;

/**
 * Contract for objects owned by a module: the owner is set first, then initialize runs once and
 * postInitialize after it.
 */
public interface IModuleObject {

    /**
     * This method is responsible for initializing the module object. This
     * method is called exactly once by the owning IModule during the object
     * instantiation.
     * 
     * @param module
     *            is the owning module.
     */
    public void initialize(IModule module);

    /**
     * This method is responsible for setting the IModuleObject owner that is in
     * another module. This is used when the IModuleObject is created and the
     * owner module is not known.
     * 
     * @param module
     *            is the name of the module that owns this IModuleObject.
     * @param moduleLoader
     *            is the ModuleLoader of the owning module.
     */
    public void setOwningModule(String module, ModuleLoader moduleLoader);

    /**
     * Reports whether initialize has run.
     */
    public boolean isInitialized();

    public void postInitialize(IModule module);

    /**
     * Returns the owning module, or null if none is known yet.
     */
    public IModule getModule();
}
