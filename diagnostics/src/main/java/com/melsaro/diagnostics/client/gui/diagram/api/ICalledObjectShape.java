/*
 * Contract for a labeled diagram shape that stands for a called object. It exposes caller details,
 * reported timing figures, incoming caller links and outgoing IMethodCallShape links, along with
 * queries over the visible subgraph. Callers are held as IMethodCallShape links that are added and
 * removed through addCaller and removeCaller. Outgoing calls are created from a target shape by
 * addMethodCall and are looked up either by target or by index. Walking the subgraph is handed to
 * an ISubgraphVisitor.
 */
package com.melsaro.diagnostics.client.gui.diagram.api;

import com.melsaro.diagnostics.client.gui.diagram.util.Color;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;

import java.util.Iterator;
import java.util.List;

/**
 * Called object shapes represent a method in a call graph or a thread or a class, all of which share many similar
 * properties and attributes.
 */
public interface ICalledObjectShape
extends ILabeledShape
{
    void setSubgraphVisible(boolean aToggled);
    /**
     * Same toggle as the one-argument form, but it also takes a raw List giving the path of shapes
     * involved.
     */
    public void setSubgraphVisible(boolean aToggled, List aPath);

    // Method and caller information
    public String getClassDotMethod();
    public String getSignatureDotMethod();
    String [] getSourceLogFiles();
    String getCallerClassName();
    String getCallerMethodName();
    int getCallerMethodLineNumber();
    String getCallArguments();

    long getStartTimestamp();

    IRecord getRecord();

    // Reported data
    long getCount();
    double getTotalTime();
    /**
     * The same total as getTotalTime, given as a long count of microseconds instead of a double.
     */
    long getTotalTimeInMicroseconds();
    double getTotalRootPercentage();
    double getCpuTime();
    void updateToolTip();
    Color getTreeColor();
    byte getVmDepth();
    boolean isMethodCall();
    boolean isRemoteMethodCall();
    boolean isSynthetic();

    // Caller manipulation
    Iterator getCallerIterator();
    int getCallerCount();
    void addCaller(IMethodCallShape aCaller);
    void removeCaller(IMethodCallShape aCaller);

    // Method call manipulation
    IMethodCallShape getMethodCall(ICalledObjectShape aCall);
    /**
     * Creates the link from this shape to the given target and returns it;
     * getMethodCall(ICalledObjectShape) looks such a link up by its target.
     */
    IMethodCallShape addMethodCall(ICalledObjectShape aTargetCall);
    void removeMethodCall(IMethodCallShape aMethodCall);
    Iterator getMethodCallIterator();
    /**
     * Index-based lookup that pairs with getMethodCallCount, as an alternative to
     * getMethodCallIterator.
     */
    IMethodCallShape getMethodCall(int aIndex);
    int getMethodCallCount();
    void removeAllMethodCalls();

    // Updating caller information
    void addCallData(IRecord aCallRecord, boolean aIsAggregate, IAggregateTimedRecord aAggregateRecord);

    // Log file association
    void setSourceLogFiles(String[] filenames);

    void setWkldUnitName(String sWkldUnitName);
    String getWkldUnitName();

    String getThreadInformation();

    // Subgraph Traversal
    void visitSubgraph(ISubgraphVisitor aVisitor);
    int getVisibleReferences();
    /**
     * The IShape overloads of these reference counts are measured relative to the given shape, and
     * the NonCyclic variants exclude cycles.
     */
    int getVisibleReferences(IShape aShape);
    int getVisibleNonCyclicReferences();
    int getVisibleNonCyclicReferences(IShape aVisitor);
    /**
     * The List parameters here are raw types, so callers must pass the element type the
     * implementation expects.
     */
    boolean hasVisibleCallerPathWithout(ICalledObjectShape aBlocker, List aExclusionVector);
    boolean containsRoot(List aVector);
    boolean containsRoot(List aVector, List aSkip);

    String getFullName();
}
