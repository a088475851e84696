package com.bea.jvm;

/**
 * Stand-in for the JRockit management API (com.bea.jvm), which no public registry serves: the
 * JVM's class library, which holds the registered class preprocessor.
 */
public class ClassLibrary {

    private volatile ClassPreProcessor classPreProcessor;

    public void setClassPreProcessor(ClassPreProcessor preProcessor) {
        classPreProcessor = preProcessor;
    }

    public ClassPreProcessor getClassPreProcessor() {
        return classPreProcessor;
    }
}
