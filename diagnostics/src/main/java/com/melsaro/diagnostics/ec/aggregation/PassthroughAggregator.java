/*
 * Builds an Aggregator with the same collaborators as the base class but with its aggregation
 * algorithm list cleared, so no algorithm is installed.
 */
package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.modules.monitoring.IMonitor;
import com.melsaro.diagnostics.common.modules.timemanager.TimeManager;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.common.util.collections.TxnInfoTable;
import com.melsaro.diagnostics.ec.api.ITxnInstanceOnlineCache;
import com.melsaro.diagnostics.ec.api.IURIAggregator;
import com.melsaro.diagnostics.ec.util.AggregationQueue;
import com.melsaro.diagnostics.ec.util.GlobalSymbolTable;

/** <em>Aggregator without any aggregation algorithms.</em>
  */
public class PassthroughAggregator extends Aggregator
{
   /**
    * PassthroughAggregator constructor.
    */
   public PassthroughAggregator(PropertiesUtil  properties,
                         GlobalSymbolTable symbolTable,
                         TimeManager       timeManager,
                         IURIAggregator    uriAggregator,
                         TxnInfoTable      txnInfoTable,
                         IMonitor          monitor,
                         ITxnInstanceOnlineCache txnInstanceOnlineCache,
                         AggregationQueue aggregationQueue)
   {
      super(properties, symbolTable, timeManager, uriAggregator, txnInfoTable, monitor, txnInstanceOnlineCache, aggregationQueue);

      // Assigned after super returns, so it replaces any algorithms the base constructor may have
      // set up.
      aggregationAlgorithms = null;
   }
}
