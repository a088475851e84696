/*
 * A local child of a parent TypeSafePicoContainer that registers nothing of its own and forwards
 * each registration to the inherited mpc, but only while its started flag is false. The three
 * registration methods are synchronized, so the flag check and the forwarded call happen as one
 * step for each caller.
 */
package com.melsaro.diagnostics.client.feature;

import com.melsaro.diagnostics.common.util.TypeSafePicoContainer;

import mercury.picocontainer.Parameter;
import mercury.picocontainer.PicoRegistrationException;

/**
 * Dummy class, but needed for the typesafe mega-pico.
 */
class FeatureContainer extends TypeSafePicoContainer {
    /**
     * Read by every registration method; when true, each of them throws IllegalStateException
     * instead of forwarding to mpc.
     */
    private boolean started = false;

    public FeatureContainer(final TypeSafePicoContainer parent) {
        super(parent);
    }

    /**
     * Left empty on purpose, so nothing is added beyond what callers register explicitly.
     */
    public void registerEverythingElse() {
        // Not needed, since this is a local container.
    }

    public synchronized void registerComponentImplementation(Object interfaceClass, Class implementationClass, Parameter[] parameters) throws PicoRegistrationException {
        if (started) {
            throw new IllegalStateException("Cannot register new components once started!");
        }
        mpc.registerComponentImplementation(interfaceClass, implementationClass, parameters);
    }

    public synchronized void registerComponentImplementation(Object key, Class implementationClass) throws PicoRegistrationException {
        if (started) {
            throw new IllegalStateException("Cannot register new components once started!");
        }
        mpc.registerComponentImplementation(key, implementationClass);
    }

    public synchronized void registerComponentInstance(Object key, Object componentInstance) throws PicoRegistrationException {
        if (started) {
            throw new IllegalStateException("Cannot register new components once started!");
        }
        mpc.registerComponentInstance(key, componentInstance);
    }

}
