package com.melsaro.opal.capture.inst;

import com.melsaro.diagnostics.common.loader.AbstractModule;

/**
 * The probe's {@code inst} module. It holds the instrumenter, and its settings carry
 * {@code force.jvm.instrumentation.hooks} and the name of the points file.
 */
public class InstrumentationModule extends AbstractModule {
}
