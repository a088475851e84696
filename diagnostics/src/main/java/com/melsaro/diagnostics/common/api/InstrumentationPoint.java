package com.melsaro.diagnostics.common.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to identify a method as an instrumentation
 * point. The following hierarchy of attributes is used to group frames
 * together:
 * 
 * {@link #layer()} - This attribute defines the frame's top level categorie.
 * This is expected to be configured as a WEB, DB, or NONE.
 * 
 * <li>
 * {@link #layerType()} - This attribute defines the frame's second level
 * categorization. It defaults to "method".
 * 
 * <li>
 * {@link #keyword()} - This attribute defines the frame's third level
 * categorization. This is used frames that are specific to a user
 * defined category
 * 
 * <li>
 * {@link #code()} - This attribute defines the frame's fourth level
 * categorization. This is usually used to group several instrumentation
 * points into a larger unit.
 * 
 * <li>
 * {@link #detail()} - This attribute defines the frame's fifth level
 * categorization. This is a catch all category for anything not captured
 * at the previous levels.
 * 
 * <li>
 * {@link #active()} - This attribute is used to either turn on or
 * off this instrumentation point.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface InstrumentationPoint {

    /**
     * @return the instrumentation point's top level categorie in the
     * instrumentation point hierarchy.  This is expected to be
     * configured as a WEB, DB, or NONE.
     */
    public abstract String layer();

    /**
     * @return the instrumentation point's third level categorization.
     */
    public abstract String keyword() default "";

    /**
     * @return the instrumentation point's second level of categorization.
     */
    public abstract String layerType() default "method";

    /**
     * @return the instrumentation point's fifth level of categorization.
     */
    public abstract String detail() default "";

    /**
     * @return the instrumentation point's forth level categorization.   This
     * is value is normally used to group several regions in a single
     * logical unit.
     */
    public abstract String code() default "";

    /**
     * @return true if this region is enabled and false if this region is disabled
     */
    public abstract boolean active() default true;
}
