package com.melsaro.diagnostics.common.net.httpProxy.rclient;

import java.util.Collection;
import java.util.List;

/**
 * This interface represents a named queue that can be flushed upon command.
 */
public interface IFlushableQueue {

	/**
	 * This enum represents all query queues.
	 */
	enum FlushableQueueName {
		/**
		 * The constants are the queue names returned by getName and used by the manager to look
		 * queues up by name.
		 */
		LogTrace, MobileIntegration, ActiveIntegration, CrossVM, Metrics,
        SelectedCallProfile
	};

	/** Registers the listener that receives the flush results of this queue. */
	void register(IQueueFlushListener queueFlushListener);

    /** Add an object to the queue */
    int add(Object object);

    /** Add a Collection of objects to the queue */
    int addAll(Collection<Object> objects);

	/**
	 * Flush the contained collection of data.
	 * 
	 * @return Returns List of objects that was added to the queue.
	 */
	public List<Object> flush();

	/**
	 * Get the name of the queue, as defined by the FlushableQueueName enum.
	 * 
	 * @return name of queue
	 */
	public FlushableQueueName getName();

	/**
	 * Get the task name of a queue.
	 * 
	 * @return task name of queue
	 */
	public String getTaskName();


    /**
     * Reports whether the given object belongs to this queue; the rule for that is left to the
     * implementation.
     */
    public boolean isKnownObject(Object object);

    /**
     * Returns the count of events lost since the last flush that delivered data.
     */
    public long getLostEventsBetweenEffectiveFlush();
}
