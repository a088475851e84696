package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.loader.AbstractModuleObject;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.StateRunnable;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Monitor class is used as a central collection or repository of metrics 
 * provided by providers. No metric or provider is expected to know of the
 * containing classes but rather register appropriately with a single
 * monitor. 
 */
public class Monitor extends AbstractModuleObject implements IMonitor
{
  static IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class);
  
  static final String METRIC_DESCRIPTION_HEAP_FREE = "metric.description.monitor.heap.free";
  static final String METRIC_DESCRIPTION_HEAP_USED = "metric.description.monitor.heap.used";
  static final String METRIC_DESCRIPTION_HEAP_USED_PERCENT = "metric.description.monitor.heap.used.percent";
  static final String METRIC_DESCRIPTION_HEAP_TOTAL = "metric.description.monitor.heap.total";
  
  /**
   * Each provider owns one metric set. Locks are always taken outer to inner: metricsMap, then a
   * metric set, then metricsToSample. Keep that order in new code so two threads cannot deadlock.
   */
  private final HashMap<IMetricProvider, Set<IMonitorMetric>> metricsMap = new HashMap<IMetricProvider, Set<IMonitorMetric>>();
  /**
   * Lets lookups go by provider name. Two providers reporting the same name share one entry, and
   * the later one registered wins.
   */
  private final HashMap<String, IMetricProvider> providerByNameMap = new HashMap<String, IMetricProvider>();

  /**
   * Holds only ISamplingMetric instances, because MetricSampler casts every entry without
   * checking. Guard it with its own monitor.
   */
  public final List<IMonitorMetric> metricsToSample = new LinkedList<IMonitorMetric>();

  private MetricSampler metricSampler;
  private AbstractMetricLogger metricLogger;
  private XmlMetricLogger xmlMetricLogger;

  public Monitor()
  {
  }

  public Monitor(AbstractMetricLogger metricLogger)
  {
    this();
    this.metricLogger = metricLogger;
  }

  /**
   * Only the first call starts anything. A second call returns at the null check and leaves the
   * loggers as they are.
   */
  public void start(PropertiesUtil properties)
  {
    String xmlMetricLogFilename = properties.getProperty("xml.filename", null);
    // The default is ten seconds. The sampler and both loggers share this interval.
    long loggingInterval = properties.getTimeDurationProperty("logging_interval", 10 * 1000L);
    // The check and the creation happen under one lock so that concurrent starts cannot create two
    // samplers.
    synchronized(this)
    {
      if(null != metricSampler)
        return ;
      metricSampler = new MetricSampler(loggingInterval);
      metricSampler.start("metric-sampler");
    }
    // This reads a JVM system property, not the module properties passed in.
    if (Boolean.getBoolean("monitoring.metric.logging.enabled")) 
    {
      if (null == metricLogger)
      {
         metricLogger = new MetricLogger(this, loggingInterval);
      }
      else
      {
        metricLogger.setLoggingInterval(loggingInterval);
        metricLogger.setMonitor(this);
      }
      metricLogger.start("MetricLogger");
    }

    if (null != xmlMetricLogFilename)
    {
      // A name that is empty or blank after trimming disables the XML logger.
      xmlMetricLogFilename = xmlMetricLogFilename.trim();
      if (!xmlMetricLogFilename.equals(""))
      {
        try
        {
          xmlMetricLogger = new XmlMetricLogger(this, loggingInterval, xmlMetricLogFilename);
          xmlMetricLogger.start("XmlMetricLogger");
        }
        catch (IOException ioe)
        {
          // A failure here is only logged, so the monitor keeps running without the XML logger.
          LoggerManager.warning(Monitor.class, "unable to create XML metric logger", ioe);
        }
      }
    }
  }

  /**
   * Publicly usable method which shuts down any dependent threads and
   * persusades them to exit.
   */
  public void shutdown() throws InterruptedException
  {
    // Each worker is stopped and its field set to null, so a repeated shutdown does nothing.
    if(null != metricSampler)
    {
      metricSampler.stop(true);
      metricSampler = null;
    }

    if(null != metricLogger)
    {
      metricLogger.stop(true);
      metricLogger = null;
    }

    if(null != xmlMetricLogger)
    {
      xmlMetricLogger.stop(true);
      xmlMetricLogger = null;
    }
  }
  
  /**
   * Adds a metric to the list of managed metrics in the monitor.
   *
   * @param provider the metric provider
   * @param metric the metric to add
   */
  public void addMetric(IMetricProvider provider, IMonitorMetric metric)
  {
    synchronized (metricsMap)
    {
      Set<IMonitorMetric> metricSet = metricsMap.get(provider);

      if (null == metricSet)
      {
        metricSet = new HashSet<IMonitorMetric>();
        metricsMap.put(provider, metricSet);
      }
      // The set lock is held while adding because iterating callers lock only the set.
      synchronized(metricSet)
      {
        if (metricSet.isEmpty())
          providerByNameMap.put(provider.getMetricProviderName(), provider);
        metricSet.add(metric);
      }
      // Only sampling metrics are queued for the sampler thread.
      if (metric instanceof ISamplingMetric)
      {
        synchronized (metricsToSample)
        {
          metricsToSample.add(metric);
        }
      }
    }
  }

  /**
   * Clears all metrics for the given metric provider
   *
   * @param provider the metric provider
   */
  public void clearAllMetrics(IMetricProvider provider)
  {
    synchronized (metricsMap)
    {
      Set<IMonitorMetric> metricSet = metricsMap.get(provider);
      if (null != metricSet)
      {
        synchronized(metricSet)
        {
          for (IMonitorMetric metric : metricSet)
          {
            metric.clear();
          }
        }
      }
    }
  }

  /**
   * Clears all the available metrics.
   */
  public void clearAllMetrics()
  {
    synchronized (metricsMap)
    {
      for (Set<IMonitorMetric> metricSet : metricsMap.values())
      {
        synchronized(metricSet)
        {
          for (IMonitorMetric metric : metricSet)
          {
            metric.clear();
          }
        }
      }
    }
  }

  /**
   * Removes the specified metric from the managed metrics. It
   * considers metric equivalence through object equality.
   *
   * @param provider the metric provider
   * @param metric the metric to remove.
   */
  public void removeMetric(IMetricProvider provider, IMonitorMetric metric)
  {
    synchronized (metricsMap)
    {
      Set<IMonitorMetric> metrics = metricsMap.get(provider);
      if (null != metrics)
      {
        synchronized(metrics)
        {
          metrics.remove(metric);
          if (metrics.isEmpty())
          {
            // The provider's set stays in metricsMap even when it is empty; only the name lookup
            // is dropped. A later add reuses that set and puts the name back.
            providerByNameMap.remove(provider.getMetricProviderName());
          }
        }
      }
      if (metric instanceof ISamplingMetric)
      {
        synchronized (metricsToSample)
        {
          metricsToSample.remove(metric);
        }
      }
    }
  }

  /**
   * Removes all metrics from the supplied metric provider.
   *
   * @param provider the metric provider from which to remove all metrics.
   */
  public void removeAllMetrics(IMetricProvider provider)
  {
    synchronized (metricsMap)
    {
      Set<IMonitorMetric> metricSet = metricsMap.remove(provider);
      if (null != metricSet)
      {
        synchronized (metricsToSample)
        {
          for (IMonitorMetric metric : metricSet)
          {
            metricsToSample.remove(metric);
          }
        }
      }
      // This runs even when the provider had no metrics, so a stale name entry is still cleared.
      providerByNameMap.remove(provider.getMetricProviderName());
    }
  }


  /**
   * Removes all metrics, and their providers, from the monitor.
   */
  public void removeAllMetrics()
  {
    synchronized (metricsMap)
    {
      metricsMap.clear();
      synchronized (metricsToSample)
      {
        metricsToSample.clear();
      }
      providerByNameMap.clear();
    }
  }

  /**
   * Prints the metrics using the supplied object data.
   *
   * @param data the data to write to
   * @throws IOException if there is a problem writing to the object data
   */
  public void printAllMetrics(IMetricProvider provider,final DataOutput data)
    throws IOException
  {
    synchronized (metricsMap)
    {
      Set<IMonitorMetric> metricSet = metricsMap.get(provider);
      if (null != metricSet)
      {
        synchronized(metricSet)
        {
          for (IMonitorMetric metric : metricSet)
          {
            metric.print(data);
          }
        }
      }
    }
  }

  /**
   * Prints the metrics using the supplied object data.
   *
   * @param data the data to write to
   * @throws IOException if there is a problem writing to the object data
   */
  public void printAllMetrics(final DataOutput data)
    throws IOException
  {
    synchronized (metricsMap)
    {
      for (Set<IMonitorMetric> metricSet : metricsMap.values())
      {
        synchronized(metricSet)
        {
          for (IMonitorMetric metric : metricSet)
          {
            metric.print(data);
          }
        }
      }
    }
  }


  /**
   * A background loop that samples every registered ISamplingMetric about once per interval.
   */
  private class MetricSampler extends StateRunnable
  {
    private final long SAMPLE_INTERVAL;
    private long nextSampleTime = Long.MIN_VALUE;

    public MetricSampler(long sampleInterval)
    {
      super(true);
      this.SAMPLE_INTERVAL = sampleInterval;
      nextSampleTime = System.currentTimeMillis() + this.SAMPLE_INTERVAL;
    }

    public boolean implRun()
    {
      // This measures how much of the interval is left. If 10 ms or less remains, the loop samples
      // right away instead of sleeping.
      long sleepTime = nextSampleTime - System.currentTimeMillis();
      nextSampleTime = System.currentTimeMillis() + SAMPLE_INTERVAL;    

      if (10 < sleepTime)
      {
        try
        {
          Thread.sleep(sleepTime);
        }
        catch (InterruptedException ie)
        {
          // Interruption skips this round, and returning true keeps the loop going.
          return true;
        }
      }
      Iterator<IMonitorMetric> metrics;
      synchronized (metricsToSample)
      {
        // The metrics are copied under the lock so that sample() calls run without holding
        // metricsToSample.
        metrics = new ArrayList<IMonitorMetric>(metricsToSample).iterator();
      }
      while (metrics.hasNext())
      {
        ISamplingMetric metric = (ISamplingMetric)metrics.next();
        metric.sample();
      }
      // The next deadline is counted from the end of sampling, so slow samples push later rounds
      // back.
      nextSampleTime = System.currentTimeMillis() + SAMPLE_INTERVAL;
      return true;
    }
  }

  public boolean forEachProvider(IProviderProcedure procedure)
  {
    synchronized(metricsMap)
    {
      // The lock is held while the procedure runs, so the procedure must not block for long. A
      // false result stops the walk early.
      for (IMetricProvider provider : metricsMap.keySet())
        if (!procedure.apply(provider))
          return false;
    }
    return true;
  }

  public boolean forEachMetric(IMetricProvider provider, IMetricProcedure procedure)
  {
    synchronized(metricsMap)
      {
      Set<IMonitorMetric> metricSet = metricsMap.get(provider);
      // An unknown provider counts as a completed walk and returns true.
      if (null == metricSet)
        return true;
      synchronized(metricSet)
        {
        for (IMonitorMetric metric : metricSet)
          if (!procedure.apply(metric))
            return false;
        }
    }
    return true;
  }

  public boolean forEachMetric(String providerName, IMetricProcedure procedure)
  {
    synchronized(metricsMap)
    {
      // The name is resolved under the same lock that the delegate then takes again. Java locks
      // are reentrant, so this does not block.
      return forEachMetric(providerByNameMap.get(providerName), procedure);
    }
  }

  public boolean forEachMetric(IProviderMetricPairProcedure procedure)
  {
    synchronized(metricsMap)
    {
      for (Map.Entry<IMetricProvider, Set<IMonitorMetric>> e : metricsMap.entrySet())
        {
        IMetricProvider provider = e.getKey();
        Set<IMonitorMetric> metricSet = e.getValue();
        synchronized(metricSet)
        {
          for (IMonitorMetric metric : metricSet)
            if (!procedure.apply(provider, metric))
              return false;
        }
      }
    }
    return true;
  }

  public IMonitorMetric findMetric(String providerName, Class metricClass, String name, String type)
  {
    synchronized(metricsMap)
      {
          IMetricProvider provider = providerByNameMap.get(providerName);
          if (provider == null)
            return null;
          Set<IMonitorMetric> metricSet = metricsMap.get(provider);
          synchronized(metricSet)
          {
            for (IMonitorMetric metric : metricSet)
          {
            // A null criterion matches anything. The first match in the set's iteration order is
            // returned.
            if ((metricClass == null || metricClass.isInstance(metric)) &&
                (name == null || name.equals(metric.getName())) &&
                (type == null || type.equals(metric.getType())))
                {
                  return metric;
            }
          }
        }
          return null;
          }
  }
}
