/*
 * Base attribute holding a name and any serializable value, ordered by name alone. The numeric and
 * timestamped subclasses reinterpret the value and refine that ordering, falling back on this
 * class to break ties.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.model;

import com.melsaro.diagnostics.common.net.registrar.graph.api.IAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Attribute implements IAttribute
{

    private String name = ATTRIBUTE_UNINITIALIZED;
    private Serializable value;
    private boolean displayInTooltip = false;
    /**
     * Category labels for this attribute; duplicates are kept because addCategory appends without
     * checking.
     */
    private ArrayList<String> categories = new ArrayList<String>();


    //Constructors...
    public Attribute(String newName, Serializable newValue)
    {
        this.name = newName;
        this.value = newValue;
    }

    //Getters and Setters...
    public String getName()
    {
        return this.name;
    }

    public void setName(String newName)
    {
        this.name = newName;
    }

    public Serializable getValue()
    {
        return this.value;
    }

    public void setValue(Serializable newValue)
    {
        this.value = newValue;
    }

    @Override
    public int hashCode()
    {
        // Mixes the name and value hashes with the usual 31 multiplier and treats a null of either
        // as 0, so two attributes with equal names and values hash alike.
        int hash = 13;
        hash = 31 * hash + (name == null ? 0 : name.hashCode());
        hash = 31 * hash + (value == null ? 0 : value.hashCode());
        return hash;
    }

    public boolean equals(IAttribute o)
    {
        return o != null && this.getName().equals(o.getName()) && this.getValue().equals(o.getValue());
    }

    /**
     * Orders by name only, so two attributes with the same name but different values compare as 0;
     * a null argument throws.
     */
    public int compareTo(IAttribute o) {

        if (o == null) {
            throw new NullPointerException("Object being compared to cannot by null!");
        }

        if (this == o) {
            return 0;
        }

        return name.compareTo(o.getName());
    }

    public boolean getDisplayInTooltip()
    {
        return this.displayInTooltip;
    }

    public void setDisplayInTooltip(boolean newValue)
    {
        this.displayInTooltip = newValue;
    }

    public List<String> getCategories()
    {
        return this.categories;
    }

    public void addCategory(String newCategory)
    {
        this.categories.add(newCategory);
    }
}
