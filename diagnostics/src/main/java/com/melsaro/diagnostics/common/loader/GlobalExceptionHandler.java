package com.melsaro.diagnostics.common.loader;

/**
 * This interface is used a callback to centralize all unhandled 
 * exceptions. 
 */
public interface GlobalExceptionHandler {
    /**
     * This method will be called by multiple threads on
     * a single instance of the implementor so it must be 
     * thread safe. Implementations should do the bare minimum
     * to gather information necessary to process the exception
     * 
     * If this method returns true, the error is assumbed ot be fully
     * process and the the ModuleLoader's uncaughtException method won't be 
     * called.
     * 
     * @param t thread the uncaught exception occured on
     * @param e the uncaught exception
     * @return boolean true if the uncaught exception is fully
     * handled.  Return false to also have ModuleLoader.uncaughtException() called
     */
    public boolean handleUncaughtException(Thread t, Throwable e);
}
