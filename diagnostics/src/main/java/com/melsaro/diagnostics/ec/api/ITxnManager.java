package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.data.graph.IAggregateTreeNode;
import com.melsaro.diagnostics.common.data.graph.node.GroupBy;
import com.melsaro.diagnostics.common.io.externalstorage.InputBuffer;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.util.bpm.BPMModelInfo;

/**
 * Interface to transaction manager
 */
public interface ITxnManager {
  
  /**
   * Returns the ELT Delay associated with the transaction instance with the given
   * runId and instanceId.
   */
  public long getTxnInstanceELTDelay( String runId, long instanceId );

  /**
   * End the transaction instance with the given runId and instanceId.
   */
  public void endTxnInstance( String runId, long instanceId, OpalTimestamp timestamp, BPMModelInfo bpmModelInfo );

  
  /**
   * Interface to notify when a transaction instance is finished.
   */
  public interface ITxnFinishedTarget {
    /**
     * Receives each finished instance so it can be aggregated.
     */
    public void handleFinishedTransaction( IFinishedTxn txnToAggregate );
  }

  /**
   * Interface to finished transaction instance.
   */
  public interface IFinishedTxn {
    public OpalTimestamp getTxnEndTime();
    public long getTxnInstanceId();
    public BPMModelInfo getBPMModelInfo();
    public ITxnInstanceNode getTreeToAggregate();
    /**
     * Builds the tree with the given end time and completeness flag, based on the tree that is
     * passed in.
     */
    public ITxnInstanceNode getTreeToAggregate( OpalTimestamp endTime, boolean complete, ITxnInstanceNode tree);

    public IAggregateTreeNode getTreeNode();
    public void setTreeNode(IAggregateTreeNode node);

    public GroupBy getGroupBy();
    public void setGroupBy(GroupBy groupBy);
  }

  /**
   * Interface to transaction instance.
   */
  public interface ITxnInstance {
    public ITxnFinishedTarget getFinishTarget();
    public String getRunId();
    public long getEventTimeDeviation();
    public long getTxnInstanceId();

    public long getLastUpdateTime();
    /**
     * aborted and error are reported separately, and cpuTime is the total for the instance.
     */
    public void transactionDone(IFinishedTxn txn, boolean aborted,OpalTimestamp timestamp, boolean error, long cpuTime, InputBuffer b );
    public String getDescription();

  }
  
  /**
   * Sets the super mediator synchronization target that receives instance notifications.
   */
  public void setSmSynch( ISuperMediatorSynch generatedFromSMP);
}
