/*
 * Appends snapshots of the monitor's metrics to an XML file. The constructor moves any existing
 * file aside and opens the root element. Each logMetrics call writes one timestamped metrics
 * element holding a provider element per provider and a metric element per metric. implStop writes
 * the closing root tag and closes the shared writer, so it must be the last call.
 */
package com.melsaro.diagnostics.common.modules.monitoring;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class XmlMetricLogger extends AbstractMetricLogger {
    private PrintWriter writer;

    public XmlMetricLogger(Monitor monitor, long loggingInterval, String fileName) throws IOException {
        super(monitor, loggingInterval);
        File outputFile = new File(fileName);
        // An existing file is renamed to the first free numbered name so earlier logs are not
        // overwritten; with m.xml and m.xml.0 present, it becomes m.xml.1.
        if (outputFile.exists()) {
            File renamedFile = new File(fileName + ".0");
            int i = 1;
            while (renamedFile.exists()) {
                renamedFile = new File(fileName + "." + i);
                i++;
            }
            outputFile.renameTo(renamedFile);
        }
        writer = new PrintWriter(new FileOutputStream(fileName));
        writer.print("<mediatormetrics>\n");
        writer.flush();
    }
    
    /**
     * Synchronized with logMetrics so the closing tag cannot land inside a snapshot that is still
     * being written.
     */
    @Override
    public synchronized void implStop() {
        writer.print("</mediatormetrics>\n");
        writer.flush();
        writer.close();
    }
    
    @Override
    public synchronized void logMetrics() throws IOException {
        writer.print("<metrics time=\"");
        writer.print(System.currentTimeMillis());
        writer.print("\">\n");
        monitor.forEachProvider(new IProviderProcedure() {
            @Override
            public boolean apply(IMetricProvider provider) {
                writer.print("\t<provider name=\"");
                writer.print(provider.getMetricProviderName());
                writer.print("\">\n");
                monitor.forEachMetric(provider, new IMetricProcedure() {
                    @Override
                    public boolean apply(IMonitorMetric metric) {
                        writer.print("\t\t<metric name=\"");
                        writer.print(metric.getName());
                        writer.print("\" type=\"");
                        writer.print(metric.getType());
                        writer.print("\" value=\"");
                        writer.print(metric.getValue());
                        writer.print("\"/>\n");
                        return true;
                    }
                });
                writer.print("\t</provider>\n");
                return true;
            }
        });
        writer.print("</metrics>\n");
        writer.flush();
    }

}
