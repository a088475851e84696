/*
 * Stand-in for the Retroweaver 1.x runtime class of the same name (not served by any registry).
 * Boxes primitives the way retroweaved code expects.
 */
package com.rc.retroweaver.runtime;

public final class Autobox {

    private Autobox() {
    }

    public static Boolean valueOf(boolean b) {
        return Boolean.valueOf(b);
    }

    public static Byte valueOf(byte b) {
        return Byte.valueOf(b);
    }

    public static Character valueOf(char c) {
        return Character.valueOf(c);
    }

    public static Short valueOf(short s) {
        return Short.valueOf(s);
    }

    public static Integer valueOf(int i) {
        return Integer.valueOf(i);
    }

    public static Long valueOf(long l) {
        return Long.valueOf(l);
    }

    public static Float valueOf(float f) {
        return Float.valueOf(f);
    }

    public static Double valueOf(double d) {
        return Double.valueOf(d);
    }
}
