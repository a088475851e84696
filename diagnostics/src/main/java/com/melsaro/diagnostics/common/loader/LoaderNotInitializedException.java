/*
 * Unchecked exception thrown when a module loader is requested but none has been set.
 */
package com.melsaro.diagnostics.common.loader;

public class LoaderNotInitializedException extends RuntimeException {
    
    public LoaderNotInitializedException() {
        super();
    }
    
    public LoaderNotInitializedException(String message) {
        super(message);
    }
}
