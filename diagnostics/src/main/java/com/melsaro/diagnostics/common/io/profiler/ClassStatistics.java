package com.melsaro.diagnostics.common.io.profiler;

import java.io.Serializable;

/**
 * <p>This is a model class for keeping track of code-level memory allocation information</p>
 * <p>Generic statistics about class - number of instances and numbers about tagged
 * (bookmarked) objects <b>within that class's objects only </b>.
 * </p>
 * <pre>
 * UNTAGGED_PORTION                  = OBJECT_COUNT - TRACKED_OBJECT_COUNT
 * %TAGGED_OF_ALL_RESIDENT           = TRACKED_OBJECT_SIZE / TOTAL_SIZE_IN_KB
 * %BOOKMARKED_RESIDENT_OBJECTS      = TRACKED_OBJECT_COUNT / OBJECT_COUNT
 * </pre>
 */
public class ClassStatistics implements Serializable {

	private static final long serialVersionUID = -6546300715764338189L;

	/**
	 * Fully qualified class name, or null if only the name is known.
	 */
	private String signature;
	/**
	 * Class name in human-readable form, or <code>null</code> if only the signature is known.
	 */
	private String name;
	/** Number of instances of this object within the heap that have been examined */
    private long objectCount;
    /** Number of tagged objects within this class */
    private long trackedObjectCount;
    /** Total number of bytes consumed by tagged objects of this class */
    private long trackedObjectSize;
    /** Total number of bytes occupied by (all objects of) this classes on the heap */
	private long totalSize;

	/**
	 * Create an instance.
	 */
	public ClassStatistics(String signature, String name, long objectCount, long trackedObjectCount, long trackedObjectSize, long totalSize ) {
		this.signature = signature;
		this.name = name;
		this.objectCount = objectCount;
		this.trackedObjectCount = trackedObjectCount;
		this.trackedObjectSize = trackedObjectSize;
		this.totalSize = totalSize;
	}

	/**
	 * Eliminate result of tagged objects from generic class statistics.
	 * After this step, {@link #getObjectCount()} will return total object count of
	 * untracked objects, while {@link #getTotalSize()} will be total size of all
	 * untracked objects. Both tracked object count, and total tagged object size, will
	 * be 0.
	 */
	public void establishBaseline() {
		// Subtracts tracked values once; calling it twice is harmless only because tracked values
		// are zeroed afterwards.
		this.objectCount -= this.trackedObjectCount;
		this.trackedObjectCount = 0;
		this.totalSize -= this.trackedObjectSize;
		this.trackedObjectSize = 0;
	}

	/**
	 * Add other object's statistics to this object.
	 * Tracked object counts and sizes are not added.
	 */
	public void add( ClassStatistics that ) {
		if ( that==this )
			throw new IllegalArgumentException( "Internal error: Should not add myself to myself" );
		// A null name or signature on this side skips that check, so statistics known only by one
		// form can absorb others.
		if ( ( null!=this.name && !this.name.equals( that.name ) ) || ( null!=this.signature && !this.signature.equals( that.signature ) ) )
			throw new IllegalArgumentException( "Internal error: Adding dissimilar class statistics together" );
		// Tracked counts and sizes are not summed, so after add they reflect only this instance.
		this.objectCount += that.objectCount;
		this.totalSize += that.totalSize;
	}

	/** Perform interning on String fields in this class to save memory
	 * when many instances share the same names.
	 */
	public void intern() {
		// Null fields are skipped since interning needs a non-null string.
		if ( null!=this.signature )
			this.signature = this.signature.intern();
		if ( null!=this.name )
			this.name = this.name.intern();
	}

	/**
	 * See {@link #signature}.
	 *
	 * @return See {@link #signature}. If signature is not specified, returns
	 * the name.
	 */
	public String getSignature() {
		return ( null!=this.signature ) ? this.signature : this.name;
	}

	/**
	 * See {@link #name}.
	 *
	 * @return See {@link #name}. If name is not specified, returns the
	 * signature.
	 */
	public String getName() {
		return ( null!= this.name ) ? this.name : this.signature;
	}

	public long getObjectCount() {
		return this.objectCount;
	}

	public long getTrackedObjectCount() {
		return this.trackedObjectCount;
	}

	public long getTrackedObjectSize() {
		return this.trackedObjectSize;
	}

	public long getTotalSize() {
		return this.totalSize;
	}

	 /**
     * Delegate to superclass, so equality is object identity.
     */
    public boolean equals( Object that ) {
        return super.equals( that );
    }

    /**
     * Delegate to superclass, so the hash code is based on object identity.
     */
    public int hashCode() {
    	return super.hashCode();
    }

    public String toString() {
    	return getName()
    		+ ": " + this.objectCount +" objects"
    		+ ": " + this.trackedObjectCount +" tagged"
    		+ ": " + this.trackedObjectSize +" bytes"
    		+ ": " + this.totalSize +" total bytes";
    }


	public interface Visitor {
		/**
		 * Invoked on encountering a {@link ClassStatistics}.
		 *
		 * @param statsObject Class statistics for which the visitor was invoked
		 * @return <code>true</code> if iteration hierarchy should continue, or
		 * <code>false</code> 
		 */
		boolean visit( Object statsObject );
	}
	
}
