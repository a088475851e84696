package com.melsaro.diagnostics.client.gui.diagram;

import com.loox.jloox.LxContainerEvent;
import com.melsaro.diagnostics.client.gui.diagram.api.ICallGraphDiagram;
import com.melsaro.diagnostics.client.gui.diagram.api.ICalledObjectShape;
import com.melsaro.diagnostics.client.gui.diagram.api.IMethodCallShape;
import com.melsaro.diagnostics.client.util.ClientStringUtil;
import com.melsaro.diagnostics.common.data.graph.IAggregateTimedRecord;
import com.melsaro.diagnostics.common.data.graph.ICpuTimeRecord;
import com.melsaro.diagnostics.common.data.graph.IRecord;
import com.melsaro.diagnostics.common.data.graph.impl_oo.FlatTimedAggregateRecord;
import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;

import java.text.DecimalFormat;

/**
 * Provides a <i>call</i> object that models a call between a
 * <i>caller</i> shape and a <i>target</i> shape.  The link shape
 * in the design diagram has this data applied to it from the call data
 * model.
 */
public class MethodCallShape
  extends     LinkShape
  implements  IMethodCallShape {
  //--------------------------------------------------
  // Constants and Static Members
  //--------------------------------------------------
  
  /** Class serial version UID. */
  static final long serialVersionUID = 7976478949747407472L;
  
  /** The resources for this class. */
  private static final IResourceManager resources =
    ResourceManager.getResourceManager(
      com.melsaro.diagnostics.client.resources.ResourceManagerKey.class);

  /** The decimal format object for this class. */
  private static final DecimalFormat DECIMAL_FORMAT =
    new DecimalFormat(
      resources.getString("method_call_shape.decimal_format"));
  
  //--------------------------------------------------
  // Member Data
  //--------------------------------------------------
  
  /** The name of the caller method class. */
  private String callerClassName = null;
  
  /** The name of the caller method. */
  private String callerMethodName = null;
  
  /** The line number of the caller method. */
  private int    callerLineNumber = -1;
  
  /** The record that contains the stats about the call. */
  private IAggregateTimedRecord record;
  
  /** The record that contains the stats about the call, without recursive calls. */
  private IAggregateTimedRecord nonRecursiveRecord;
  
  //--------------------------------------------------
  // Constructors
  //--------------------------------------------------
  /**
   * Constructs a method call object for
   * cloning and externalization only.
   */
  public MethodCallShape() { }
  
  /**
   * Constructor for a <code>MethodCallShape</code> object with the given
   * source and target <code>CallableShape</code>s.
   * @param caller the caller method
   * @param aTarget the called method
   */
  public MethodCallShape(ICalledObjectShape caller, ICalledObjectShape aTarget) {
    // Caller and target are both called-object shapes; the caller also supplies the diagram.
    super(caller, aTarget);
  }

  /**
   * Constructor for a copying the given <code>MethodCallShape</code> object.
   * @param toCopy the call shape to clone
   */
  public MethodCallShape(MethodCallShape toCopy) {
    super(toCopy);
    callerClassName = toCopy.callerClassName;
    callerMethodName = toCopy.callerMethodName;
    callerLineNumber = toCopy.callerLineNumber;
    record = (null == toCopy.record ? null : new FlatTimedAggregateRecord(toCopy.record));
    nonRecursiveRecord = (null == toCopy.nonRecursiveRecord ? null
        : new FlatTimedAggregateRecord(toCopy.nonRecursiveRecord));
  }
  
  /**
   * Makes a clone of this method call shape.
   * @return a clone of this method call shape
   */
  public Object clone() {
    return new MethodCallShape(this);
  }

  /**
   * This call is being deleted from the diagram so remove it from its
   * source and target.
   */
  public void lx_componentRemoved(LxContainerEvent event) {
    // Removing the call from the UI also detaches it from both endpoints so they stop holding a
    // reference to it.
    super.lx_componentRemoved(event);
    
    ICalledObjectShape target = (ICalledObjectShape)getTarget();
    ICalledObjectShape source = (ICalledObjectShape)getSource();
    if(target != null) {
      target.removeCaller(this);
    }
    
    if(source != null) {
      source.removeMethodCall(this);
    }
  }
  
  //----------------------------------------
  // Call Attribute Methods
  //----------------------------------------
  
  /** 
   * Returns the name of the caller method. 
   * @return the name of the caller method class
   */
  public String getCallerClassName() {
    return callerClassName; 
  }
  
  /** 
   * Returns the name of the caller method. 
   * @return the name of the caller method
   */
  public String getCallerMethodName() {
    return callerMethodName; 
  }
  
  /** 
   * Returns the line number of the caller method. 
   * @return The line number of the caller method.
   */
  public int getCallerMethodLineNumber() {
    return callerLineNumber; 
  }
  
  //----------------------------------------
  // Data Interface Methods
  //----------------------------------------
  
  /**
   * Returns the aggregate record of the call data.
   * @return theRecord flat aggregate record of the data
   */
  public IAggregateTimedRecord getRecord() {
    return record;
  }

  /**
   * Aggregated number of calls represented in the call shape record.
   * @return count as long value
   */ 
  public long getCount() {
    ICallGraphDiagram diagram = (ICallGraphDiagram)getDiagram();
    // The diagram chooses which record feeds every statistic; a diagram that is not an
    // ICallGraphDiagram fails this cast.
    if(diagram.useNonRecursiveLatency()) {
      if(null == nonRecursiveRecord) {
        return 0;
      } else {
        return nonRecursiveRecord.getCount();
      }
    } else {
      if(null == record) {
        return 0;
      } else {
        return record.getCount();
      }
    }
  }
  
  /**
   * Total time represented by the aggregate call data.
   * Converts from microseconds to milliseconds.
   * @return totalTime the total time
   */
  public double getTotalTime() {
    ICallGraphDiagram diagram = (ICallGraphDiagram)getDiagram();
    if(diagram.useNonRecursiveLatency()) {
      if(null == nonRecursiveRecord) {
        return 0;
      } else {
        // Times are divided by 1000, so a total of 2500 becomes 2.5.
        return nonRecursiveRecord.getTotalTime() / 1000.0;
      }
      
    } else {
      if(null == record) {
        return 0;
      } else {
        return record.getTotalTime() / 1000.0;
      }
    }
  }
  
  /**
   * Aggregated average value of the shape's call data records.
   * @return average floating point value
   */
  public double getMeanTime() {
    // With no data the count is 0, giving 0/0 = NaN rather than an exception.
    return (getTotalTime() / getCount());
  }
  
  //----------------------------------------
  // Call Behavior Methods
  //----------------------------------------
  
  /**
   * Sets the visibility of the shape.  Called from Tree Mgr and elsewhere.
   * @param vis  true if the object should be visible,
   *             false if visibility should be turned off
   */
  public void setVisible(boolean vis) {
    boolean previous = isVisible();
    CalledObjectShape caller = (CalledObjectShape)getSource();
    
    //if the caller isnt visible then this nor the caller can be visible
    if(vis && caller != null && !caller.isVisible()) {
      return;
    }

    //hide anytime, visible only in completed graphs - basically post-processing
    if(!vis) {
      super.setVisible(vis);
    } else {
      ICallGraphDiagram diagram = (ICallGraphDiagram)getDiagram();
      // Hiding always applies, but showing is skipped for profile diagrams or when there is no
      // diagram.
      if(null != diagram && !diagram.isProfile()) {
        super.setVisible(vis);
      }
    }
    
    // previous == vis is checked against the request, so endpoints are notified even if showing
    // was skipped above.
    if(previous == vis) {
      return;
    }
    
    if(caller != null) {
      caller.callVisibleChanged(this);
    }
    
    CalledObjectShape target = (CalledObjectShape)getTarget();
    if(target != null) {
      target.callerVisibleChanged(this);
    }
  }

  //----------------------------------------
  // Data Support
  //----------------------------------------

  /**
   * Called by the diagram when its time to add in data from the data view.
   * Adds to the call data.
   * @param call the single call record to aggregate
   * @param recursive true if the call is recursive
   */
  public void addCallData(IRecord call, boolean recursive) {
    //aggregate up the call data
    if(null == record) {
      // Both records are created together from the first call, so nonRecursiveRecord is never null
      // once record is set.
      record = new FlatTimedAggregateRecord(call.getData());
      nonRecursiveRecord = new FlatTimedAggregateRecord(call.getData());
    }
    record.aggregate(call, null);
    // Recursive calls count only in the full record, so the non-recursive count can be lower.
    if(!recursive) {
      nonRecursiveRecord.aggregate(call, null);
    }
    
    if(call instanceof ICpuTimeRecord) {
      long cpuTime = ((ICpuTimeRecord)call).getTotalCpuTime();
      // Any single call with CPU time marks the whole diagram as having CPU data.
      if(cpuTime > 0) {
        (getDiagram()).setHasCpuData(true);
      }
    }

    updateToolTip();
  }
  
  //--------------------------------------------------
  // Public Methods
  //--------------------------------------------------
  
  /** Updates the tooltip of the shape based on the internal data. */
  public void updateToolTip() {
    CalledObjectShape target = (CalledObjectShape)getTarget();
    CalledObjectShape source = (CalledObjectShape)getSource();
    
    //update the tool tip
    StringBuffer toolTip = new StringBuffer("<html>");
    
    if(source != null) {
      String name = null;
      // The source label is used when no full name exists; the target always uses its full name.
      if(source.getFullName() != null) {
        name = source.getFullName();
      } else {
        name = source.getLabel();
      }
      ClientStringUtil.buildHTMLSafeString(
            toolTip,
            resources.getFormattedString(
              "method_call_shape.tooltip_source",
              new String[] {name}));
      toolTip.append("<p>");
    }
    if(target != null) {
      ClientStringUtil.buildHTMLSafeString(
            toolTip,
            resources.getFormattedString(
              "method_call_shape.tooltip_target",
              new String[] {target.getFullName()}));
      toolTip.append("<p>");
    }
    if(source != null || target != null) {
      toolTip.append("<p>");
    }
    
    // A count of 0 or 1 uses the singular text.
    if(getCount() > 1) {
      toolTip.append(
              resources.getFormattedString(
                "method_call_shape.tooltip_call_plural",
                new String[] {String.valueOf(getCount())}));
    } else {
      toolTip.append(
              resources.getFormattedString(
                "method_call_shape.tooltip_call_singular",
                new String[] {String.valueOf(getCount())}));
    }
    toolTip.append(resources.getString("call_shape.tooltip_list_delimeter"));
    toolTip.append(" ");
    toolTip.append(resources.getFormattedString(
      "call_shape.tooltip_ms_string",
      new String[] {
        resources.getString("call_shape.tooltip_total"),
        DECIMAL_FORMAT.format(getTotalTime()),
        resources.getString("call_shape.tooltip_ms")}));
    toolTip.append(resources.getString("call_shape.tooltip_list_delimeter"));
    toolTip.append(" ");
    toolTip.append(resources.getFormattedString(
      "call_shape.tooltip_ms_string",
      new String[] {
        resources.getString("call_shape.tooltip_avg"),
        DECIMAL_FORMAT.format(getMeanTime()),
        resources.getString("call_shape.tooltip_ms")}));
    
    // CPU time is fixed at 0 here, so the CPU section below is never appended.
    double totalCpuTime = 0;
    if(totalCpuTime > 0) {
      double averageCpuTime = totalCpuTime/getCount();
      toolTip.append("<p>");
      toolTip.append("<p>");
      toolTip.append(resources.getFormattedString(
        "call_shape.tooltip_cpu",
          new String[] {
            resources.getFormattedString(
              "call_shape.tooltip_ms_string",
              new String[] {
                resources.getString("call_shape.tooltip_total"),
                DECIMAL_FORMAT.format(totalCpuTime),
                resources.getString("call_shape.tooltip_ms")}),
        resources.getString("call_shape.tooltip_list_delimeter"),
            resources.getFormattedString(
              "call_shape.tooltip_ms_string",
              new String[] {
                resources.getString("call_shape.tooltip_avg"),
                DECIMAL_FORMAT.format(averageCpuTime),
                resources.getString("call_shape.tooltip_ms")}) }));
    }
    
    toolTip.append("</html>");
    setToolTipText(toolTip.toString());
    // Listeners are notified after every tooltip rebuild, which happens on each added record.
    _objectChanged();
  }
}
