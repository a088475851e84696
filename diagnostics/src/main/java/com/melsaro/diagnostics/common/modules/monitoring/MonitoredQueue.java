package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.util.LinkedList;

/**
 * Instances of this class provide a synchronized bounded FIFO queue with
 * basic metrics.
 */
public class MonitoredQueue extends LongCounterMetric
{
  /**
   * The description strings are looked up through the resource manager so they can be localized.
   */
  static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
  
  static final String METRIC_DESCRIPTION_QUEUE_COUNT = "metric.description.queue.count";
  static final String METRIC_DESCRIPTION_QUEUE_AVERAGE = "metric.description.queue.average";
  
  protected LinkedList objects;
  private int maxQueueSize;
  private String type;
  public LongCounterMetric dequeueCount;
  public LongSampleAverage queueSizeMetric;

  public MonitoredQueue(int maxQueueSize)
  {
    this("queue", "objects", maxQueueSize);
  }

  public MonitoredQueue(String name, String type, int maxQueueSize)
  {
    super(name, type, resourceManager.getString(METRIC_DESCRIPTION_QUEUE_COUNT));
    this.maxQueueSize = maxQueueSize;
    this.name = name;
    this.type = type;
    objects = new LinkedList();
    queueSizeMetric = new LongSampleAverage(name, type+" queued", 
                                            resourceManager.getString( METRIC_DESCRIPTION_QUEUE_AVERAGE));
  }
  
  public String getMetricProviderName()
  {
    return name;
  }
  
  public void enqueue(Object obj)
  {
    enqueue(obj, false, false);
  }

  /**
   * Blocks while the queue is full unless ignoreSize is true. With failOnFullQueue set, it throws
   * QueueFullException instead of waiting. An interrupt is swallowed and the wait goes on.
   */
  public synchronized void enqueue(Object obj, boolean ignoreSize, boolean failOnFullQueue)
  {
    if (!ignoreSize)
    {
      while (objects.size() >= maxQueueSize)
      {
        if (failOnFullQueue)
          throw new QueueFullException();
        try
        {
          wait();
        }
        catch (InterruptedException ie)
        {
        }
      }
    }
    objects.addLast(obj);
    queueSizeMetric.adjust(1.0);
    // Wakes every waiter: producers and consumers share this monitor, so a single wakeup could
    // reach a producer while a consumer waits for this object.
    notifyAll();
  }
  
  public synchronized Object dequeue() throws InterruptedException
  {
    while (objects.size() == 0)
      wait();
    
    // Frees the waiting producers, since one slot is about to open; waking all of them keeps the
    // wakeup from reaching only another consumer.
    notifyAll();
    objectDequeued();
    return objects.removeFirst();
  }

  /**
   * Counts the dequeue on this counter and lowers the queue-size average by one.
   */
  protected void objectDequeued()
  {
    increment(1L);
    queueSizeMetric.adjust(-1.0);
  }
  
  public synchronized void setMaxQueueSize(int maxQueueSize)
  {
    // Wakes the producers blocked on the old limit so they recheck against the new one.
    if (maxQueueSize != this.maxQueueSize)
      notifyAll();
    this.maxQueueSize = maxQueueSize;
  }

  public synchronized int getMaxQueueSize()
  {
    return maxQueueSize;
  }

  public static class QueueFullException extends RuntimeException {}
}
