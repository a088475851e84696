/*
 * Describes a graph vertex that reaches its children only through INodeLink objects. It carries
 * identity (ID, type, name), connection details and a list of probe-group and probe pairs. Lookups
 * walk outward from the node they are called on. dump renders one node as text, and dumpGraph
 * renders every node reachable from it.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.api;

import com.melsaro.diagnostics.common.util.collections.Pair;

import java.util.ArrayList;

public interface INode extends IGraphElement
{
    public ArrayList<INodeLink> getNodeLinks();

    public void addNodeLink(INodeLink nodeLink);

    public void copyLinksFromNode(INode nodeToCopy);

    public String getName();

    public void setName(String newName);

    public String getNodeID();

    public void setNodeID(String newNodeID);

    public String getType();

    public void setType(String newType);

    /**
     * Returns this node or a descendant whose type matches, or null when no reachable node has
     * that type.
     */
    public INode findNodeByType(String nodeTypeToFind);

    public INode findNodeByID(String nodeIDToFind);

    public IAttribute findAttributeByName(String getAttribute);


    public String dump();

    public String dumpGraph();

    public String getHost();
    public String getPort();
    public String getRun();
    public Double getEPS();
    public String getVersion();

    public void setHost(String newValue);
    public void setPort(String newValue);
    public void setRun(String newValue);
    public void setEPS(String newValue);
    public void setVersion(String newValue);
    public void setMediator(String newValue);
    public String getMediator();
    
    public void setMonitoringProfile(String newValue);
    public String getMonitoringProfile();

    public String getMetadata();
    public void setMetadata(String newValue);

    public void setProbeIpToReport(String newValue);
    public String getProbeIpToReport();

    public String getBelongsToApplication();

    public void setBelongsToApplication(String newValue);

    /**
     * Number of distinct probe-group names, whereas getProbeCnt counts every recorded pair.
     */
    public int getProbeGroupCnt();

    public int getProbeCnt();

    void addProbeGroup(String probeGroupName,
                       String probeName,
                       String status );

    public ArrayList<Pair<String,String>> getProbeGroups();

}
