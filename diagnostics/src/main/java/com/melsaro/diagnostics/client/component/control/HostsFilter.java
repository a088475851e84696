/*
 * Filter that accepts a summary when its aggregation key is in a host list, and accepts everything
 * while disabled. updateHostList builds the list from probe summaries, contains tests against it,
 * and toXML writes a one-line Filter element named by getMetaName.
 */
package com.melsaro.diagnostics.client.component.control;

import com.melsaro.diagnostics.common.data.graph.Summary;
import com.melsaro.diagnostics.common.data.graph.node.ProbeData;
import com.melsaro.diagnostics.common.io.INodeData;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter the table using the list of hosts in the records
 */

public class HostsFilter implements DiagnosticsFilter {

    /**
     * Distinct host aggregation keys; updateHostList only adds entries and nothing here removes
     * them. While the filter is enabled and the list is empty, contains rejects every summary.
     */
    protected final List<INodeData> hostList;
    protected boolean filterEnabled;

    public HostsFilter() {
        hostList = new ArrayList<INodeData>();
        filterEnabled = true;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }

    public boolean contains(Summary summary) {
        if (filterEnabled) {
            return hostList.contains(summary.getData().getAggregationKey());
        }
        return true;
    }

    public String toXML() {
        StringBuffer xml = new StringBuffer();
        // Produces a tab, then <Filter name="Hosts"/>, then a newline; a subclass that overrides
        // getMetaName changes the name.
        xml.append("\t<");
        xml.append("Filter");
        xml.append(" ");
        xml.append("name");
        xml.append("=");
        xml.append("\"");
        xml.append(getMetaName());
        xml.append("\"");
        xml.append("/>");
        xml.append("\n");
        return xml.toString();
    }

    protected void updateHostList(List<Summary> probeSummaries) {
       // add all the hosts in the record
       if (probeSummaries != null) {
            for (Summary summary : probeSummaries) {
                // Summaries whose data is not ProbeData are skipped, and the host key comes from
                // the probe's host data.
                if (summary.getData() instanceof ProbeData) {
                    ProbeData data = (ProbeData) summary.getData();
                    INodeData hostKey = data.getHostData().getAggregationKey();
                    if (!hostList.contains(hostKey)) {
                        hostList.add(hostKey);
                    }
                }
            }
        }
    }

    protected String getMetaName() {
        return "Hosts";
    }

    /**
     * Meets the raw DiagnosticsFilter interface by casting, so any argument that is not a Summary
     * throws ClassCastException.
     */
    public boolean contains(Object dataObject) {
        return contains((Summary) dataObject);
    }
}
