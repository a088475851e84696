package com.melsaro.diagnostics.common.design;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers services under the property returned by {@link #getProperty(Object)} and looks them up by it.
 */
public abstract class BasicServiceMapRegistry<S, K> implements ServiceMap<S, K>, ServiceRegistry<S>,
        PropertyAccessor<S, K> {
    Map<K, S> serviceMapping = new HashMap<K, S>();

    @Override
    public void register(S s) {
        K key = getProperty(s);
        // A later service with an equal key replaces the earlier one, and getService returns null
        // for an unregistered key.
        serviceMapping.put(key, s);
    }

    @Override
    public S getService(K key) {
        return serviceMapping.get(key);
    }
}
