package com.bea.jvm;

/**
 * Stand-in for the JRockit management API (com.bea.jvm), which no public registry serves: the
 * running JVM.
 */
public class JVM {

    private final ClassLibrary classLibrary = new ClassLibrary();

    public ClassLibrary getClassLibrary() {
        return classLibrary;
    }
}
