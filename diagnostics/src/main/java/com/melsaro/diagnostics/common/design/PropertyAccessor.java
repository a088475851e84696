package com.melsaro.diagnostics.common.design;

/**
 * Models the simple ability to use a property of an object.
 * 
 *
 * @param <O>
 *            The type of object to be accessed.
 * @param <K>
 *            The type of property value to be retrieved.
 */
public interface PropertyAccessor<O, K> {

    /**
     * Gets a property of an object.
     * 
     * @param object
     *            The object containing the property.
     * @return The property of the object.
     */
    K getProperty(O object);
}
