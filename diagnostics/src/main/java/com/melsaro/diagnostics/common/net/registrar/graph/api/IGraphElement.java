/*
 * Common contract for nodes and links in the graph: each carries a status string and an ordered
 * list of attributes. Status is held as text, so callers compare it against the constants below
 * with statusIs.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.api;

import java.io.Serializable;
import java.util.ArrayList;

public interface IGraphElement extends Serializable
{
    public static final String ELEMENT_UNINITIALIZED = "uninitialized";

    /**
     * Status values a node or link may be given through setStatus.
     */
    public static final String STATUS_INACTIVE = "inactive";
    public static final String STATUS_GOOD = "good";
    public static final String STATUS_FAIR = "fair";
    public static final String STATUS_POOR = "poor";
    public static final String STATUS_ERROR = "error";
    public static final String STATUS_UNKNOWN = "unknown";
    public static final String STATUS_TRUE = "true";
    public static final String STATUS_FALSE = "false";

    public String getStatus();

    public void setStatus(String newStatus);

    public boolean statusIs(String statusToCompare);

    public ArrayList<IAttribute> getAttributes();

    public void addAttribute(IAttribute newAttribute);

    public void copyAttributesFromElement(IGraphElement elementToCopy);

}
