/*
 * Defines a named, serializable value that graph elements carry, with a tooltip flag and a list of
 * category labels; implementations can be sorted because they are Comparable to each other.
 */
package com.melsaro.diagnostics.common.net.registrar.graph.api;

import java.io.Serializable;
import java.util.List;

public interface IAttribute extends Serializable, Comparable<IAttribute>
{
    public static final String ATTRIBUTE_UNINITIALIZED = "uninitialized";

    public static final String PROBE_DATA = "Probe-data";
    public static final String MEDIATOR_DATA = "Mediator-data";

    public String getName();

    public void setName(String newName);

    public Serializable getValue();

    public void setValue(Serializable newValue);

    public boolean getDisplayInTooltip();

    public void setDisplayInTooltip(boolean newValue);

    public List<String> getCategories();

    public void addCategory(String newCategory);
}
