package com.melsaro.opal.capture.api;

/**
 * Contract to be implemented by "reusable" objects which know
 * to which pool they should be released when they are acquired
 * by applications. Reusable objects that are not acquired
 * from a pool are ignored.
 */
public interface IReusable  {

    /** The reusable object is allocated (not available). */
    static final int POOLED_OUT	= 0x1;
    
    /** The reusable object is available (in the pool). */
    static final int POOLED_AVAIL	= 0x2; 

    /** The reusable object does not come from a pool. */
    static final int NOT_POOLED		= 0x3;

	/** Return the status of this reusable object. */
    int getStatus();

	/** Set the new status of this reusable object. */
    void setStatus(int status);

	/** 
	 * Stores the associated IObjectPool to that this reusable object
	 * belongs.
	 */
    void setObjectPool(IObjectPool pool);

	/** Returns the pool associated to this object. */
    IObjectPool getObjectPool();

	/** Releases this object back into the pool from whence it came. */
    void releaseToPool();

	/**
	 * Called upon release so that the object can clean itself.
	 */
	void released();
}
