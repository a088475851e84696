/*
 * Stand-in for the Retroweaver 1.x runtime class of the same name (not served by any registry).
 * Resolves the class literals that retroweaved code names by their internal, slash-separated names.
 */
package com.rc.retroweaver.runtime;

public final class ClassLiteral {

    private ClassLiteral() {
    }

    /**
     * Loads a class from its internal name, for example {@code java/lang/String}.
     */
    public static Class getClass(String internalName) {
        String name = internalName.replace('/', '.');
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return Class.forName(name, false, loader != null ? loader : ClassLiteral.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e2) {
                throw new NoClassDefFoundError(e2.getMessage());
            }
        }
    }
}
