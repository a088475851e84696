package com.melsaro.diagnostics.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the annotated constructor is autowirable by
 * the pico container.
 *
 */
@Target( { ElementType.CONSTRUCTOR })
@Retention(RetentionPolicy.RUNTIME)
public @interface PicoConstructor {
}
