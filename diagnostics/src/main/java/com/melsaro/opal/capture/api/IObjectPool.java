package com.melsaro.opal.capture.api;

/**
 * Thread-safe object pool API.
 */
public interface IObjectPool {

    /**
     * Allocates an Object from this pool using the next free object 
	 * or, preferrably, a pool-specific instance. 
     */
	public Object acquire()
	throws InstantiationException, IllegalAccessException;

    /**
     * Allocates an Object from this pool. The object is allocated 
	 * according to the following rules:
	 *
	 * <ol>
	 * <li> If the specified class is Object.class, then the next free
	 *      object from the pool is returned. If there is no such
	 *      object available, the object is allocated using the
	 *      specified allocator. If no allocator is provided, then
	 *      the default one provided with the pool is used.
	 * <li> If the specified class is more specific than Object.class,
	 *      then an object of the exactly specified type is instantiated.
	 *      If the specified allocator is not null then it is the one 
	 *      used for that purpose. Otherwise, if the passed allocator is
	 *      null, then the does not need to be of the exactly specified
	 *      type or one of its subclasses. It should be a fast allocator,
	 *      i.e., you should not use a Class.newInstance allocator.
	 * </ol>
	 *
     * Objects retrieved from the pool should be guaranteed to not be used
     * by any other thread; the thread that acquires one must release it
	 * before exiting, otherwise memory leaks will occur.
	 *
	 * @param theClass The Class of the object to be retrieved from 
	 *        this pool, or null to get the next object available.
	 *        If the Class is null, then the given allocator is also
	 *        null.
	 *
	 * @param allocator An allocator to instantiate the new object to
	 *        be provided by this pool, or null to use any allocator
	 *        provided by the pool. The passed allocator must not 
	 *        be null AND the procuded object not be of the same class
	 *        than the provided Class otherwise a ClassCastException
	 *        will be thrown. For example: Class=Foo and Allocator=Bar,
	 *        where Foo and Bar are unrelated classes. In this case it 
	 *        is not allowed to request an object from this pool.
	 *        Typically, the allocator should be a subclass of 'Alloc'
	 *        but the Reflection API can be used to provide even faster
	 *        allocators.
	 */
    public Object acquire(Class<?> theClass, Alloc allocator)
	throws InstantiationException, IllegalAccessException;

	/** Release an Object back into the pool. */
	public void release(Object object);

	/** 
     * Get the pool-specific allocator instance (possibly null). 
     */
	public Alloc getSpecificAllocator();
	
	/**
	 * Interface to specialize how specific classes should be instantiated.
	 */
	public interface Alloc {
		/**
		 * Called when the pool needs a fresh instance of theClass. It must be fast and must return
		 * an object that can be cast to theClass, or acquire fails with ClassCastException.
		 */
		Object newObject(Class<?> theClass) 
		throws InstantiationException, IllegalAccessException;
	}
}
