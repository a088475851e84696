package com.melsaro.diagnostics.common.design;

/**
 * A factory for adapter objects.
 * 
 *
 * @param <A>
 *            The adapter type.
 * @param <O>
 *            The adapted type.
 */
public interface AdapterFactory<A, O> {

    /**
     * Creates an adapter object that "wraps" the passed value.
     * 
     * @param object
     *            The object to adapt.
     * @return The adapter object.
     */
    A createAdapter(O object);
}
