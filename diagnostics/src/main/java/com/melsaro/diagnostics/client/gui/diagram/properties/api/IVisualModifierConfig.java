package com.melsaro.diagnostics.client.gui.diagram.properties.api;

/**
 * This is the base interface for all generator initializers. These are the
 * objects passed to the configure() method of IVisualModifier. They will contain
 * all the information required to configure the modifier. At a minimum, this
 * information will contain the modifiers currently in the chain it will most
 * likely contain other information specific to the tracer type defined by the
 * classifier generator.
 */
public interface IVisualModifierConfig {
    // marker interface
}
