/*
 * Shared state for nodes and links: a status that starts as "uninitialized" and an attribute list
 * that grows by appending. Both fields are protected, so subclasses write them directly.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.model;

import com.melsaro.diagnostics.common.net.registrar.graph.api.IAttribute;
import com.melsaro.diagnostics.common.net.registrar.graph.api.IGraphElement;

import java.util.ArrayList;

public class GraphElement implements IGraphElement
{
    protected String status = ELEMENT_UNINITIALIZED;

    protected ArrayList<IAttribute> attributes = new ArrayList<IAttribute>();


    //Constructors...
    public GraphElement()
    {
    }

    //Getters and Setters...
    public String getStatus()
    {
        return this.status;
    }

    public void setStatus(String newStatus)
    {
        this.status = newStatus;
    }

    public boolean statusIs(String statusToCheck)
    {
        // Throws if the status was set to null, because equals is called on the stored value.
        return this.status.equals(statusToCheck);
    }

    public ArrayList<IAttribute> getAttributes()
    {
        return this.attributes;
    }

    public void addAttribute(IAttribute newAttribute)
    {
        this.attributes.add(newAttribute);
    }

    public void copyAttributesFromElement(IGraphElement elementToCopy)
    {
        // Adopts the list the other element returns instead of copying its entries; with a
        // GraphElement source, both elements then share one list.
        this.attributes = elementToCopy.getAttributes();
    }

}
