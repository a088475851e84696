package com.melsaro.diagnostics.ec.api;

import com.melsaro.diagnostics.common.net.probeinfo.IProbeInfo;

/**
 * Interface to capturing trace data info about remote correlation and updating the aggregation token and BPM Id's
 * in the calleeInfo
 */
public interface IRemoteTokenCorrelator {

  /**
   * Called on the caller side to record the caller's token and correlation data.
   */
  public void updateToken(ICallerTokenInfo callerInfo);

  /**
   * Applies the correlation data received from the callee to its fragment. Call it only while
   * holding acquireTreeLock and before finishRemoteUpdate.
   */
  public void updateFragmentNode(ICalleeTokenInfo calleeTokenInfo);

  /**
   * This method needs to be called when an exception or abort in the fragment happens
   * @param callerTokenInfo
   */
  public void cancelCorrelationTask(ITokenInfo callerTokenInfo);

  public static interface ITokenInfo {
    public byte[] getCorrelationToken();
  }

  public static interface ICallerTokenInfo extends ITokenInfo {

    public String getProbeName();

    public IRemoteCorrelationData getRemoteCorrelationData();

    /**
     * Returns the merged remote correlation data for the given fragment. The merged remoteCorrelationData is a union of
     * what was returned from the endpoint and what the caller had set on the fragment. This is because some protocols
     * allow the destination to only return a bpmId, while the caller takes wins and merges it's own bpmId so that the
     * fragment correlates to both transactions
     *
     * @param calleeInfo The fragment context used to call out the remote destination. The calling thread can have
     *                   multiple fragments and so we need a way to corrolate the data back to the correct fragment.
     * @param calleeRemoteCorrelationData
     * @return
     */
    public IRemoteCorrelationData getRemoteCorrelationData(ICalleeTokenInfo calleeInfo, IRemoteCorrelationData calleeRemoteCorrelationData);

    public boolean isRemoteFragment();

    public boolean isRemoteComplete();

    public byte[] getFragmentCorrelationToken();

  }

  public static interface ICalleeTokenInfo extends ITokenInfo {

    IProbeInfo getProbeInfo();

    String getProbeName();

    /**
     * Duplicates the correlation token held by this callee info.
     */
    void dupCorrelationToken();

    /**
     * This method acquires a lock on the correlation state mapped to this fragment it must be called
     * before setRemoteCorrelationData and updateFragmentNode
     * @throws InterruptedException
     */
    void acquireTreeLock() throws InterruptedException;

    /**
     * Releases the lock taken by acquireTreeLock.
     */
    void releaseTreeLock();

    /**
     * This must be called in a finally block making the code look like this:
     *
     * try {
     *   ielj.setRemoteCorrelationData(remoteCorrelationData);
     * } finally {
     *   ielj.finishRemoteUpdate();
     * }
     *
     * as soon as this method is called the data in the fragment can be manipulated by the EC so calling
     * setRemoteCorrelationData and updateFragmentNode after it is not valid!!!!!
     */
    void finishRemoteUpdate();

    /**
     * Valid only between acquireTreeLock and finishRemoteUpdate.
     */
    void setRemoteCorrelationData(IRemoteCorrelationData remoteCorrelationData);
  }
}
