package com.bea.jvm;

/**
 * Stand-in for the JRockit management API (com.bea.jvm), which no public registry serves: access
 * to the running JVM.
 */
public class JVMFactory {

    private static final JVM jvm = new JVM();

    public static JVM getJVM() {
        return jvm;
    }
}
