/*
 * Adds a lookup that builds a new instance on every call instead of returning the container's
 * cached one; like the other lookups, it requires a started container.
 */
package com.melsaro.diagnostics.common.util;

import mercury.picocontainer.defaults.CachingComponentAdapter;
import mercury.picocontainer.defaults.ConstructorInjectionComponentAdapter;

public class TypeSafeInstantiatingPicoContainer<BASE> extends TypeSafePicoContainer<BASE> {
    public TypeSafeInstantiatingPicoContainer() {
        super();
    }

    public TypeSafeInstantiatingPicoContainer(TypeSafePicoContainer parent) {
        super(parent);
    }

    public synchronized <T extends BASE> T getNewInstanceOf(Class<T> componentKey) {
        if (!isStarted()) {
            throw new IllegalStateException("Cannot look up components until started!");
        }
        // The casts require the adapter for componentKey to be a CachingComponentAdapter wrapping
        // a ConstructorInjectionComponentAdapter; calling the inner adapter bypasses the cache.
        CachingComponentAdapter cca = (CachingComponentAdapter) getComponentAdapterOfType(componentKey);
        ConstructorInjectionComponentAdapter cica = (ConstructorInjectionComponentAdapter) cca.getDelegate();
        return (T)cica.getComponentInstance(mpc); // generate a fresh instance of the requested class
    }
}
