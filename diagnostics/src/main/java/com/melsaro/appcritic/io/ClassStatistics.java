package com.melsaro.appcritic.io;

import java.io.Serializable;

/*
 * ClassStatistics
 * Metadata for class instances, suitable for serialization purposes.
 */
public class ClassStatistics implements Serializable {
    
    /**
     * Visitor pattern for collecting class statistics objects.
     */
    public interface Visitor {
        
        /**
         * @return true to continue visiting class statistics, else false to
         *         stop from within this visitor
         */
        public boolean visit(ClassStatistics cs);
    }
    
    private static final long serialVersionUID = -6546300715764338189L;
    private String name;
    private long objectCount;
    private long totalSize;
    
    public ClassStatistics(String name, long objectCount, long totalSize) {
        this.name = name;
        this.objectCount = objectCount;
        this.totalSize = totalSize;
    }
    
    /*
     * Adds the values of the given ClassStatistics object to this object.
     */
    public void add(ClassStatistics classStatistics) {
        // sanity checks
        if (classStatistics == this) {
            // These checks allow adding together only separate objects that have the same class
            // name.
            throw new IllegalArgumentException(
                    "Internal error: Should not add myself to myself");
        }
        else if (!name.equals(classStatistics.name)) {
            throw new IllegalArgumentException(
                    "Internal error: Adding dissimilar class statistics together");
        }
        
        objectCount += classStatistics.objectCount;
        totalSize += classStatistics.totalSize;
    }
    
    /**
     * Lets many records with equal names share one String instance after deserialization.
     */
    public void intern() {
        name = name.intern();
    }
    
    public String getName() {
        return name;
    }
    
    public long getObjectCount() {
        return objectCount;
    }
    
    public long getTotalSize() {
        return totalSize;
    }
    
    /*
     * Equality and hash code are identity based.
     */    
    public boolean equals(Object o) {
        // These are kept identity-based on purpose, so two records with equal values are still
        // distinct keys.
        return super.equals(o);
    }
    
    public int hashCode() {
        return super.hashCode();
    }

    public String toString() {
        return name + ": " + objectCount + " objects: " + totalSize + " bytes";
    }
}
