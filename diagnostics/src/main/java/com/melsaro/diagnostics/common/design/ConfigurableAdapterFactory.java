package com.melsaro.diagnostics.common.design;

/**
 * A factory for adapter objects that additionally requires some configuration properties to
 * construct the adapter.
 * 
 *
 * @param <A>
 *            The adapter type.
 * @param <O>
 *            The adapted type.
 * @param <C>
 *            The configuration type.
 */
public interface ConfigurableAdapterFactory<A, O, C> {

    /**
     * Creates an adapter object that "wraps" the passed value and implements the configuration.
     * 
     * @param object
     *            The object to adapt.
     * @param config
     *            A configuration that specifies properties necessary to construct the adapter.
     * @return The adapter object.
     */
    A createAdapter(O object, C config);

}
