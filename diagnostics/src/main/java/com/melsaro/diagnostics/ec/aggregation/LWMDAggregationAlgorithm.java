/*
 * Routes LWMD data into one of two time-bucketed sets, short-term and long-term, which are built
 * at construction from the aggregator's bucket timeout list and clock. Each aggregate call picks
 * the set by the data's type, asks that set for the bucket covering the data's timestamp, and
 * merges the data into the bucket. Merge errors are logged as warnings and not passed on.
 */
package com.melsaro.diagnostics.ec.aggregation;

import com.melsaro.diagnostics.common.data.bucket.Bucket;
import com.melsaro.diagnostics.common.data.bucket.BucketSet;
import com.melsaro.diagnostics.common.logging.Logger;
import com.melsaro.diagnostics.common.logging.LoggerManager;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTime;
import com.melsaro.diagnostics.common.modules.timemanager.OpalTimestamp;
import com.melsaro.diagnostics.common.util.PropertiesUtil;
import com.melsaro.diagnostics.ec.api.IAggregationAlgorithm;
import com.melsaro.diagnostics.ec.api.IAggregator;
import com.melsaro.diagnostics.ec.lwmd.LWMDData;
import com.melsaro.diagnostics.ec.lwmd.LWMDException;

import java.util.List;

public class LWMDAggregationAlgorithm implements IAggregationAlgorithm
{
   private BucketSet[] bucketSets;
   private Logger logger;

   /**
    * LWMDAggregationAlgorithm constructor.
    */
   public LWMDAggregationAlgorithm(IAggregator aggregator, PropertiesUtil params)
   {
      super();

      List<Bucket> bucketTimeoutList = aggregator.getBucketTimeoutList();
      OpalTime opalTime = aggregator.getOpalTime();
      this.logger = LoggerManager.getLogger("Aggregator.LWMD");
      // Array order matters: index 0 holds the BUCKET_SHORT_TERM set and index 1 the
      // BUCKET_LONG_TERM set, because aggregate indexes this array directly with the data's type.
      bucketSets = new LWMDBucketSet[]
      {
         new LWMDBucketSet(params, bucketTimeoutList, LWMDBucket.BUCKET_SHORT_TERM, opalTime),
         new LWMDBucketSet(params, bucketTimeoutList, LWMDBucket.BUCKET_LONG_TERM, opalTime)
      };
   }

   /**
    * Return the BucketSets for this Aggregator.
    */
   public BucketSet[] getBucketSets()
   {
      return bucketSets;
   }

   /**
    * Add the given item to the proper bucket.
    */
   public void aggregate(Object objectToAggregate, Object context)
   {
      final LWMDData lwmdData = (LWMDData)objectToAggregate;
      BucketSet bucketSet = bucketSets[lwmdData.getType()];
      final LWMDBucket bucket = (LWMDBucket)bucketSet.getBucket(new OpalTimestamp(0, lwmdData.getTimestamp()));
      // The message is built in the anonymous object's toString, so the string concatenation waits
      // until the logger turns the object into text.
      logger.io(new Object()
      {
         public String toString()
         {
            return "Adding to bucket[" + bucket.getTypeString() + "] " + bucket.getBucketCloseTime() + "\n" + lwmdData;
         }
      });
      try
      {
         bucket.addData(lwmdData);
      }
      catch (LWMDException e)
      {
         // Only the message is logged and the exception is swallowed, so a wrong-type item is
         // dropped without stopping the caller.
         logger.warning(e.getMessage());
      }
      finally
      {
         // Runs in finally so the bucket's usage count is decremented whether addData succeeds or
         // throws.
         bucket.decrementUsageCount();
      }
   }
}
