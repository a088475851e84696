/*
 * Callbacks that receive what a reader parses: host data with a time, monitor data with its probe
 * group by time or by time delta, and probe data with its group and a delta.
 */
package com.melsaro.diagnostics.common.data.xml;

/**
 * This interface receives the attribute data read by an xml data reader.
 */
public interface XmlDataReaderListener {
    public void addHostAttributeData( HostAttributes hostAttributes, long time );
    public void addMonitorAttributeDataByTimeDelta( MonitorAttributes monitorAttributes, ProbeGroupAttributes probeGroupAttributes, long time );
    public void addMonitorAttributeDataByTime( MonitorAttributes monitorAttributes, ProbeGroupAttributes probeGroupAttributes, long time );
    public void addProbeAttributeData( ProbeAttributes probeAttributes, ProbeGroupAttributes probeGroupAttributes, long delta );
}
