package com.melsaro.diagnostics.common.data.graph;

public interface IStatusChangeBroadcaster extends IStatusChangeListener {
   
   /**
    * returns a target time stamp, undoing any offset already applied by this broadcaster (if any) 
    * @param timestamp
    * @return
    */
   public long adjustTimeToTarget( long timestamp );
}
