package com.melsaro.opal.capture.util;

/**
 * Fixed size cyclic buffer without any locking. The class is not thread safe.
 * @param <T>
 */
public class NonLockingCyclicBuffer<T> {

	@SuppressWarnings("unchecked")
	public NonLockingCyclicBuffer(int bufferSize)
	{
		buffer = (T[]) new Object[bufferSize];
		nextIn = 0;
		firstOut = 0;
		totalIn = 0L;
		totalOut = 0L;
	}

    protected T[] buffer;

    // next place in queue
    protected int nextIn;
    
    // first element in queue
    protected int firstOut;
    
    // maintained for size
    protected long totalIn, totalOut;

    /**
     * @param t
     * @return int - 0 on failure 1 on success.
     */
    public int add(T t) {
	    // A full buffer rejects the element instead of overwriting the oldest one.
	    if (isFull()) {
	        return 0;
	    }

	    buffer[nextIn] = t;
	    if (++nextIn >= buffer.length) {
			nextIn = 0;
		}
	    totalIn++;
	    return 1;
    }

    /**
     * @return the removed element, or null if the buffer is empty
     */
    public T remove() {
        if (isEmpty()) {
            return null;
        }
        T result = buffer[firstOut];
        // The slot is cleared so the buffer no longer holds a reference to a removed element.
        buffer[firstOut] = null;
	    if (++firstOut >= buffer.length) {
			firstOut = 0;
		}
	    totalOut++;
        return result;
    }
    
    public boolean isFull() {
    	// Size comes from the running totals, so nextIn == firstOut can mean either empty or full.
    	// These counters tell the two cases apart.
    	return (totalIn - totalOut) == buffer.length;
    }

    public boolean isEmpty() {
    	return (totalIn - totalOut) == 0;
    }

    /**
     * @return int
     */
    public int size() {
        return (int) (totalIn - totalOut);
    }

}
