/*
 * Stand-in for the Retroweaver 1.x runtime class of the same name (not served by any registry).
 * The base of the hand-written enumerations of retroweaved code: a name, an ordinal, and a lookup
 * of the constants of each enumeration class by name.
 */
package com.rc.retroweaver.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class Enum_ implements Comparable, Serializable {

    private static final Map<Class, Map<String, Enum_>> CONSTANTS = new HashMap<Class, Map<String, Enum_>>();

    private final String name;
    private final int ordinal;

    protected Enum_(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
        synchronized (CONSTANTS) {
            Map<String, Enum_> byName = CONSTANTS.get(getClass());
            if (byName == null) {
                byName = new HashMap<String, Enum_>();
                CONSTANTS.put(getClass(), byName);
            }
            byName.put(name, this);
        }
    }

    public final String name() {
        return name;
    }

    public final int ordinal() {
        return ordinal;
    }

    public String toString() {
        return name;
    }

    public final int compareTo(Object other) {
        return ordinal - ((Enum_) other).ordinal;
    }

    /**
     * Returns the constant of the given enumeration class with the given name.
     */
    public static Enum_ valueOf(Class enumType, String name) {
        if (name == null) {
            throw new NullPointerException("Name is null");
        }
        try {
            // make sure the constants of the class have been created
            Class.forName(enumType.getName(), true, enumType.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        Enum_ value = null;
        synchronized (CONSTANTS) {
            Map<String, Enum_> byName = CONSTANTS.get(enumType);
            if (byName != null) {
                value = byName.get(name);
            }
        }
        if (value == null) {
            throw new IllegalArgumentException("No enum const " + enumType + "." + name);
        }
        return value;
    }
}
