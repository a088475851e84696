package com.bea.jvm;

/**
 * Stand-in for the JRockit management API (com.bea.jvm), which no public registry serves: a hook
 * that sees, and may replace, the bytes of every class the JVM defines.
 */
public interface ClassPreProcessor {

    /**
     * Returns the bytes to define for className (slash separated), or null to keep them.
     */
    byte[] preProcess(ClassLoader loader, String className, byte[] classBytes);
}
