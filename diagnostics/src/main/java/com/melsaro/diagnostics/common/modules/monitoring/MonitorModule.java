/*
 * Wraps a shared Monitor as a loadable module: start reads this module's properties and hands them
 * to Monitor.start, which launches the sampler and any configured loggers.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import com.melsaro.diagnostics.common.loader.AbstractModule;
import com.melsaro.diagnostics.common.util.DiagProperties;

public class MonitorModule extends AbstractModule
{
  private final Monitor monitor;

  public MonitorModule(Monitor monitor)
  {
    this.monitor = monitor;
  }

  public Monitor getMonitor()
  {
    return monitor;
  }

  public void start()
  {
    DiagProperties properties = getModuleProperties();
    monitor.start(properties);
  }
}
