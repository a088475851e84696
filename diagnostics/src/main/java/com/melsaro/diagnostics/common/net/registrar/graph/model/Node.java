/*
 * Concrete graph vertex that links to its children through NodeLink objects and keeps identity,
 * connection settings and probe-group bookkeeping. Equality and hashing rest on nodeID alone, so
 * the ID must be set before a node goes into a hash-based collection and must not change while it
 * is there. findNodeByType and findNodeByID search depth first from the receiver. dump renders one
 * node, and dumpGraph appends the dumps of every node reached through links. Probe pairs go into a
 * list that stays null until the first addProbeGroup call.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.model;

import com.melsaro.diagnostics.common.net.registrar.graph.api.IAttribute;
import com.melsaro.diagnostics.common.net.registrar.graph.api.INode;
import com.melsaro.diagnostics.common.net.registrar.graph.api.INodeLink;
import com.melsaro.diagnostics.common.util.collections.Pair;

import java.util.ArrayList;
import java.util.List;

public class Node extends GraphElement implements INode
{

    private String name = ELEMENT_UNINITIALIZED;
    private String nodeID = ELEMENT_UNINITIALIZED;
    private String type = ELEMENT_UNINITIALIZED;

    private ArrayList<INodeLink> nodeLinks = new ArrayList<INodeLink>();
    private String version;
    private String run;
    private String port;
    private String host;
    private Double eps;
    private String profile;
    private String metadata;
    private String probeIpToReport;
    private String mediator;
    private String belongsToApplication;
    /**
     * Pairs of probe-group name and probe name, kept in insertion order with duplicates.
     */
    private ArrayList<Pair<String,String>> probeGroupToProbe = null;


    //Getters and Setters...
    public String getName()
    {
        return this.name;
    }


    @Override
    public int hashCode()
    {
        // Uses only nodeID, matching equals; throws if the ID was set to null.
        return nodeID.hashCode();
    }

    @Override
    public boolean equals(Object that)
    {
        if ( this == that ) {
            return true;
        }

        // Only another Node can be equal, and two Nodes with the same ID are equal even when every
        // other field differs.
        if ( !(that instanceof  Node ))  {
            return false;
        }
        Node o = (Node)that;

        return this.nodeID.equals(o.nodeID);
    }

    public void setName(String newName)
    {
        this.name = newName;
    }

    public void setHost(String host) {
    	this.host = host;
    }
    
    public String getHost() {
    	return this.host;
    }
    
    public void setPort(String port) {
    	this.port = port;
    }
    
    public String getPort() {
    	return this.port;
    }
    
    public void setRun(String run) {
    	this.run = run;
    }
    
    public String getRun() {
    	return this.run;
    }

    public void setVersion(String v) {
    	this.version = v;
    }
    
    public String getVersion() {
    	return this.version;
    }

    public Double getEPS() {
    	return this.eps;
    }

    /**
     * Parses the text into a Double: "12.5" stores 12.5, while null or unparseable input such as
     * "abc" stores 0.0 instead of failing.
     */
    public void setEPS(String e) {
        Double n;

        try
        {
            n = Double.parseDouble(e);
        } catch (Throwable t)
        {
            n = 0.0d;
        }

        this.eps = n;
    }

    public String getMonitoringProfile() {
        return profile;
    }

    public void setMonitoringProfile(String profile) {
        this.profile = profile;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    @Override
    public void setProbeIpToReport(String probeIpToReport) {
        this.probeIpToReport = probeIpToReport;
    }

    @Override
    public String getProbeIpToReport() {
        return probeIpToReport;
    }

    public String getBelongsToApplication()
    {
        return this.belongsToApplication;
    }

    public void setBelongsToApplication(String newValue)
    {
        this.belongsToApplication = newValue;
    }

    public String getNodeID()
    {
        return this.nodeID;
    }

    public void setNodeID(String newNodeID)
    {
        this.nodeID = newNodeID;
    }

    public String getType()
    {
        return this.type;
    }

    public void setType(String newType)
    {
        this.type = newType;
    }
    
    public String getMediator() {
    	return this.mediator;
    }
    
    public void setMediator(String mediator) {
    	this.mediator = mediator;
    }

    public ArrayList<INodeLink> getNodeLinks()
    {
        return this.nodeLinks;
    }

    public void addNodeLink(INodeLink newLink)
    {
        this.nodeLinks.add(newLink);
    }

    public void copyLinksFromNode(INode nodeToCopy)
    {
        // Takes over the other node's link list rather than copying it, so with a Node source both
        // nodes then share one list.
        this.nodeLinks = nodeToCopy.getNodeLinks();
    }

    /**
     * Pre-order, depth-first search: checks this node, then for each link in order checks the
     * child and descends into it before trying the next link. The first match wins. For example,
     * if root A links to B, B links to D, and A also links to C, then a search for D's type finds
     * D before C is examined. Returns null when nothing matches.
     */
    public INode findNodeByType(String nodeType)
    {
        INode result = null;

        if (this.getType().equals(nodeType))
        {
            return this;
        } else
        {
            for (INodeLink nextNodeLink : this.nodeLinks)
            {
                INode nextNode = nextNodeLink.getChildNode();

                if (nextNode.getType().equals(nodeType))
                {
                    return nextNode;
                } else
                {
                    result = nextNode.findNodeByType(nodeType);
                    if (result != null)
                    {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same walk as findNodeByType, but matching on nodeID; returns null if no node reachable
     * through links has that ID.
     */
    public INode findNodeByID(String nodeID)
    {
        INode result = null;

        if (this.getNodeID().equals(nodeID))
        {
            return this;
        } else
        {
            for (INodeLink nextNodeLink : this.nodeLinks)
            {
                INode nextNode = nextNodeLink.getChildNode();
                
                if (nextNode.getNodeID().equals(nodeID))
                {
                    return nextNode;
                } else
                {
                    result = nextNode.findNodeByID(nodeID);
                    if (result != null)
                    {
                        return result;
                    }
                }
            }
        }

        return result;
    }

    public IAttribute findAttributeByName(String name)
    {
        // Returns the first attribute with that name in insertion order, or null; later attributes
        // with the same name are never reached.
        for (IAttribute attribute : this.attributes)
        {
            if (attribute.getName().equals(name))
            {
                return attribute;
            }
        }

        return null;
    }


    public String dump()
    {
        String result = "\nNODE: \n  ID: " + this.nodeID + "\n" +
                "  TYPE: " + this.type + "\n" +
                "  STATUS: " + this.status + "\n" +
                "  NAME: " + this.name + "\n";

        if (this.nodeLinks.size() == 0)
        {
            result = result + "    LINKS: <none>" +
                    "\n";
        } else
        {
            for (INodeLink link : this.nodeLinks)
            {
                result = result + "    LINK: " + link.getChildNode().getNodeID() +
                        "\n";
            }
        }

        if (this.attributes.size() == 0)
        {
            result = result + "    ATTR: <none>" +
                    "\n";
        } else
        {

            for (IAttribute attribute : this.attributes)
            {
                String value = null;

                // A null value prints as "null" rather than throwing, because toString is called
                // only on a non-null value.
                if (attribute.getValue() != null)
                {
                    value = attribute.getValue().toString();
                }

                result = result + "    ATTR: " + attribute.getName() + ": " + value +
                        "\n";
            }
        }

        return result;
    }

    public String dumpGraph()
    {
        // Each child is dumped once per link that reaches it, so a node shared by two parents
        // appears twice in the output.
        String graphString = this.dump();

        for (INodeLink nodeLink : this.nodeLinks)
        {
            INode childNode = nodeLink.getChildNode();
            graphString += childNode.dumpGraph();
        }

        return graphString;
    }

    public List<IAttribute> findAttributesByCategory(String category)
    {
        // Collects into a new list every attribute tagged with the category, in attribute order;
        // an empty list means no match.
        List<IAttribute> result = new ArrayList<IAttribute>();

        for (IAttribute attribute : this.attributes)
        {
            if (attribute.getCategories().contains(category))
            {
                result.add(attribute);
            }
        }

        return result;
    }

    public int getProbeGroupCnt()
    {
        if (probeGroupToProbe == null) {
            return 0;
        }

        // Gathers the distinct group names: for example, pairs (g1,p1), (g1,p2) and (g2,p3) give 2
        // groups, while getProbeCnt gives 3.
        List<String> probegroups = new ArrayList<String>();
        for (Pair<String,String> p : probeGroupToProbe)
        {
            if ( ! probegroups.contains(p.getLeft())) {
                probegroups.add(p.getLeft());
            }
        }

        return probegroups.size();
    }

    public int getProbeCnt( )
    {

        return ( probeGroupToProbe == null) ? 0 : probeGroupToProbe.size();
    }


    public void addProbeGroup(String probeGroupName, String probeName, String status )
    {

        // Created on first use; until then getProbeGroups returns null and both counts return 0.
        if ( probeGroupToProbe == null ) {
            probeGroupToProbe = new ArrayList<Pair<String,String>>();
        }

        Pair<String,String> pair = new Pair<String,String>( probeGroupName, probeName);
        probeGroupToProbe.add(pair);
    }

    public ArrayList<Pair<String,String>> getProbeGroups()
    {
        // Returns the list itself, so changes callers make to it alter both counts.
        return probeGroupToProbe;
    }

    /**
     * Types are compared as exact, case-sensitive strings; a null type throws.
     */
    public boolean isProbe() {
        return this.getType().equals("probe");
    }

    public boolean isMediator() {
        return this.getType().equals("mediator");
    }

    public boolean isCommander() {
        return this.getType().equals(GraphModel.NODE_TYPE_COMMANDER );
    }

}
